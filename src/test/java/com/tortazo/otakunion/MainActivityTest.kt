/*
 * Robolectric tests of MainActivity. They cover the privacy dialog, which links stay in the
 * WebView, downloads, the drawer and top bar, the home and back buttons, the open-URL extra, and
 * the move to the backup host after failures. Robolectric's WebView loads nothing, so page events
 * are driven by calling the WebViewClient by hand. Results are read from the shadow's last loaded
 * URL and its call counts.
 */
package com.tortazo.otakunion

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * The same app_index page on the primary host and on the backup host.
     */
    private val home = AppConfig.siteUrl("lhl/app/app_index.html", AppConfig.HOST_PRIMARY)
    private val backupHome = AppConfig.siteUrl("lhl/app/app_index.html", AppConfig.HOST_BACKUP)

    /** The host in use is process-wide state that other test classes move. */
    @Before fun usePrimaryHost() {
        AppConfig.currentHost = AppConfig.HOST_PRIMARY
    }

    private fun start(url: String? = null, accepted: Boolean = true): ActivityController<MainActivity> {
        // Set before launch, since whether the dialog appears at start depends on it.
        prefs.privacyAccepted = accepted
        // A null URL still goes in as an extra, and the launch then loads home as with none.
        val intent = Intent(app, MainActivity::class.java).putExtra(AppConfig.EXTRA_OPEN_URL, url)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun launch(url: String? = null, accepted: Boolean = true) = start(url, accepted).get()

    private fun MainActivity.web() = findViewById<WebView>(R.id.webview)
    private fun MainActivity.loaded() = shadowOf(web()).lastLoadedUrl
    private fun MainActivity.client() = shadowOf(web()).webViewClient
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Casts without a null check, so it throws when no dialog has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        // Runs the work that the button handlers post.
        ShadowLooper.idleMainLooper()
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would. */
    private fun DrawerLayout.settle() = repeat(60) {
        // 60 steps of 16 ms advance about 960 ms of clock, each followed by computeScroll so the
        // drawer's scroller moves.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        computeScroll()
    }
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * A main-frame GET with a user gesture and no headers, which is enough for the client's URL
     * decisions.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A failed load with the callbacks a WebView gives it: started, the error, then finished. */
    private fun MainActivity.fail() {
        client().onPageStarted(web(), home, null)
        client().onReceivedHttpError(
            web(), request(home), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null),
        )
        client().onPageFinished(web(), home)
    }

    @Test
    fun privacyAgreeStoresConsentLoadsHomeAndIsNotAskedAgain() {
        val activity = launch(accepted = false)
        assertEquals("隐私政策与用户协议", shadowOf(dialog()).title)
        assertNull(activity.loaded())
        // The two links in the text open the policy and the terms.
        val text = (shadowOf(dialog()).view as TextView).text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        links.sortBy { text.getSpanStart(it) }
        links[0].onClick(activity.web())
        assertEquals(AppConfig.PRIVACY_URL, started().dataString)
        links[1].onClick(activity.web())
        assertEquals(AppConfig.TERMS_URL, started().dataString)

        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.privacyAccepted)
        assertEquals(home, activity.loaded())
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "privacy_accepted" })
        // Analytics writes the name, then a space and key=value for each pair, so app_launch with
        // version 3.0.7 logs exactly this line.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "app_launch version=3.0.7" })

        assertEquals(home, launch().loaded())
        // The second launch, with consent stored, shows no new dialog; the latest dialog is the
        // first one, now dismissed.
        assertFalse(dialog().isShowing)
    }

    @Test
    fun privacyDenyClosesTheApp() {
        val activity = launch(accepted = false)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(prefs.privacyAccepted)
    }

    @Test
    fun browsingKeepsInternalLinksAndHandsOthersOn() {
        val activity = launch()
        val client = activity.client()
        assertTrue(activity.web().settings.userAgentString.endsWith("GameAlmanac/3.0.7 (Android 15; com.tortazo.otakunion)"))
        // False keeps the page in the WebView; true means the activity handled it, here by
        // starting an outside view intent.
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), request("https://www.partnersite.example/a")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), request("https://evilmainsite.example/a")))
        assertEquals("https://evilmainsite.example/a", started().dataString)

        // From here a start that nothing resolves throws, and the web link and the other scheme
        // each get their own toast.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(activity.web(), request("https://other.example/"))
        assertEquals("没有可以打开此链接的应用", ShadowToast.getTextOfLatestToast())
        client.shouldOverrideUrlLoading(activity.web(), request("weixin://dl/chat"))
        assertEquals("没有可以处理此地址的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsGoToAnotherAppOrTheDownloadManager() {
        val activity = launch()
        val listener = shadowOf(activity.web()).downloadListener
        // The .APK ending is matched regardless of case and goes to another app.
        listener.onDownloadStart("https://cdn.example/app.APK", "", "", "", 0)
        assertEquals("https://cdn.example/app.APK", started().dataString)

        listener.onDownloadStart("https://cdn.example/guide.pdf", "", "", "", 0)
        // Other files start no activity; one request reaches the DownloadManager and a toast says
        // so.
        assertNull(started())
        val downloads = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("已开始下载，可在通知栏查看", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun topBarAndDrawerEntries() {
        val activity = launch()
        assertEquals("游戏年鉴", activity.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("版本 3.0.7（30007）", activity.findViewById<TextView>(R.id.drawer_version).text)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        activity.click(R.id.btn_menu)
        drawer.settle()
        assertTrue(drawer.isDrawerOpen(Gravity.START))

        val items = activity.findViewById<ViewGroup>(R.id.drawer_items)
        val pages = listOf(home, AppConfig.PODCAST_URL, AppConfig.DONATE_URL, AppConfig.FAQ_URL, AppConfig.DOWNLOAD_PAGE_URL)
        // The first five drawer items load these pages in order; the sixth opens the about screen.
        pages.forEachIndexed { i, url ->
            items.getChildAt(i).performClick()
            assertEquals(url, activity.loaded())
        }
        items.getChildAt(5).performClick()
        assertEquals(AboutActivity::class.java.name, started().component!!.className)

        activity.click(R.id.drawer_exit)
        assertEquals("确定要退出游戏年鉴吗？", shadowOf(dialog()).message)
        // Exit is confirmed before the activity finishes.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeButtonReloadsHomeOrScrollsToTopOnEitherHost() {
        val activity = launch()
        activity.web().loadUrl(AppConfig.DONATE_URL)
        activity.click(R.id.btn_home)
        assertEquals(home, activity.loaded())
        // From another page, home loads the home page and clears the history.
        assertTrue(shadowOf(activity.web()).wasClearHistoryCalled())

        AppConfig.currentHost = AppConfig.HOST_BACKUP
        activity.web().loadUrl("$backupHome/")
        activity.click(R.id.btn_home)
        // On the backup host, the home URL with a trailing slash still counts as home, so a toast
        // appears and the page stays.
        assertEquals("已在首页", ShadowToast.getTextOfLatestToast())
        assertEquals("$backupHome/", activity.loaded())
    }

    @Test
    fun backClosesDrawerThenGoesBackThenAsksToExit() {
        val activity = launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(Gravity.START, false)
        shadowOf(activity.web()).setCanGoBack(true)
        // Back closes an open drawer first and leaves the WebView's history alone.
        activity.onBackPressedDispatcher.onBackPressed()
        drawer.settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertEquals(0, shadowOf(activity.web()).goBackInvocations)

        activity.onBackPressedDispatcher.onBackPressed()
        // With the drawer shut and history left, back goes back a page and shows no dialog.
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestDialog())

        shadowOf(activity.web()).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history left, back asks to exit; the activity keeps running until the question
        // is answered.
        assertEquals("退出", shadowOf(dialog()).title)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun openUrlExtraAtLaunchAndOnNewIntentOnlyWhenInternal() {
        val controller = start(AppConfig.FEEDBACK_URL)
        val activity = controller.get()
        assertEquals(AppConfig.FEEDBACK_URL, activity.loaded())

        // An internal URL in a new intent loads; an outside one is ignored and the page stays.
        controller.newIntent(Intent().putExtra(AppConfig.EXTRA_OPEN_URL, AppConfig.TERMS_URL))
        assertEquals(AppConfig.TERMS_URL, activity.loaded())
        controller.newIntent(Intent().putExtra(AppConfig.EXTRA_OPEN_URL, "https://other.example/"))
        assertEquals(AppConfig.TERMS_URL, activity.loaded())

        // An outside URL at launch falls back to home.
        assertEquals(home, launch("https://other.example/").loaded())
    }

    @Test
    fun failureRetriesThenSwitchesToBackupThenShowsError() {
        val activity = launch()
        val web = shadowOf(activity.web())
        activity.fail()
        // The first failure schedules a reload: none happens yet, and one happens after 3 s of
        // clock.
        assertEquals(0, web.reloadInvocations)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(1, web.reloadInvocations)

        activity.fail()
        // The second failure moves to the backup host, stores it with the time, and loads the
        // backup home.
        assertEquals(AppConfig.HOST_BACKUP, prefs.siteHost)
        assertTrue(System.currentTimeMillis() - prefs.siteHostSetAt < 60_000)
        assertEquals("主站暂时无法访问，已切换到备用站点", ShadowToast.getTextOfLatestToast())
        assertEquals(backupHome, activity.loaded())

        // On the backup host, a failure retries after 3 s (reload 2) and the next failure shows
        // the error view; retry hides the view and reloads, for 3 reloads in all.
        activity.fail()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val errorView = activity.findViewById<View>(R.id.error_view)
        assertEquals(View.GONE, errorView.visibility)
        activity.fail()
        assertEquals(View.VISIBLE, errorView.visibility)

        activity.click(R.id.btn_retry)
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(3, web.reloadInvocations)
    }

    @Test
    fun backupHostIsKeptFor24Hours() {
        prefs.siteHost = AppConfig.HOST_BACKUP
        prefs.siteHostSetAt = System.currentTimeMillis() - 23 * 3_600_000L
        // A backup host chosen 23 h ago is still used.
        assertEquals(backupHome, launch().loaded())

        prefs.siteHostSetAt = System.currentTimeMillis() - 25 * 3_600_000L
        // At 25 h the launch goes back to the primary host and stores it.
        assertEquals(home, launch().loaded())
        assertEquals(AppConfig.HOST_PRIMARY, prefs.siteHost)
    }

    @Test
    fun pendingOpenUrlIsNotReplacedBySwitch() {
        val activity = launch(AppConfig.FEEDBACK_URL, accepted = false)
        activity.fail()
        activity.fail()
        // Before consent, two failures leave the host unchanged and show the error view.
        assertEquals(AppConfig.HOST_PRIMARY, prefs.siteHost)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_view).visibility)

        press(DialogInterface.BUTTON_POSITIVE)
        // Accepting loads the URL from the launch extra, not the home page.
        assertEquals(AppConfig.FEEDBACK_URL, activity.loaded())
    }
}
