/*
 * Robolectric tests that drive the about screen against local sites from TestSites. They cover the
 * manual check's three results and its throttle, a row opening MainActivity, the download and
 * install path, a failed download, and the fallback to a download page. Helpers press buttons and
 * idle the main looper until the screen shows the outcome. Each test stops its sites afterwards.
 */
package com.tortazo.otakunion

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val sites = TestSites(folder)

    @After fun stopSites() = sites.stopAll()

    /** A site whose version.json is newer than this build and names [downloadUrl]. */
    private fun siteNaming(downloadUrl: String?) = sites.serving(
        """{"versionCode": 30100, "versionName": "3.1.0", "downloadUrl": ${downloadUrl?.let { "\"$it\"" }}}""",
    )

    private fun launch() = Robolectric.buildActivity(AboutActivity::class.java).setup()
    /**
     * The latest dialog Robolectric saw, or null; a dismissed dialog is still returned.
     */
    private fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog?

    /** Presses "check", waits for the answer and returns the result line. */
    private fun AboutActivity.check(): CharSequence {
        findViewById<View>(R.id.btn_check).performClick()
        // showCheckResult hides the progress bar, so this returns once the posted result is shown;
        // a throttled click leaves the bar hidden and returns the old line.
        idleUntil { findViewById<View>(R.id.check_progress).visibility == View.GONE }
        return findViewById<TextView>(R.id.tv_check_result).text
    }

    /** Checks, takes "update now" in the dialog and waits for the download to end. */
    private fun AboutActivity.updateNow() {
        check()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The update button has replaced the latest dialog with the progress dialog, which the
        // done or fail callback dismisses.
        val progress = dialog()!!
        idleUntil { !progress.isShowing }
    }

    @Test
    fun manualCheckShowsEachResultAndIsThrottled() {
        val site = sites.start()
        val about = launch().get()
        assertEquals("站点：${site.host}", about.findViewById<TextView>(R.id.tv_site).text)
        assertEquals("版本 3.0.7（30007）", about.findViewById<TextView>(R.id.tv_version).text)
        assertEquals("发现新版本", about.check())
        assertEquals("新版本 3.0.8 已发布，是否现在下载更新？", shadowOf(dialog()).message)

        dialog()!!.dismiss()
        // Still within the throttle window, so there is no second request and no new dialog; the
        // latest dialog is the dismissed update dialog.
        about.findViewById<View>(R.id.btn_check).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, site.server.requestCount)
        assertFalse(dialog()!!.isShowing)

        Prefs(app).lastManualCheckAt = 0
        // Resetting the stamp allows a new check; the unreachable host makes it fail.
        AppConfig.currentHost = "localhost:1"
        assertEquals("检查失败，请稍后再试", about.check())

        Prefs(app).lastManualCheckAt = 0
        // Same version code as this build, so the result is not newer.
        sites.serving("""{"versionCode": 30007, "versionName": "3.0.7"}""")
        assertEquals("已是最新版本", about.check())
    }

    @Test
    fun rowOpensItsPageInTheMainWebView() {
        launch().get().findViewById<View>(R.id.row_privacy).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(AppConfig.PRIVACY_URL, intent.getStringExtra(AppConfig.EXTRA_OPEN_URL))
    }

    /** FileProvider keeps its roots in a static cache, so only this test reaches it. */
    @Test
    fun updateAsksForInstallPermissionThenOpensTheInstallerOrSaysNoneTakesIt() {
        val site = sites.start()
        val controller = launch()
        controller.get().updateNow()
        assertEquals("请允许本应用安装未知应用，返回后将继续安装", ShadowToast.getTextOfLatestToast())
        // Robolectric starts without the install permission, so the file waits and the settings
        // screen opens.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // The first request is the version check, the second the download.
        assertEquals("/lhl/app/otakunion-3.0.8.apk", site.server.apply { takeRequest() }.takeRequest().path)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Resume installs the pending file now that the permission is granted.
        controller.pause().resume()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.tortazo.otakunion.fileprovider/updates/otakunion-3.0.8.apk", install.dataString)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        Prefs(app).lastManualCheckAt = 0
        // Starting an activity that nothing resolves now throws, so install reaches its catch and
        // shows a toast.
        shadowOf(app).checkActivities(true)
        controller.get().updateNow()
        assertEquals("没有可以安装此文件的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedDownloadSaysSo() {
        siteNaming("https://portal.mainsite.example/lhl/app/missing.apk")
        launch().get().updateNow()
        assertEquals("下载失败，请稍后再试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutDownloadUrlTheDownloadPageOpensInMain() {
        // A null argument becomes a JSON null, so downloadUrl reads as null and the update button
        // opens the download page instead.
        val site = siteNaming(null)
        launch().get().apply { check() }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("https://${site.host}/lhl/appdl.html", intent.getStringExtra(AppConfig.EXTRA_OPEN_URL))
    }
}
