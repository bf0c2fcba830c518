package com.tortazo.otakunion

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Asks the site for its version.json and compares it with the running version. */
object VersionChecker {

    /** Blocks on the network, so it runs off the main thread. Any failure is Failed, never Latest. */
    fun check(currentVersionCode: Int): CheckResult = try {
        val conn = URL(AppConfig.VERSION_URL).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = AppConfig.HTTP_TIMEOUT_MS
            conn.readTimeout = AppConfig.HTTP_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", UserAgent.INSTANCE.http())
            if (conn.responseCode !in 200..299) {
                CheckResult.Failed
            } else {
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val remote = RemoteVersion(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    downloadUrl = json.stringOrNull("downloadUrl"),
                    downloadPageUrl = json.stringOrNull("downloadPageUrl"),
                )
                if (remote.versionCode > currentVersionCode) CheckResult.Newer(remote) else CheckResult.Latest
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        CheckResult.Failed
    }

    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
}
