package com.tortazo.otakunion

import android.net.Uri

object AppConfig {
    private const val PATH_HOME = "lhl/app/app_index.html"
    private const val PATH_DOWNLOAD = "lhl/appdl.html"
    private const val PATH_VERSION = "lhl/app/version.json"
    private const val PATH_PRIVACY = "lhl/app/about/privacy.html"
    private const val PATH_TERMS = "lhl/app/about/terms.html"
    private const val PATH_FEEDBACK = "lhl/app/about/feedback.html"
    private const val PATH_DONATE = "lhl/app/img/donate/donate.html"

    const val HOST_PRIMARY = "portal.mainsite.example"
    const val HOST_BACKUP = "portal.partnersite.example"

    val SITE_HOSTS = listOf(HOST_PRIMARY, HOST_BACKUP)

    /**
     * Volatile so a host switch on one thread is seen by others; every derived URL reads it.
     */
    @Volatile
    var currentHost: String = SITE_HOSTS.first()

    const val SITE_URL = "https://www.primary-site.example/"
    const val FAQ_URL = "https://docs.qq.com/doc/ExampleFaqDoc"
    const val PODCAST_URL = "https://www.xiaoyuzhoufm.com/podcast/examplepodcast"
    /**
     * Getters rebuild the URL on every read, so they follow a host switch; a value stored earlier
     * keeps the old host.
     */
    val HOME_URL get() = siteUrl(PATH_HOME)
    val DOWNLOAD_PAGE_URL get() = siteUrl(PATH_DOWNLOAD)
    val VERSION_URL get() = siteUrl(PATH_VERSION)
    val PRIVACY_URL get() = siteUrl(PATH_PRIVACY)
    val TERMS_URL get() = siteUrl(PATH_TERMS)
    val FEEDBACK_URL: String get() = siteUrl(PATH_FEEDBACK)
    val DONATE_URL: String get() = siteUrl(PATH_DONATE)

    const val EXTRA_OPEN_URL = "extra_open_url"

    const val HTTP_TIMEOUT_MS = 10_000
    /**
     * 30 days = 2,592,000,000 ms.
     */
    const val SILENT_CHECK_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000
    const val SILENT_CHECK_DELAY_MS = 3_000L
    const val MANUAL_CHECK_THROTTLE_MS = 30_000L
    const val SITE_RETRY_PRIMARY_MS = 24L * 60 * 60 * 1000

    fun siteUrl(path: String, host: String = currentHost): String = "https://$host/$path"
    /**
     * Any host other than the backup, even an unknown one, maps to the backup.
     */
    fun otherHost(host: String): String = if (host == SITE_HOSTS[1]) SITE_HOSTS[0] else SITE_HOSTS[1]

    // Moves a URL on one of the known site hosts over to the host currently in use.
    fun preferredHostUrl(url: String): String {
        val uri = Uri.parse(url)
        // URLs without a host come back unchanged; lowercasing lets mixed-case hosts match.
        val host = uri.host?.lowercase() ?: return url
        if (host !in SITE_HOSTS || host == currentHost) return url
        // Replaces the whole authority, so any port or user info is dropped; path and query stay.
        // The host in use is set unencoded, so a saved "host:port" keeps its colon.
        return uri.buildUpon().encodedAuthority(currentHost).build().toString()
    }
}
