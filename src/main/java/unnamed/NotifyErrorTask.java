package unnamed;

import com.tortazo.otakunion.ApkDownloader;

/** 主线程上的「失败」通知：交给 ApkDownloader.runDeliverError。 */
public final class NotifyErrorTask implements Runnable {

    private final ApkDownloader downloader;

    /** kind is the task's tag at its call site and does not change what it runs. */
    public NotifyErrorTask(int kind, ApkDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        ApkDownloader.runDeliverError(downloader);
    }
}
