package unnamed;

import com.tortazo.otakunion.ApkDownloader;

import java.io.File;

/** 主线程上的「完成」通知：交给 ApkDownloader.runDeliverDone。 */
public final class NotifyDoneTask implements Runnable {

    private final ApkDownloader downloader;
    private final File file;

    /** kind is the task's tag at its call site and does not change what it runs. */
    public NotifyDoneTask(ApkDownloader downloader, int kind, File file) {
        this.downloader = downloader;
        this.file = file;
    }

    @Override
    public void run() {
        ApkDownloader.runDeliverDone(downloader, file);
    }
}
