/*
 * Shows the build's version and the site host in use, and runs a manual update check on a worker
 * thread whose result is posted back to the main thread. A newer version either downloads the
 * package through ApkDownloader behind a progress dialog, or opens a download page in
 * MainActivity. A finished file goes to the system installer through FileProvider. When the
 * install permission is missing, pendingInstall holds the file while the user visits settings, and
 * onResume installs it on return. onDestroy cancels the download and stops the worker.
 */
package com.tortazo.otakunion

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AboutActivity : ComponentActivity() {

    private lateinit var prefs: Prefs
    private lateinit var checkProgress: ProgressBar
    private lateinit var checkResult: TextView
    /**
     * One thread, so checks run one after another in click order; onDestroy shuts it down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Views may only be touched on the main thread, so worker results are posted through this.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The latest download started here, kept only so onDestroy can cancel it.
     */
    private var downloader: ApkDownloader? = null

    /** A finished download that waits for the install permission. */
    private var pendingInstall: File? = null

    // ---- lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_about)
        checkProgress = findViewById(R.id.check_progress)
        checkResult = findViewById(R.id.tv_check_result)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        // Set once here, so the line keeps the host that was in use when the screen opened.
        findViewById<TextView>(R.id.tv_site).text = getString(R.string.about_site, AppConfig.currentHost)
        findViewById<View>(R.id.btn_check).setOnClickListener { manualCheck() }
        findViewById<View>(R.id.row_feedback).setOnClickListener { openInMain(AppConfig.FEEDBACK_URL) }
        findViewById<View>(R.id.row_privacy).setOnClickListener { openInMain(AppConfig.PRIVACY_URL) }
        findViewById<View>(R.id.row_terms).setOnClickListener { openInMain(AppConfig.TERMS_URL) }
    }

    override fun onResume() {
        super.onResume()
        // Back from the system settings with the install permission granted: install now.
        val file = pendingInstall ?: return
        // If the permission is still not granted, the file stays pending and the next resume tries
        // again.
        if (canInstall()) {
            pendingInstall = null
            install(file)
        }
    }

    override fun onDestroy() {
        // A running download is cancelled so that none of its callbacks reach a finished screen.
        downloader?.cancel()
        // shutdownNow tries to interrupt a check in progress; a result that is still posted is
        // dropped by the isDestroyed test in manualCheck.
        worker.shutdownNow()
        super.onDestroy()
    }

    // ---- manual version check ----

    private fun manualCheck() {
        val now = System.currentTimeMillis()
        // Within 30 s of the last check the server is not asked again; the last result stays.
        if (now - prefs.lastManualCheckAt < AppConfig.MANUAL_CHECK_THROTTLE_MS) return
        // Stored before the request, so a failed check also starts the wait. For example, a click
        // 10 000 ms after the last one gives 10 000 < 30 000 and returns with the old result line
        // unchanged.
        prefs.lastManualCheckAt = now
        Analytics.event("about_check")
        checkProgress.visibility = View.VISIBLE
        checkResult.setText(R.string.about_checking)
        worker.execute {
            val result = VersionChecker.check(BuildConfig.VERSION_CODE)
            // The check blocks, so it runs on the worker; the screen may be gone by the time it
            // returns, hence the test before touching views.
            mainHandler.post { if (!isDestroyed) showCheckResult(result) }
        }
    }

    private fun showCheckResult(result: CheckResult) {
        checkProgress.visibility = View.GONE
        when (result) {
            is CheckResult.Newer -> {
                checkResult.setText(R.string.about_update_title)
                showUpdateDialog(result.remote)
            }
            CheckResult.Latest -> checkResult.setText(R.string.about_latest)
            CheckResult.Failed -> checkResult.setText(R.string.about_check_failed)
        }
    }

    /**
     * The later button has no listener, so it only closes the dialog.
     */
    private fun showUpdateDialog(remote: RemoteVersion) {
        AlertDialog.Builder(this)
            .setTitle(R.string.about_update_title)
            .setMessage(getString(R.string.about_update_message, remote.versionName))
            .setNegativeButton(R.string.about_update_later, null)
            .setPositiveButton(R.string.about_update_now) { _, _ -> updateNow(remote) }
            .show()
    }

    // ---- in-app update ----

    /** Downloads the file in the app, or opens the download page when there is no file URL. */
    private fun updateNow(remote: RemoteVersion) {
        Analytics.event("about_update_now", "versionCode" to remote.versionCode)
        val downloadUrl = remote.downloadUrl
        if (downloadUrl.isNullOrBlank()) {
            // With no file URL, the page named by the server, or else the default page, opens in
            // MainActivity and nothing is downloaded.
            openInMain(AppConfig.preferredHostUrl(remote.downloadPageUrl ?: AppConfig.DOWNLOAD_PAGE_URL))
            return
        }
        val view = LayoutInflater.from(this).inflate(R.layout.view_download_progress, null)
        val bar = view.findViewById<ProgressBar>(R.id.download_bar)
        val percent = view.findViewById<TextView>(R.id.tv_download_percent)
        // The callbacks refer to the dialog, yet the dialog is built after the task because its
        // cancel button needs the task; start is called last, so no callback runs before the
        // dialog is set.
        lateinit var dialog: AlertDialog
        val task = ApkDownloader(
            // cache/updates is the folder that @xml/file_paths shares with the installer.
            File(cacheDir, "updates"),
            { value ->
                // -1 means the server sent no length, so the bar only shows that it is busy.
                val pct = value as Int
                // A negative value shows the busy animation; 0 to 100 moves the bar, so 42 sets
                // the bar to 42 and the text to 42%.
                bar.isIndeterminate = pct < 0
                if (pct >= 0) {
                    bar.progress = pct
                    percent.text = "$pct%"
                }
            },
            { file ->
                dialog.dismiss()
                Analytics.event("update_download_done")
                toast(getString(R.string.download_done))
                install(file as File)
            },
            {
                dialog.dismiss()
                Analytics.event("update_download_fail")
                toast(getString(R.string.download_failed))
            },
        )
        downloader = task
        // Not cancelable, so back and outside taps do nothing; the dialog closes only through its
        // cancel button or the done and fail callbacks.
        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.download_progress_title)
            .setMessage(R.string.download_progress_hint)
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.download_progress_cancel) { _, _ -> task.cancel() }
            .show()
        // The name comes from versionName, so 3.0.8 saves a file ending in -3.0.8.apk inside
        // cache/updates.
        task.start(AppConfig.preferredHostUrl(downloadUrl), "otakunion-${remote.versionName}.apk")
    }

    /** From Android 8 the user allows each app to install packages. */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

    /** Hands the file to the system installer, asking for the install permission first. */
    private fun install(file: File) {
        if (!canInstall()) {
            // Remembered so that onResume can install it once the user returns with the permission
            // granted.
            pendingInstall = file
            toast(getString(R.string.download_need_permission))
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
            return
        }
        // A file in cache/updates maps to a content URI under /updates/, as AboutActivityTest
        // expects.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The read grant lets the installer open the content URI of this app's cache file.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When no app takes the package, the start throws and the user gets a toast instead of a
        // crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(getString(R.string.download_no_installer))
        }
    }

    // ---- helpers ----

    /** MainActivity (singleTop) loads the URL from the extra in onNewIntent; this screen closes. */
    private fun openInMain(url: String) {
        // CLEAR_TOP closes the screens above an existing MainActivity, this one included, and
        // SINGLE_TOP keeps that instance instead of creating a new one.
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(AppConfig.EXTRA_OPEN_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
