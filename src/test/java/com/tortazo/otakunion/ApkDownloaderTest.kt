/*
 * Robolectric tests of ApkDownloader against a SiteServer. Every callback value is recorded, and
 * any value that arrives off the main thread is also kept in offMain. The tests check the file and
 * its final progress, that cancelling or restarting drops the old download's callbacks, and that a
 * non-2xx answer calls the error callback.
 */
package com.tortazo.otakunion

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.SiteServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkDownloaderTest {
    @get:Rule val folder = TemporaryFolder()
    private val site = SiteServer().start()
    private val events = mutableListOf<Any>()
    private val offMain = mutableListOf<Any>()
    private val downloader by lazy {
        fun record(event: Any) {
            events += event
            if (Looper.myLooper() != Looper.getMainLooper()) offMain += event
        }
        // Progress and done share one recorder, so events mixes percent Ints with the File.
        ApkDownloader(folder.root, { record(it) }, { record(it) }, { record("error") })
    }

    @After fun stopSite() = site.shutdown()

    private fun url(path: String) = "https://${site.host}/lhl/app/$path"

    @Test
    fun deliversProgressAndTheFileOnTheMainThread() {
        downloader.start(url("otakunion-3.0.8.apk"), "update.apk")
        idleUntil { events.lastOrNull() is File }
        val file = File(folder.root, "update.apk")
        // The last progress is 100, then comes the file itself.
        assertEquals(listOf(100, file), events.takeLast(2))
        assertEquals(File("stubs/site/lhl/app/otakunion-3.0.8.apk").readText(), file.readText())
        assertTrue(offMain.isEmpty())
    }

    @Test
    fun cancelledOrReplacedDownloadDeliversNothing() {
        downloader.start(url("otakunion-3.0.8.apk"), "update.apk")
        downloader.cancel()
        // Gives the download thread time to post anything; idling then runs whatever was posted,
        // and nothing was.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Any>(), events)

        // A second start replaces the first download, which then delivers nothing more.
        downloader.start(url("otakunion-3.0.8.apk"), "update.apk")
        downloader.start(url("otakunion-3.0.8.apk"), "update.apk")
        idleUntil { events.lastOrNull() is File }
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // Dropping the Ints leaves one File, so the replaced download delivered no done callback.
        assertEquals(listOf<Any>(File(folder.root, "update.apk")), events.filterNot { it is Int })
    }

    @Test
    fun non2xxAnswerCallsTheErrorCallback() {
        downloader.start(url("missing.apk"), "update.apk")
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf<Any>("error"), events)
    }
}
