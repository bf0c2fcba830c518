package com.tortazo.otakunion

import android.os.Looper
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import stubs.SiteServer
import java.io.File

/** Runs the main looper until [done] holds, giving the app's worker threads up to 10 s. */
fun idleUntil(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The site stand-ins of one test; each one started becomes the host in use. */
class TestSites(private val folder: TemporaryFolder) {
    private val started = mutableListOf<SiteServer>()

    fun start(root: File = File("stubs/site")) =
        SiteServer(root).start().also { started += it; AppConfig.currentHost = it.host }

    /** A stand-in that serves [versionJson] as lhl/app/version.json. */
    fun serving(versionJson: String) = start(folder.newFolder().also {
        File(it, "lhl/app").mkdirs()
        File(it, "lhl/app/version.json").writeText(versionJson)
    })

    fun stopAll() = started.forEach { it.shutdown() }
}
