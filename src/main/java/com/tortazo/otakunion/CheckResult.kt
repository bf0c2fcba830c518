/*
 * Outcome of an update check: already latest, a newer RemoteVersion, or failed.
 */
package com.tortazo.otakunion

sealed class CheckResult {
    object Latest : CheckResult()
    data class Newer(val remote: RemoteVersion) : CheckResult()
    object Failed : CheckResult()
}
