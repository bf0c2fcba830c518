package com.tortazo.otakunion;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.ranges.RangesKt;
import unnamed.ErrorCallback;
import unnamed.NotifyDoneTask;
import unnamed.NotifyErrorTask;
import unnamed.StartDownloadTask;
import unnamed.ValueCallback;

/**
 * 游戏年鉴 · 应用内更新下载器（单线程子线程下载，进度回投主线程）
 * <p>
 * 仅负责从给定下载地址获取文件，完全独立于页面 WebView。
 * <p>
 * 取消策略：
 * 1. cancel() 置位 cancelled = true 并中断线程；
 * 2. 分发进度与「完成」回调时检查 cancelled，已取消的下载既不播报进度也不回调「完成」。
 */
public final class ApkDownloader {

    /** 下载文件所在目录 */
    private final File dir;

    /** 进度回调（0..100；-1 表示服务端未给 Content-Length） */
    private final ValueCallback onProgress;

    /** 完成回调（返回下载好的文件） */
    private final ValueCallback onDone;

    /** 错误回调 */
    private final ErrorCallback onError;

    /** 主线程 Handler——进度与状态回调都经此分发回主线程 */
    private final Handler main;

    /** 取消标记（cancel() 置位后，进度与完成回调不再分发） */
    private volatile boolean cancelled;

    /** 当前下载线程（同一时刻只有一个下载；被新下载替换的旧线程视同已取消） */
    private volatile Thread thread;

    /**
     * Callbacks are posted through main, so they always run on the main looper thread and never on
     * the download thread.
     */
    public ApkDownloader(File dir, ValueCallback onProgress, ValueCallback onDone, ErrorCallback onError) {
        this.dir = dir;
        this.onProgress = onProgress;
        this.onDone = onDone;
        this.onError = onError;
        this.main = new Handler(Looper.getMainLooper());
    }

    /** 下载线程任务的入口 */
    public static void runDownload(String url, ApkDownloader downloader, File file) {
        download(url, downloader, file);
    }

    /** 失败通知任务的入口 */
    public static void runDeliverError(ApkDownloader downloader) {
        deliverError(downloader);
    }

    /** 完成通知任务的入口 */
    public static void runDeliverDone(ApkDownloader downloader, File file) {
        deliverDone(downloader, file);
    }

    /**
     * 取消当前下载
     * <p>
     * 置位后，尚未分发的进度与完成回调不再分发。
     */
    public final void cancel() {
        cancelled = true;
        Thread t = thread;
        // interrupt() does not unblock a socket read. The loop sees the flag only between chunks,
        // and the 20 s read timeout bounds the wait.
        if (t != null) t.interrupt();
        thread = null;
    }

    /**
     * 开始下载
     * <p>
     * 先取消正在进行的下载，再新开线程。
     *
     * @param url      下载地址
     * @param fileName 目标文件名
     */
    public final void start(String url, String fileName) {
        cancel();
        // The flag belongs to the instance rather than to one download, so it is cleared after
        // cancel(). Otherwise the new download would deliver nothing. An older thread that is still
        // running is no longer the current thread, and that stops it and its deliveries.
        cancelled = false;
        if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        File target = new File(dir, fileName);
        if (target.exists()) //noinspection ResultOfMethodCallIgnored
            target.delete();
        Thread t = new Thread(new StartDownloadTask(url, this, target, 0));
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** 取消标记已置位时，进度回调不再分发 */
    private void postProgress(long received, long total) {
        // The multiplication is done in long before the int cast. For example, 5 MiB of 20 MiB
        // gives 5242880*100/20971520 = 25. An unknown length (-1) gives -1.
        final int pct = (total > 0) ? RangesKt.coerceIn((int) (received * 100 / total), 0, 100) : -1;
        final Thread self = Thread.currentThread();
        main.post(() -> {
            // The flag is checked at delivery time, so progress queued before cancel() or a new
            // start() is dropped as well.
            if (!cancelled && thread == self) onProgress.accept(pct);
        });
    }

    /** 取消标记已置位时，完成回调不再分发 */
    private static void deliverDone(ApkDownloader downloader, File file) {
        if (!downloader.cancelled) downloader.onDone.accept(file);
    }

    /** 失败回调分发时不检查取消标记 */
    private static void deliverError(ApkDownloader downloader) {
        downloader.onError.invoke();
    }

    /** 下载线程体：HTTP GET + 流式写入 */
    private static void download(String url, ApkDownloader downloader, File file) {
        final Thread self = Thread.currentThread();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(AppConfig.HTTP_TIMEOUT_MS);
            conn.setReadTimeout(20_000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", UserAgent.INSTANCE.http());

            int code = conn.getResponseCode();
            // A redirect that changes protocol is not followed. Its 3xx code lands here and counts
            // as a failure.
            if (200 > code || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            long total = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            long received = 0;
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[32 * 1024];
                    long lastNotify = 0;
                    int n;
                    // read() returns -1 at end of stream. It cannot return 0 here because the
                    // buffer is not empty.
                    while (!downloader.cancelled && downloader.thread == self && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        received += n;
                        long now = System.currentTimeMillis();
                        // 上报进度节流（120ms 一次）
                        if (now - lastNotify >= 120) {
                            downloader.postProgress(received, total);
                            lastNotify = now;
                        }
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // 已取消或已被新下载替换则直接结束，不再回调
            if (downloader.cancelled || downloader.thread != self) return;

            // 大小校验：服务端给出长度但与文件大小不符时判定失败
            if (total > 0 && file.length() != total) {
                throw new IllegalStateException("size mismatch");
            }
            // This forces a final 100, since throttling may have skipped the last chunk. With an
            // unknown length, it reports received/received.
            downloader.postProgress(received, total > 0 ? total : received);

            // A start() after this post makes the file another download's, so it is not delivered.
            downloader.main.post(() -> {
                if (downloader.thread == self) new NotifyDoneTask(downloader, 1, file).run();
            });
        } catch (Exception ignored) {
            // Failures after cancel() or a new start() end silently, without the error callback.
            if (downloader.cancelled || downloader.thread != self) return;
            downloader.main.post(new NotifyErrorTask(1, downloader));
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
