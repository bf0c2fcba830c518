/*
 * Single-method callback that takes one value of any type; receivers cast it.
 */
package unnamed;

/** ApkDownloader 的取值回调（进度百分比、下载好的文件），在主线程调用。 */
public interface ValueCallback {
    void accept(Object value);
}
