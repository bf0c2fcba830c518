package com.tortazo.otakunion

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.SiteServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * Property initializers run in order, so folder already exists when TestSites receives it.
     */
    private val sites = TestSites(folder)

    @After fun stopSites() = sites.stopAll()

    private fun launchAgainst(site: SiteServer): MainActivity {
        prefs.privacyAccepted = true
        prefs.siteHost = site.host
        prefs.siteHostSetAt = System.currentTimeMillis()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun checkComparesTheServedVersionAndSendsTheUserAgent() {
        val site = sites.start()
        // The stock stubs/site serves 30008, so 30007 gives Newer; any other result makes this
        // cast throw.
        val newer = VersionChecker.check(30007) as CheckResult.Newer
        assertEquals(
            RemoteVersion(
                30008, "3.0.8",
                "https://portal.mainsite.example/lhl/app/otakunion-3.0.8.apk",
                "https://portal.mainsite.example/lhl/appdl.html",
            ),
            newer.remote,
        )
        assertEquals(CheckResult.Latest, VersionChecker.check(30008))
        assertEquals(CheckResult.Latest, VersionChecker.check(30009))
        // takeRequest returns the first recorded request, here the 30007 check.
        assertTrue(site.server.takeRequest().getHeader("User-Agent")!!.contains("GameAlmanac/3.0.7"))
    }

    @Test
    fun checkFailuresAreFailedNotLatest() {
        // Nothing is expected to listen on port 1, so the connection fails.
        AppConfig.currentHost = "localhost:1"
        assertEquals(CheckResult.Failed, VersionChecker.check(30007))
        // This JSON lacks its closing brace, so it cannot be parsed.
        sites.serving("""{"versionCode": 30008""")
        assertEquals(CheckResult.Failed, VersionChecker.check(30007))
        sites.start(folder.newFolder())
        assertEquals(CheckResult.Failed, VersionChecker.check(30007))
    }

    @Test
    fun silentCheckPromptsOnceAndTheTapOpensTheDownload() {
        val site = sites.start()
        val activity = launchAgainst(site)
        val prompt = activity.findViewById<View>(R.id.update_prompt)
        // Advancing the clock 3 s releases the delayed check; idleUntil then waits for its worker
        // thread and the result it posts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        idleUntil { prompt.visibility == View.VISIBLE }
        assertEquals("发现新版本 3.0.8，点此更新", activity.findViewById<TextView>(R.id.prompt_text).text)
        assertEquals(30008, prefs.lastPromptedVersionCode)
        // The check sends the same UA as the WebView, with the token once.
        val webUa = activity.findViewById<WebView>(R.id.webview).settings.userAgentString
        assertEquals(webUa, site.server.takeRequest().getHeader("User-Agent"))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(View.GONE, prompt.visibility)
        prompt.performClick()
        assertEquals("https://${site.host}/lhl/app/otakunion-3.0.8.apk", shadowOf(app).nextStartedActivity.dataString)

        // A month later the same version is checked again but not prompted again.
        prefs.lastSilentCheckAt = 0
        // With lastSilentCheckAt at 0, the last check looks long past, so a new request goes out.
        val again = launchAgainst(site).findViewById<View>(R.id.update_prompt)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        idleUntil { prefs.lastSilentCheckAt > 0 }
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
        // Two requests in total; the bar stays hidden because lastPromptedVersionCode already
        // holds 30008.
        assertEquals(2, site.server.requestCount)
        assertEquals(View.GONE, again.visibility)

        // Within 30 days of the last check the site is not asked.
        prefs.lastSilentCheckAt = System.currentTimeMillis() - 29 * 86_400_000L
        // 29 days is under the 30-day gap, so no request follows.
        launchAgainst(site)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        Thread.sleep(300)
        assertEquals(2, site.server.requestCount)

        // A screen closed within the 3 s takes its pending check with it.
        prefs.lastSilentCheckAt = 0
        // Destroying right after setup, before 3 s pass, must keep the count at two.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        Thread.sleep(300)
        assertEquals(2, site.server.requestCount)
    }

    @Test
    fun promptHidesOnAnUpwardFlingAndWithoutDownloadUrlOpensThePage() {
        // This version.json has no downloadUrl, only a download page.
        val site = sites.serving("""{"versionCode": 30100, "versionName": "3.1.0", "downloadPageUrl": "https://portal.mainsite.example/lhl/appdl.html"}""")
        val activity = launchAgainst(site)
        val prompt = activity.findViewById<View>(R.id.update_prompt)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        idleUntil { prompt.visibility == View.VISIBLE }
        // The finger leaves the bar upwards, so this is a fling and not a tap.
        listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to -200f, MotionEvent.ACTION_UP to -400f)
            .forEachIndexed { i, (action, y) -> prompt.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, 10f, y, 0)) }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, prompt.visibility)
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // A fling leaves the WebView on the home page.
        assertEquals(AppConfig.HOME_URL, web.lastLoadedUrl)

        prompt.performClick()
        assertEquals("https://${site.host}/lhl/appdl.html", web.lastLoadedUrl)
    }
}
