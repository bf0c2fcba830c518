package com.tortazo.otakunion

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.SiteServer

/**
 * The app's start on this machine (README): the site stand-in comes up, the saved site host
 * points at it, MainActivity is launched under Robolectric and what its screen shows is printed.
 * Surefire's default includes skip this class; `mvn test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val site = SiteServer().start()
        Prefs(RuntimeEnvironment.getApplication()).apply {
            siteHost = site.host
            siteHostSetAt = System.currentTimeMillis()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        val items = activity.findViewById<ViewGroup>(R.id.drawer_items)
        println("Title: ${text(R.id.tv_title)}   [${text(R.id.btn_menu)}] [${text(R.id.btn_home)}]")
        println("Drawer: " + (0 until items.childCount).joinToString(" | ") {
            items.getChildAt(it).findViewById<TextView>(R.id.item_text).text
        } + " | ${text(R.id.drawer_version)} | ${text(R.id.drawer_exit)}")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog: ${shadowOf(dialog).title}")
            println((shadowOf(dialog).view as? TextView)?.text ?: shadowOf(dialog).message)
            println("Buttons: " + listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)
                .joinToString(" ") { "[${dialog.getButton(it).text}]" })
        }
        println("Page: ${shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        site.shutdown()
    }
}
