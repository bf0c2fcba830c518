/*
 * Version details carried by CheckResult.Newer; both download links may be null.
 */
package com.tortazo.otakunion

data class RemoteVersion(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String?,
    val downloadPageUrl: String?,
)
