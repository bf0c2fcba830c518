package unnamed;

/** ApkDownloader 的失败回调，在主线程调用。 */
public interface ErrorCallback {
    void invoke();
}
