package unnamed;

import com.tortazo.otakunion.ApkDownloader;

import java.io.File;

/** 下载线程的任务体：交给 ApkDownloader.runDownload。 */
public final class StartDownloadTask implements Runnable {

    private final String url;
    private final ApkDownloader downloader;
    private final File file;

    /** kind is the task's tag at its call site and does not change what it runs. */
    public StartDownloadTask(String url, ApkDownloader downloader, File file, int kind) {
        this.url = url;
        this.downloader = downloader;
        this.file = file;
    }

    @Override
    public void run() {
        ApkDownloader.runDownload(url, downloader, file);
    }
}
