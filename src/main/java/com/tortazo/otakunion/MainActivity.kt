package com.tortazo.otakunion

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerPanel: View
    private lateinit var drawerItems: LinearLayout
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: View
    private lateinit var promptView: View
    private lateinit var promptText: TextView

    /** The URL the user explicitly asked to open, consumed once on launch. */
    private var pendingOpenUrl: String? = null

    private var promptedVersion: RemoteVersion? = null
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var promptDismissTask: Runnable? = null
    private var retryTask: Runnable? = null
    private lateinit var prefs: Prefs

    /** True once the current page has already been retried once. */
    private var retriedOnce = false

    /** True once the page being loaded has failed in the main frame. */
    private var pageFailed = false

    private val backCallback = object : OnBackPressedCallback(true) {
        // Order: close the drawer first, then go back in page history, and only then ask before
        // exiting.
        override fun handleOnBackPressed() = when {
            drawerLayout.isDrawerOpen(Gravity.START) -> closeDrawer()
            webView.canGoBack() -> webView.goBack()
            else -> showExitDialog()
        }
    }

    // ---- lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // The host is settled before any view or page reads AppConfig.currentHost.
        restoreSiteHost()
        setContentView(R.layout.activity_main)
        bindViews()
        setupToolbar()
        setupDrawer()
        setupWebView()
        setupErrorView()
        setupPromptBar()

        // This is read before the privacy decision, so the requested URL survives the dialog and
        // startApp loads it.
        pendingOpenUrl = requestedOpenUrl(intent)
        if (prefs.privacyAccepted) startApp() else showPrivacyDialog()

        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls see this intent. An intent without an allowed URL leaves the
        // current page untouched.
        setIntent(intent)
        val url = requestedOpenUrl(intent) ?: return
        // Any URL still waiting to be loaded is dropped in favour of this one.
        pendingOpenUrl = null
        hideError()
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        // Pending retry, dismiss and silent-check runnables touch views or the worker, so all of
        // this handler's callbacks are removed before the activity goes. shutdownNow interrupts a
        // running check.
        mainHandler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Analytics.event("app_resume")
    }

    // ---- one-time setup ----

    private fun bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerPanel = findViewById(R.id.drawer_panel)
        drawerItems = findViewById(R.id.drawer_items)
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress)
        errorView = findViewById(R.id.error_view)
        promptView = findViewById(R.id.update_prompt)
        promptText = findViewById(R.id.prompt_text)
        findViewById<TextView>(R.id.drawer_version).text =
            getString(R.string.about_version, versionName(), versionCode())
    }

    private fun setupToolbar() {
        findViewById<View>(R.id.btn_menu).setOnClickListener {
            drawerLayout.openDrawer(Gravity.START)
            Analytics.event("drawer_open", "by" to "button")
        }
        findViewById<View>(R.id.btn_home).setOnClickListener { goHome() }
        // Fixed app title, not the web page's.
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.app_name)
    }

    private fun setupDrawer() {
        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.scrim))
        drawerLayout.setDrawerElevation(dp(8).toFloat())

        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                Analytics.event("drawer_close")
            }
            override fun onDrawerOpened(drawerView: View) {
                Analytics.event("drawer_open", "by" to "gesture")
            }
        })

        applyDrawerWidth()

        buildDrawerItems()

        findViewById<View>(R.id.drawer_exit).setOnClickListener {
            closeDrawer()
            Analytics.event("exit_click")
            showExitDialog()
        }
    }

    /** Home, Podcast, Donate, FAQ, Update, About. */
    private fun buildDrawerItems() {
        data class Entry(val icon: Int, val label: Int, val action: () -> Unit)

        // The list is cleared first so that calling this again does not duplicate entries.
        drawerItems.removeAllViews()
        val entries = arrayOf(
            Entry(R.drawable.ic_home, R.string.drawer_home) { goHome() },
            Entry(R.drawable.ic_podcast, R.string.drawer_podcast) {
                openInternal(AppConfig.PODCAST_URL)
            },
            Entry(R.drawable.ic_donate, R.string.drawer_donate) { openInternal(AppConfig.DONATE_URL) },
            Entry(R.drawable.ic_help, R.string.drawer_faq) {
                openInternal(AppConfig.FAQ_URL)
            },
            Entry(R.drawable.ic_update, R.string.drawer_update) { openInternal(AppConfig.DOWNLOAD_PAGE_URL) },
            Entry(R.drawable.ic_info, R.string.drawer_about) { openAbout() },
        )
        entries.forEach { entry ->
            val item = LayoutInflater.from(this).inflate(R.layout.drawer_item, drawerItems, false)
            item.findViewById<ImageView>(R.id.item_icon).setImageResource(entry.icon)
            item.findViewById<TextView>(R.id.item_text).setText(entry.label)
            item.setOnClickListener {
                closeDrawer()
                entry.action()
            }
            drawerItems.addView(item)
        }
    }

    /** Width = 78% of the screen, bounded to 260--320 dp. */
    private fun applyDrawerWidth() {
        // With 1080 px at density 3 this gives 842 px, which lies inside 780..960 and stays. A
        // 1600 px screen at density 2 gives 1248 px, which is capped to 640.
        val preferred = (resources.displayMetrics.widthPixels * 0.78f).toInt()
        val width = preferred.coerceIn(dp(260), dp(320))
        drawerPanel.layoutParams = drawerPanel.layoutParams.apply { this.width = width }
        drawerPanel.requestLayout()
    }

    /** Closes the start drawer if it is open. */
    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
        }
    }

    private fun setupErrorView() {
        errorView.findViewById<View>(R.id.btn_retry).setOnClickListener {
            hideError()
            // A manual retry also gets a fresh automatic retry.
            retriedOnce = false
            Analytics.event("home_load_retry")
            webView.reload()
        }
    }

    private fun setupPromptBar() {
        promptView.setOnClickListener {
            hidePrompt()
            Analytics.event("update_prompt_click")
            promptedVersion?.let { openDownload(it) }
                ?: openInternal(AppConfig.DOWNLOAD_PAGE_URL)
        }
        // An upward fling dismisses the prompt; taps still reach the click listener.
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float,
            ): Boolean {
                // e1 may be null when the down event was not seen. The finger must move up more
                // than 24 dp; a downward fling is ignored.
                if (e1 != null && e1.y - e2.y > dp(24)) {
                    hidePrompt()
                    return true
                }
                return false
            }
        })
        promptView.setOnTouchListener { _, event -> detector.onTouchEvent(event); false }
    }

    // ---- WebView ----

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() = webView.run {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // With multiple windows off, links that target a new window load in this same WebView.
            setSupportMultipleWindows(false)
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            // Fixed at 100 so the system font size does not scale page text.
            textZoom = 100
            allowFileAccess = false
            allowContentAccess = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        UserAgent.INSTANCE.applyTo(settings)
        CookieManager.getInstance().apply {
            setAcceptThirdPartyCookies(webView, true)
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Values of 100 or above hide the bar.
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                }
            }
        }

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                pageFailed = false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                // A failed load also finishes here; it keeps the error screen and the retry flag.
                if (pageFailed) return
                hideError()
                retriedOnce = false
                Analytics.event("home_load_success", "url" to (url ?: ""))
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Failed subresources such as images, scripts and frames are ignored; only the
                // page itself counts.
                if (!request.isForMainFrame) return
                handleMainFrameFailure(error.errorCode)
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse,
            ) {
                if (!request.isForMainFrame) return
                // Only server errors count as the site being unreachable; 4xx is content.
                if (errorResponse.statusCode >= 500) handleMainFrameFailure(null)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                val url = request.url
                // Returning false lets the WebView load internal URLs itself. Any other URL leaves
                // the app, and the WebView does not navigate.
                if (UrlPolicy.INSTANCE.isInternal(url)) return false
                openExternally(url)
                return true
            }
        }

        setDownloadListener { url, _, _, _, _ -> handleDownload(url) }
    }

    // ---- home loading, failure and fallback ----

    /**
     * A main-frame failure: retry the same URL once after 3 s, then try the
     * fallback host once, and finally show the error screen.
     */
    private fun handleMainFrameFailure(errorCode: Int?) {
        Analytics.event("home_load_fail", "code" to errorCode)
        pageFailed = true
        when {
            // On the first failure of a page, reload once after 3 s. A later success clears the
            // flag in onPageFinished.
            !retriedOnce -> {
                retriedOnce = true
                // Cancel any pending retry so that two failures never queue two reloads.
                retryTask?.let { mainHandler.removeCallbacks(it) }
                // The runnable can fire after the activity starts finishing; onDestroy also
                // removes it.
                retryTask = Runnable { if (!isFinishing) webView.reload() }
                    .also { mainHandler.postDelayed(it, 3_000) }
            }
            // A true result means the fallback host is already loading, so there is nothing else
            // to do.
            trySwitchSite() -> Unit
            else -> showError(errorCode)
        }
    }

    /**
     * The primary host keeps failing: switch to the fallback host and remember
     * when it was chosen. Returns false when there is nothing left to try.
     */
    private fun trySwitchSite(): Boolean {
        // Only the primary host has a fallback.
        if (prefs.siteHost != AppConfig.HOST_PRIMARY) return false
        // A pending explicitly requested URL is not replaced by the home page.
        if (pendingOpenUrl != null) return false
        // Host and time are saved before loading, so the next launch restores the fallback until
        // it is 24 hours old.
        prefs.siteHost = AppConfig.HOST_BACKUP
        prefs.siteHostSetAt = System.currentTimeMillis()
        AppConfig.currentHost = AppConfig.HOST_BACKUP
        Analytics.event(
            "site_switch",
            "from" to AppConfig.HOST_PRIMARY,
            "to" to AppConfig.HOST_BACKUP,
        )
        // A fresh host gets a fresh retry budget.
        retriedOnce = false
        hideError()
        toast(getString(R.string.site_switched))
        // History from the failing host is dropped so that back does not return to it.
        webView.clearHistory()
        webView.loadUrl(AppConfig.HOME_URL)
        return true
    }

    /**
     * Restore the host selected on a previous launch; a non-primary host older
     * than 24 hours goes back to the primary host.
     */
    private fun restoreSiteHost() {
        val saved = prefs.siteHost
        // A stored time of 0 counts as expired, so a non-primary host with no recorded time goes
        // back to the primary host at once.
        val expired = System.currentTimeMillis() - prefs.siteHostSetAt > AppConfig.SITE_RETRY_PRIMARY_MS
        val host = if (saved != AppConfig.HOST_PRIMARY && expired) {
            AppConfig.HOST_PRIMARY
        } else saved
        if (host != saved) {
            prefs.siteHost = host
            prefs.siteHostSetAt = System.currentTimeMillis()
        }
        AppConfig.currentHost = host
    }

    private fun showError(errorCode: Int?) {
        // -1 is logged when the failure has no error code, as with an HTTP 5xx.
        Analytics.event("home_error_shown", "code" to (errorCode ?: -1))
        errorView.visibility = View.VISIBLE
    }

    private fun hideError() {
        if (errorView.visibility == View.VISIBLE) errorView.visibility = View.GONE
    }

    /** 首页: scroll to top when already home, reload from a clean state otherwise. */
    private fun goHome() {
        val current = webView.url
        // url is null before the first page, and that counts as not home.
        if (current != null && isHomeUrl(current)) {
            webView.scrollTo(0, 0)
            toast(getString(R.string.at_home))
        } else {
            Analytics.event("home_btn_click", "from" to (current ?: ""))
            hideError()
            webView.stopLoading()
            // Throw away in-app history first: a plain loadUrl appends to the
            // back stack, so "back" would just undo "home".
            webView.clearHistory()
            webView.loadUrl(AppConfig.HOME_URL)
        }
    }

    /**
     * The home page on any host: trailing slashes are ignored, and a query string prevents a
     * match.
     */
    private fun isHomeUrl(url: String): Boolean =
        url.trimEnd('/').endsWith("/lhl/app/app_index.html")

    // ---- navigation ----

    private fun openAbout() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    /** Opens a download URL externally, or else the download page inside the app. */
    private fun openDownload(version: RemoteVersion) {
        val downloadUrl = version.downloadUrl
        if (!downloadUrl.isNullOrBlank()) {
            val url = AppConfig.preferredHostUrl(downloadUrl)
            Analytics.event("update_download_open", "url" to url)
            openExternally(Uri.parse(url))
            return
        }
        val pageUrl = version.downloadPageUrl ?: AppConfig.DOWNLOAD_PAGE_URL
        openInternal(AppConfig.preferredHostUrl(pageUrl))
    }

    /** Loads a URL in the app's WebView, clearing the error screen and prompt. */
    private fun openInternal(url: String) {
        hideError()
        hidePrompt()
        webView.loadUrl(url)
    }

    /**
     * APKs are handed to an external app; other files go through the system
     * DownloadManager, falling back to an external app when that fails.
     */
    private fun handleDownload(url: String) {
        val uri = Uri.parse(url)
        // Only the end of the URL decides, ignoring case, so ".APK" also goes external. A URL with
        // a query after ".apk" does not match.
        if (url.endsWith(".apk", ignoreCase = true)) {
            openExternally(uri)
            return
        }
        try {
            val request = DownloadManager.Request(uri)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                .setDestinationInExternalFilesDir(
                    this, null, uri.lastPathSegment ?: "download",
                )
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast(getString(R.string.download_started))
        } catch (e: Exception) {
            openExternally(uri)
        }
    }

    /**
     * @param uri an http(s) uri or any other scheme the page asked for. The
     *  system decides; the wrapper only shows a toast when nothing can.
     */
    private fun openExternally(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            val message =
                if (UrlPolicy.INSTANCE.isHttp(uri)) R.string.no_app_for_link else R.string.no_app_for_scheme
            toast(getString(message))
        }
    }

    // ---- dialogs ----

    private fun showExitDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.exit) { _, _ ->
                Analytics.event("exit_confirm")
                exitApp()
            }
            .show()
    }

    private fun exitApp() {
        // finishAffinity closes this task's activities and the task moves back before the process
        // is killed. Nothing after killProcess runs.
        finishAffinity()
        moveTaskToBack(true)
        Process.killProcess(Process.myPid())
    }

    private fun showPrivacyDialog() {
        val message = SpannableString(
            getString(R.string.privacy_dialog_message) +
                "\n\n查看全文：隐私政策 · 用户协议",
        )
        // Each label is found at its first occurrence in the whole text. A label that is not found
        // gives -1 and gets no span.
        val privacyStart = message.indexOf("隐私政策")
        val termsStart = message.indexOf("用户协议")
        val linkColor = ContextCompat.getColor(this, R.color.brand_deep)
        fun link(start: Int, end: Int, url: String) {
            if (start < 0) return
            message.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openExternally(Uri.parse(url))
                    }
                },
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            message.setSpan(
                ForegroundColorSpan(linkColor),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // 4 is the length of each label in characters.
        link(privacyStart, privacyStart + 4, AppConfig.PRIVACY_URL)
        link(termsStart, termsStart + 4, AppConfig.TERMS_URL)
        val body = TextView(this).apply {
            text = message
            movementMethod = LinkMovementMethod.getInstance()
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.ink))
            textSize = 14f
            setLineSpacing(dp(4).toFloat(), 1f)
            val side = dp(20)
            setPadding(side, dp(8), side, 0)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.privacy_dialog_title)
            .setView(body)
            .setCancelable(false)
            .setNegativeButton(R.string.privacy_dialog_deny) { _, _ -> finish() }
            .setPositiveButton(R.string.privacy_dialog_agree) { _, _ ->
                prefs.privacyAccepted = true
                Analytics.event("privacy_accepted")
                startApp()
            }
            .show()
    }

    private fun startApp() {
        Analytics.event("app_launch", "version" to versionName())
        val url = pendingOpenUrl ?: AppConfig.HOME_URL
        // Clearing the URL once it is consumed also lets trySwitchSite replace later failing pages
        // with the home page.
        pendingOpenUrl = null
        webView.loadUrl(url)
        scheduleSilentCheck()
    }

    // ---- silent version check ----

    /**
     * At most once a month, after cold start. A new version shows at most one
     * prompt; a version that was already prompted is never shown again.
     */
    private fun scheduleSilentCheck() {
        val now = System.currentTimeMillis()
        val last = prefs.lastSilentCheckAt
        // A stored time of 0 means never checked and always passes. The check itself runs 3 s
        // later on the worker thread.
        if (last > 0 && now - last < AppConfig.SILENT_CHECK_INTERVAL_MS) return
        mainHandler.postDelayed({
            worker.execute {
                val result = VersionChecker.check(versionCode())
                // The time is stored whatever the result, so a check that finds nothing or fails
                // still uses up the month. It is written on the worker thread, before the
                // main-thread post.
                prefs.lastSilentCheckAt = System.currentTimeMillis()
                mainHandler.post {
                    // A version code at or below the last prompted one never prompts. The code is
                    // stored before the prompt shows, so each version prompts at most once.
                    if (result is CheckResult.Newer &&
                        result.remote.versionCode > prefs.lastPromptedVersionCode
                    ) {
                        prefs.lastPromptedVersionCode = result.remote.versionCode
                        showUpdatePrompt(result.remote)
                    }
                }
            }
        }, AppConfig.SILENT_CHECK_DELAY_MS)
    }

    // ---- prompt bar ----

    private fun showUpdatePrompt(remote: RemoteVersion) {
        promptedVersion = remote
        promptText.text = getString(R.string.update_found, remote.versionName)
        promptView.visibility = View.VISIBLE
        // The bar starts 56 dp below its resting place and slides up into view.
        promptView.translationY = dp(56).toFloat()
        promptView.alpha = 0f
        promptView.animate().translationY(0f).alpha(1f)
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .start()
        Analytics.event("update_prompt_shown", "versionCode" to remote.versionCode)
        // Restarting the timer gives a second prompt a full 5 s.
        promptDismissTask?.let { mainHandler.removeCallbacks(it) }
        promptDismissTask = Runnable { hidePrompt() }
            .also { mainHandler.postDelayed(it, 5_000) }
    }

    private fun hidePrompt() {
        // The timer is cancelled even when the bar is already hidden. Visibility turns GONE only
        // when the slide-out ends.
        promptDismissTask?.let { mainHandler.removeCallbacks(it) }
        promptDismissTask = null
        if (promptView.visibility != View.VISIBLE) return
        promptView.animate().translationY(dp(56).toFloat()).alpha(0f)
            .setDuration(160)
            .withEndAction { promptView.visibility = View.GONE }
            .start()
    }

    // ---- helpers ----

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** The URL passed in "extra_open_url", if it belongs to the app's own sites. */
    private fun requestedOpenUrl(intent: Intent?): String? =
        intent?.getStringExtra(AppConfig.EXTRA_OPEN_URL)
            ?.takeIf { UrlPolicy.INSTANCE.isInternal(Uri.parse(it)) }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun versionCode(): Int = try {
        val info = packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode is cut to its low 32 bits by toInt.
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    } catch (e: Exception) {
        // A failed lookup returns 30000, which the version check then compares against.
        30000
    }

    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "3.0.0"
    } catch (e: Exception) {
        "3.0.0"
    }
}
