/*
 * Hosts one full-screen WebView that shows the portal's pages from BASE_URL and lets those pages
 * drive native features. onCreate sets up the window, the WebView settings and three handlers: a
 * WebChromeClient for file picking and camera or microphone grants, a WebViewClient that keeps
 * portal links inside and syncs the bottom navigation to each URL, and a download listener. Pages
 * call back through WebAppInterface, registered as AndroidApp, to recolour system bars, animate
 * the bottom bar, show overlays, vibrate, download and take selfies. Results come back through
 * onActivityResult, keyed by request code.
 */
package com.aldedor.android

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.util.Calendar
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Owns the WebView, its refresh container and the bottom navigation; the nullable fields below
 * carry state from a request started in one method to the callback that completes it later.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Every in-app page URL is this prefix plus a file name, and the same prefix decides which
         * main-frame links and fallback URLs count as the portal's own; its host gates permission
         * requests.
         */
        private const val BASE_URL = "https://app.portal.example/"
        /**
         * Request code for the selfie capture; onActivityResult tells it apart from the file
         * chooser, which uses the literal 100.
         */
        private const val SELFIE_CAMERA_REQUEST = 101
    }

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    /**
     * Pending WebView file-chooser callback, set in onShowFileChooser and answered then cleared in
     * onActivityResult, or cleared at once if the chooser could not start.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The loading overlay and its spinner rotation are created together by showCenterLoading and
     * torn down together by hideCenterLoading and onPageFinished.
     */
    private var loadingDialog: Dialog? = null
    private var loadingAnimator: ObjectAnimator? = null
    /**
     * Content URI the camera app writes the selfie into; it only has meaning between
     * openSelfieCamera and the matching onActivityResult, which resets it.
     */
    private var selfiePhotoUri: Uri? = null

    /**
     * Shown or hidden per URL by updateNavigationUI, and animated in height by
     * setBottomNavigationVisible.
     */
    lateinit var bottomNav: BottomNavigationView

    // state for the bottom navigation show/hide animation
    var bottomNavAnimator: ValueAnimator? = null
    /**
     * Full laid-out height in pixels, captured on the first setBottomNavigationVisible call after
     * layout; 0 means not yet measured, and every later slide-in animates back to this value.
     */
    var bottomNavOriginalHeight = 0

    /**
     * Builds everything in a fixed order: window colours, view lookups, WebView settings,
     * listeners and clients, and only then checkVersionAndLoad, so the first page load already
     * goes through the clients attached here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Let WebView/app content start below status bar like normal content
        WindowCompat.setDecorFitsSystemWindows(window, true)

        window.statusBarColor = Color.parseColor("#004364")
        window.navigationBarColor = Color.parseColor("#f1f3f6")

        // Light icons over the status bar and dark icons over the navigation bar; onPageStarted
        // and the AndroidApp colour methods change these per page afterwards.
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightNavigationBars = true

        // Asks for the runtime permissions at startup; the per-page camera and microphone grants
        // in onPermissionRequest are a separate step.
        checkAndRequestPermissions()
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.aldedorWebView)

        // Pull-to-refresh starts off; pages turn it on through enablePullToRefresh, and every new
        // page load turns it off again in onPageStarted.
        swipeRefresh.isEnabled = false
        webView.visibility = View.VISIBLE

        // Setup Bottom Navigation
        bottomNav = findViewById(R.id.bottomNav)
        bottomNav.labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED

        // One colour state list drives both icons and labels, so each item's icon and text always
        // share the same per-state colour.
        val customTintList = ContextCompat.getColorStateList(this, R.color.nav_item_color)
        bottomNav.itemIconTintList = customTintList
        bottomNav.itemTextColor = customTintList

        webView.isHapticFeedbackEnabled = false
        webView.isLongClickable = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        webView.setOnLongClickListener { true }

        // JavaScript must stay enabled, or neither the AndroidApp bridge nor the scripts run from
        // onPageFinished, onBackPressed and onActivityResult can work.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true

            setSaveFormData(false)
            @Suppress("DEPRECATION")
            savePassword = false

            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // Lets page media, including camera streams, start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
            setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH)
            enableSmoothTransition()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Together with the disabled form-data and password saving above, this keeps
                // autofill services away from the WebView and everything inside it.
                webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
        }

        // Handle Bottom Nav Clicks
        bottomNav.setOnItemSelectedListener { item ->
            // Prevent reloading if we are already there
            if (bottomNav.selectedItemId == item.itemId) return@setOnItemSelectedListener false

            // Maps the tapped item to a page under BASE_URL; an unknown id falls back to the base
            // page itself.
            val targetPage = when (item.itemId) {
                R.id.nav_home -> BASE_URL + "home.html"
                R.id.nav_methods -> BASE_URL + "my-payout-methods.html"
                R.id.nav_convert -> {
                    // 23:50 to 23:59 maintenance window
                    val now = Calendar.getInstance()
                    val hour = now.get(Calendar.HOUR_OF_DAY)
                    val minute = now.get(Calendar.MINUTE)
                    // Uses the device's local time: at 23:55 the hour is 23 and the minute 55, so
                    // the unavailable page loads; at 23:49 or 00:05 the conversion page loads.
                    if (hour == 23 && (minute in 50..59)) {
                        BASE_URL + "service-unavailable.html"
                    } else {
                        BASE_URL + "conversion.html"
                    }
                }
                R.id.nav_upload -> BASE_URL + "upload-shareload-receipts.html"
                R.id.nav_more -> BASE_URL + "popup-menu.html"
                else -> BASE_URL
            }

            // Only reload if we are actually on a different URL
            val currentUrl = webView.url ?: ""
            // Returning false leaves the highlighted item as it was; when a load does start,
            // updateNavigationUI later checks the item that matches the new URL anyway.
            if (currentUrl == targetPage) return@setOnItemSelectedListener false
            webView.loadUrl(targetPage)
            // Returning true lets the view mark the tapped item as selected straight away.
            true
        }

        // Exposes WebAppInterface to pages in this WebView as window.AndroidApp; its methods are
        // called off the UI thread, which is why each one posts its work with runOnUiThread.
        webView.addJavascriptInterface(WebAppInterface(), "AndroidApp")
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // A pull only reloads; onPageFinished stops the spinner when the reloaded page finishes.
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // Handles downloads a page triggers by navigation; pages can also call
        // AndroidApp.downloadFile to pick their own file name.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                val request = DownloadManager.Request(Uri.parse(url))

                // Takes the name from the Content-Disposition header when present, otherwise from
                // the URL path, with the MIME type supplying a missing extension.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)

                request.setMimeType(mimetype)

                request.addRequestHeader("User-Agent", userAgent)
                request.setTitle(filename)
                request.setDescription("Saving QR Code to Gallery...")
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file lands in the public Downloads folder under that name, and
                // DownloadManager posts a notification when it completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)

                Toast.makeText(this, "Downloading... Check your Gallery", Toast.LENGTH_SHORT).show()

            } catch (e: Exception) {
                // If download fails (e.g. blob:), open externally
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // If no app can take the URL either, the user only sees a short failure toast.
                try {
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this, "Download failed.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // WebView waits on each callback it hands out; answering the previous one with
                // null releases it before this request takes its place.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                // createIntent builds a picker from the page's accept types; if the params are
                // null, the !! below throws and the catch turns that into a refusal.
                val intent = fileChooserParams?.createIntent()

                return try {
                    // The result arrives in onActivityResult under code 100, which parses it and
                    // answers this callback.
                    startActivityForResult(intent!!, 100)
                    true
                } catch (e: Exception) {
                    // Returning false without keeping the callback tells WebView no chooser was
                    // shown.
                    this@MainActivity.filePathCallback = null
                    false
                }
            }

            // Decides on the UI thread. Example: a portal page asking for video and audio gets
            // both; one asking only for some other resource is denied; a page from any other host
            // is denied outright.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Only the portal's own pages get the camera and microphone
                    if (request.origin?.host != Uri.parse(BASE_URL).host) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val requestedResources = request.resources
                    val grantedResources = arrayListOf<String>()
                    if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    if (grantedResources.isNotEmpty()) request.grant(grantedResources.toTypedArray()) else request.deny()
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Only the portal's own pages load here, where they can call AndroidApp; other sites open outside
                    if (request?.isForMainFrame == false || url.startsWith(BASE_URL)) return false
                    try {
                        // CATEGORY_BROWSABLE limits the handler to activities that accept links
                        // from a browser; a failure to start is ignored, and returning true still
                        // keeps the WebView from loading the URL.
                        startActivity(Intent(Intent.ACTION_VIEW, request?.url).addCategory(Intent.CATEGORY_BROWSABLE))
                    } catch (_: Exception) {}
                    return true
                }

                try {
                    // Any other scheme, such as an intent: URI, is parsed into an Intent.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing the explicit component and selector leaves the intent to normal
                        // implicit resolution rather than aiming it at a component the URI named.
                        intent.component = null
                        intent.selector = null
                        // Launches only when some activity matches; otherwise the URI's
                        // browser_fallback_url extra, if any, is loaded here when it is a portal
                        // page and opened outside otherwise.
                        if (packageManager.resolveActivity(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            startActivity(intent)
                            return true
                        }
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            if (fallbackUrl.startsWith(BASE_URL)) view?.loadUrl(fallbackUrl)
                            else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addCategory(Intent.CATEGORY_BROWSABLE))
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                }
                // Every non-http URL is handled or dropped above and is never loaded by the
                // WebView.
                return true
            }

            // Ends every loading cue when any page finishes, so a pull spinner or a loading dialog
            // left up by a page never outlives the navigation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                loadingAnimator?.cancel()
                loadingAnimator = null
                loadingDialog?.dismiss()
                loadingDialog = null

                // Bring up the keyboard on the PIN entry pages
                if (url != null && (url.contains("enter-your-pin.html") || url.contains("create-a-4-digit-pin.html"))) {
                    // The 600 ms delay gives the page time to render before focus moves; if no
                    // element with class pin-input exists, the script fails inside the page and
                    // nothing else happens.
                    webView.postDelayed({
                        webView.requestFocus()
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
                        webView.evaluateJavascript("document.querySelector('.pin-input').focus();", null)
                    }, 600)
                }
            }

            // Runs as each navigation starts and applies per-page window state: navigation bar
            // colour, brightness and the bottom bar.
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                swipeRefresh.isEnabled = false /* Disable pull-to-refresh when page changes */

                // Lower-casing makes every keyword match here and in updateNavigationUI
                // case-insensitive.
                val currentUrl = url?.lowercase() ?: ""

                // Dark navigation bar for the receipt validator pages
                if (currentUrl.contains("aldedor-smart-receipt-validator") || currentUrl.contains("aldedor-dito-receipt-validator")) {
                    // Set Nav Bar to Deep Blue (#004364)
                    window.navigationBarColor = Color.parseColor("#004364")

                    // Switch Nav Bar icons to White
                    // isAppearanceLightNavigationBars = false means "Do not show dark icons" -> so icons will be light/white
                    WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightNavigationBars = false
                } else {
                    // Set brightness back to automatic when leaving the page
                    val layoutParams = window.attributes
                    // Only the two validator pages keep a boost from setBrightnessFull; starting
                    // any other page drops the window override and hands brightness back to the
                    // system setting.
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    window.attributes = layoutParams

                    window.navigationBarColor = Color.parseColor("#f1f3f6")
                    WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightNavigationBars = true
                }

                // The same sync also runs from doUpdateVisitedHistory and onPageCommitVisible, so
                // the bar is corrected at several points of one navigation.
                updateNavigationUI(url)
            }

            // Can also fire for history changes that do not start a new page load, keeping the bar
            // in step with those as well.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                updateNavigationUI(url)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                updateNavigationUI(url)
            }

            // Matches substrings against the whole lower-cased URL, so a keyword found anywhere in
            // it, including the query string, counts.
            private fun updateNavigationUI(url: String?) {
                val currentUrl = url?.lowercase() ?: ""

                // Visibility: show the bottom navigation only on these pages
                val allowedKeywords = listOf(
                    "home",
                    "my-payout-methods",
                    "add-payout-methods",
                    "update-payout-methods",
                    "upload-shareload-receipts",
                    "popup-menu"
                )
                // Example: a URL ending in my-payout-methods.html shows the bar, while one ending
                // in conversion.html hides it, even though the convert item still gets checked
                // below.
                val shouldShow = allowedKeywords.any { currentUrl.contains(it) }
                val targetVisibility = if (shouldShow) View.VISIBLE else View.GONE

                // Only visibility changes here; the layout height last set by
                // setBottomNavigationVisible stays as it was.
                if (bottomNav.visibility != targetVisibility) {
                    bottomNav.visibility = targetVisibility
                }

                // Sync the selected item with the current page
                // We map the substring of the URL to the specific Menu ID
                val targetMenuId = when {
                    // The first matching branch wins, so any URL containing home selects the home
                    // item before the payout checks are tried.
                    currentUrl.contains("home") -> R.id.nav_home

                    // Group your Payout URLs to the 'Payout' Tab
                    currentUrl.contains("my-payout-methods") -> R.id.nav_methods
                    // The channel pages select the payout item but are not in the visibility list
                    // above, so the bar stays hidden on them.
                    currentUrl.contains("add-payout-channel") -> R.id.nav_methods
                    currentUrl.contains("update-payout-channel") -> R.id.nav_methods
                    currentUrl.contains("add-payout-methods") -> R.id.nav_methods
                    currentUrl.contains("update-payout-methods") -> R.id.nav_methods

                    // Convert
                    currentUrl.contains("conversion") -> R.id.nav_convert

                    // Upload
                    currentUrl.contains("upload-shareload-receipts") -> R.id.nav_upload

                    // More
                    currentUrl.contains("popup-menu") -> R.id.nav_more

                    else -> null
                }

                // Mark the matching item as checked
                if (targetMenuId != null) {
                    // Check if it's already selected to avoid unnecessary UI layout cycles
                    if (bottomNav.selectedItemId != targetMenuId) {
                        val item = bottomNav.menu.findItem(targetMenuId)

                        // Checking the item directly instead of setting 'bottomNav.selectedItemId'
                        // does not trigger the item selected listener.
                        item?.isChecked = true
                    }
                }
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {}
        }

        // Starts the first page load and the background version check; it runs last so the clients
        // above are already attached.
        checkVersionAndLoad()
    }

    /**
     * Builds the list of runtime permissions the pages rely on and requests only those not yet
     * granted.
     */
    private fun checkAndRequestPermissions() {
        val permissions = mutableListOf(
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"
        )
        // From API 33, media access is requested per media type, so the list depends on the OS
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add("android.permission.READ_MEDIA_IMAGES")
            permissions.add("android.permission.READ_MEDIA_VIDEO")
        } else {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE")
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
        }

        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            // 123 is the request code; the system asks for the whole missing set in one request.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 123)
        }
    }

    inner class WebAppInterface {

        /**
         * Animates the layout height rather than a translation. Example with a measured 168 px:
         * hiding a visible bar runs 168 to 0 over 350 ms and then sets GONE; showing it again
         * makes it VISIBLE at height 0 and runs 0 to 168 over 250 ms. A repeated call for the
         * state already reached only re-applies visibility.
         */
        @JavascriptInterface
        fun setBottomNavigationVisible(visible: Boolean) {
            runOnUiThread {
                // Capture the laid-out height the first time it is known
                if (bottomNavOriginalHeight == 0) {
                    // A bar that is GONE from the start measures 0, so until it has been laid out
                    // visible once, calls return without any effect.
                    if (bottomNav.height > 0) bottomNavOriginalHeight = bottomNav.height
                }

                // Nothing to animate until the navigation has been measured
                if (bottomNavOriginalHeight == 0) return@runOnUiThread

                // cancel() fires the running animator's end listener while it is still the stored
                // one, so its final height and visibility are applied before the new start height
                // is read below.
                bottomNavAnimator?.cancel()
                bottomNavAnimator = null

                // A hidden navigation bar counts as zero height
                val startHeight = if (bottomNav.visibility == View.GONE) {
                    0
                } else {
                    bottomNav.height.coerceAtLeast(0)
                }
                val endHeight = if (visible) bottomNavOriginalHeight else 0

                // If there is no height change (already fully visible/hidden), enforce final state
                if (startHeight == endHeight) {
                    bottomNav.visibility = if (visible) View.VISIBLE else View.GONE
                    return@runOnUiThread
                }

                // Prepare for Sliding Up: Lock height at 0 if we were previously hidden
                if (visible) {
                    bottomNav.visibility = View.VISIBLE
                    // Collapsing to 0 first makes the first frame after becoming VISIBLE match the
                    // animation's start value.
                    if (startHeight == 0) {
                        val lp = bottomNav.layoutParams
                        lp.height = 0
                        bottomNav.layoutParams = lp
                        bottomNav.requestLayout()
                    }
                }

                // Each frame writes the animated value into layoutParams.height and requests
                // layout, so the bar's size within its parent changes every frame.
                bottomNavAnimator = ValueAnimator.ofInt(startHeight, endHeight).apply {
                    duration = if (visible) 250L else 350L
                    addUpdateListener { animator ->
                        val lp = bottomNav.layoutParams
                        lp.height = animator.animatedValue as Int
                        bottomNav.layoutParams = lp
                        bottomNav.requestLayout()
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The identity check lets only the animator still held in
                            // bottomNavAnimator apply its end state and clear the field.
                            if (bottomNavAnimator === animation) {
                                // Apply the final visibility and height
                                if (visible) {
                                    bottomNav.visibility = View.VISIBLE
                                    // Force the final height to be the original height
                                    val lp = bottomNav.layoutParams
                                    // After the first slide-in, layoutParams.height stays a fixed
                                    // pixel value equal to the captured height.
                                    lp.height = bottomNavOriginalHeight
                                    bottomNav.layoutParams = lp
                                } else {
                                    // Force final state: Height 0 and GONE visibility
                                    val lp = bottomNav.layoutParams
                                    lp.height = 0
                                    bottomNav.layoutParams = lp
                                    bottomNav.visibility = View.GONE
                                }
                                bottomNavAnimator = null
                            }
                        }
                    })
                }
                bottomNavAnimator?.start()
            }
        }

        /**
         * Accepts whatever Color.parseColor accepts, such as #RRGGBB or #AARRGGBB, plus the word
         * transparent; anything else throws, is ignored, and leaves the bar unchanged.
         */
        @JavascriptInterface
        fun setStatusBarColor(color: String) {
            // MUST run on UI Thread to prevent crashes
            runOnUiThread {
                try {
                    // Handle "transparent" explicitly
                    if (color.equals("transparent", ignoreCase = true)) {
                        window.statusBarColor = Color.TRANSPARENT

                        // Use light icons
                        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                        insetsController?.isAppearanceLightStatusBars = false
                        return@runOnUiThread
                    }

                    // Parse the Hex color string
                    val parsedColor = Color.parseColor(color)

                    // Set the Status Bar Color
                    window.statusBarColor = parsedColor

                    // Determine if text should be Light or Dark (Automatic Contrast)
                    val isDarkColor = 1 - (0.299 * Color.red(parsedColor) +
                            0.587 * Color.green(parsedColor) +
                            0.114 * Color.blue(parsedColor)) / 255 >= 0.5

                    // Update System Icons
                    // If color is light, use Dark icons (True). If color is dark, use Light icons (False).
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    // Example: white gives a weighted brightness of 255/255 = 1, so 1 - 1 = 0 is
                    // below 0.5, not dark, and the icons turn dark; mid-grey 128 gives about
                    // 0.498, also dark icons; black gives 1, light icons. Alpha plays no part in
                    // this test.
                    insetsController?.isAppearanceLightStatusBars = !isDarkColor

                } catch (e: Exception) {
                    // Ignore invalid color strings to prevent crash
                }
            }
        }

        /**
         * Same parsing and contrast rule as setStatusBarColor, applied to the navigation bar;
         * onPageStarted resets this bar's colour on every new page.
         */
        @JavascriptInterface
        fun setNavigationBarColor(color: String) {
            runOnUiThread {
                try {
                    if (color.equals("transparent", ignoreCase = true)) {
                        window.navigationBarColor = Color.TRANSPARENT
                        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                        insetsController?.isAppearanceLightNavigationBars = false
                        return@runOnUiThread
                    }

                    val parsedColor = Color.parseColor(color)
                    window.navigationBarColor = parsedColor

                    // The weights 0.299, 0.587 and 0.114 give each channel's share of perceived
                    // brightness; dark means that weighted brightness is at most half of 255.
                    val isDarkColor = 1 - (0.299 * Color.red(parsedColor) +
                            0.587 * Color.green(parsedColor) +
                            0.114 * Color.blue(parsedColor)) / 255 >= 0.5

                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    insetsController?.isAppearanceLightNavigationBars = !isDarkColor

                } catch (e: Exception) {
                    // Ignore invalid color
                }
            }
        }

        @JavascriptInterface
        fun vibrate(duration: Long) {
            runOnUiThread {
                try {
                    val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The pattern is off, on, off, on times in ms, and -1 means no repeat.
                        // Example: duration 300 gives 0, 150, 80, 150, two 150 ms pulses with an
                        // 80 ms gap; integer division turns 301 into the same two 150s.
                        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, duration / 2, 80, duration / 2), -1))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(longArrayOf(0, duration / 2, 80, duration / 2), -1)
                    }
                } catch (e: Exception) {}
            }
        }

        @JavascriptInterface
        fun openSelfieCamera() {
            runOnUiThread {
                try {
                    // Photos go into a selfies folder in the app cache, and each call creates a
                    // new uniquely named temp file there.
                    val dir = File(cacheDir, "selfies")
                    if (!dir.exists()) dir.mkdirs()

                    val photoFile = File.createTempFile("selfie_", ".jpg", dir)

                    // The authority is packageName plus .fileprovider and must match a declared
                    // FileProvider, or getUriForFile throws and the catch shows the failure toast.
                    selfiePhotoUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        packageName + ".fileprovider",
                        photoFile
                    )

                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, selfiePhotoUri)
                        // The grant flags let the camera app write the photo into, and read, this
                        // content URI.
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        // CAMERA_FACING_FRONT tells the camera app to open the selfie lens
                        @Suppress("DEPRECATION")
                        putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT)
                        // These front-camera extras are hints, and a camera app is free to ignore
                        // them.
                        putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                    }

                    // The photo is read back in onActivityResult under SELFIE_CAMERA_REQUEST.
                    startActivityForResult(intent, SELFIE_CAMERA_REQUEST)
                } catch (e: Exception) {
                    // Clearing the URI keeps a failed launch from leaving a stale target behind
                    // for a later result.
                    selfiePhotoUri = null
                    Toast.makeText(this@MainActivity, "Unable to open camera.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Starts the matching native gateway activity over this one; a start failure is ignored
         * without telling the page.
         */
        @JavascriptInterface
        fun openDitoShare() {
            runOnUiThread {
                try {
                    val intent = Intent(this@MainActivity, DitoShareGatewayActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {}
            }
        }

        /**
         * Same pattern as the method above, for the other gateway activity.
         */
        @JavascriptInterface
        fun openSmartShare() {
            runOnUiThread {
                try {
                    val intent = Intent(this@MainActivity, SmartShareGatewayActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {}
            }
        }

        /**
         * Shows the refresh spinner at once and reloads one second later; onPageFinished hides the
         * spinner when the reloaded page finishes.
         */
        @JavascriptInterface
        fun showPullToRefresh() {
            runOnUiThread {
                swipeRefresh.isRefreshing = true
                webView.postDelayed({ webView.reload() }, 1000)
            }
        }

        /**
         * Lets the current page opt in to pull-to-refresh; the choice lasts only until the next
         * onPageStarted turns it off.
         */
        @JavascriptInterface
        fun enablePullToRefresh(enabled: Boolean) {
            runOnUiThread {
                swipeRefresh.isEnabled = enabled
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            runOnUiThread {
                try {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Builds a modal card in code with a spinner and text; only one shows at a time, and it
         * stays until hideCenterLoading or the next onPageFinished removes it.
         */
        @JavascriptInterface
        fun showCenterLoading(message: String) {
            runOnUiThread {
                try {
                    // A second call while one is showing is ignored, so its message does not
                    // replace the first.
                    if (loadingDialog?.isShowing == true) return@runOnUiThread

                    // Sizes are in dp converted with the screen density; at density 2.0, the 24 dp
                    // padding becomes 48 px and the 210 dp minimum width becomes 420 px.
                    val density = resources.displayMetrics.density
                    val root = LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        setPadding((24 * density).toInt(), (10 * density).toInt(), (24 * density).toInt(), (10 * density).toInt())
                        minimumWidth = (210 * density).toInt()
                        minimumHeight = (90 * density).toInt()
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            // Alpha 175 of 255 makes the card about 69% opaque.
                            setColor(Color.argb(175, 45, 45, 45))
                            cornerRadius = 12 * density
                        }
                    }

                    val spinner = ImageView(this@MainActivity).apply {
                        setImageResource(R.drawable.ic_center_toast_loading)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        val size = (36 * density).toInt()
                        layoutParams = LinearLayout.LayoutParams(size, size).apply { bottomMargin = (7 * density).toInt() }
                    }

                    val text = TextView(this@MainActivity).apply {
                        this.text = message
                        textSize = 14f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                        maxLines = 5
                        layoutParams = LinearLayout.LayoutParams((162 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                    }

                    root.addView(spinner)
                    root.addView(text)

                    // One full turn every 850 ms at constant speed, repeating until cancelled.
                    loadingAnimator = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0f, 360f).apply {
                        duration = 850
                        repeatCount = ObjectAnimator.INFINITE
                        interpolator = LinearInterpolator()
                        start()
                    }

                    // Back presses and outside touches cannot close it, so only code can.
                    val dialog = Dialog(this@MainActivity).apply {
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                        setContentView(root)
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        window?.apply {
                            setBackgroundDrawableResource(android.R.color.transparent)
                            setDimAmount(0f)
                            // The dim flag is set with a dim amount of 0, so nothing behind the
                            // card is darkened.
                            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        }
                        show()
                    }

                    // Stored so hideCenterLoading and onPageFinished can dismiss it later.
                    loadingDialog = dialog
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Does nothing when no overlay is showing, since both fields are then null.
         */
        @JavascriptInterface
        fun hideCenterLoading() {
            runOnUiThread {
                try {
                    loadingAnimator?.cancel()
                    loadingAnimator = null
                    loadingDialog?.dismiss()
                    loadingDialog = null
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Same card layout as showCenterLoading, but shown as a short centred Toast with a custom
         * view, so it disappears on its own and needs no dismissal.
         */
        @JavascriptInterface
        fun showCenterSuccessToast(message: String) {
            runOnUiThread {
                try {
                    val density = resources.displayMetrics.density
                    val root = LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        setPadding((24 * density).toInt(), (10 * density).toInt(), (24 * density).toInt(), (10 * density).toInt())
                        minimumWidth = (210 * density).toInt()
                        minimumHeight = (90 * density).toInt()
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            setColor(Color.argb(175, 45, 45, 45))
                            cornerRadius = 12 * density
                        }
                    }

                    val successIcon = ImageView(this@MainActivity).apply {
                        setImageResource(R.drawable.ic_center_toast_success)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        val size = (36 * density).toInt()
                        layoutParams = LinearLayout.LayoutParams(size, size).apply { bottomMargin = (7 * density).toInt() }
                    }

                    val text = TextView(this@MainActivity).apply {
                        this.text = message
                        textSize = 14f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                        maxLines = 5
                        layoutParams = LinearLayout.LayoutParams((162 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                    }

                    root.addView(successIcon)
                    root.addView(text)

                    Toast(this@MainActivity).apply {
                        duration = Toast.LENGTH_SHORT
                        view = root
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Identical to showCenterSuccessToast except for the failure icon.
         */
        @JavascriptInterface
        fun showCenterFailedToast(message: String) {
            runOnUiThread {
                try {
                    val density = resources.displayMetrics.density
                    val root = LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        setPadding((24 * density).toInt(), (10 * density).toInt(), (24 * density).toInt(), (10 * density).toInt())
                        minimumWidth = (210 * density).toInt()
                        minimumHeight = (90 * density).toInt()
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            setColor(Color.argb(175, 45, 45, 45))
                            cornerRadius = 12 * density
                        }
                    }

                    val failIcon = ImageView(this@MainActivity).apply {
                        setImageResource(R.drawable.ic_center_toast_failed)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        val size = (36 * density).toInt()
                        layoutParams = LinearLayout.LayoutParams(size, size).apply { bottomMargin = (7 * density).toInt() }
                    }

                    val text = TextView(this@MainActivity).apply {
                        this.text = message
                        textSize = 14f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                        maxLines = 5
                        layoutParams = LinearLayout.LayoutParams((162 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                    }

                    root.addView(failIcon)
                    root.addView(text)

                    Toast(this@MainActivity).apply {
                        duration = Toast.LENGTH_SHORT
                        view = root
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Raises window brightness to full over 700 ms; onPageStarted drops the override once a
         * page other than the validator pages starts.
         */
        @JavascriptInterface
        fun setBrightnessFull() {
            runOnUiThread {
                try {
                    val layoutParams = window.attributes
                    // A negative value means no window override is set, so the animation starts
                    // from 0.5 instead.
                    val currentBrightness = if (layoutParams.screenBrightness < 0) 0.5f else layoutParams.screenBrightness

                    if (currentBrightness >= 1.0f) {
                        // Already at max, just set it directly
                        layoutParams.screenBrightness = 1.0f
                        window.attributes = layoutParams
                    } else {
                        ValueAnimator.ofFloat(currentBrightness, 1.0f).apply {
                            duration = 700
                            interpolator = AccelerateDecelerateInterpolator()
                            addUpdateListener { animator ->
                                val value = animator.animatedValue as Float
                                val params = window.attributes
                                // Every frame stays between 0.01 and 1.
                                params.screenBrightness = value.coerceIn(0.01f, 1f)
                                window.attributes = params
                            }
                            start()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    @JavascriptInterface
    fun downloadFile(url: String, fileName: String) {
        runOnUiThread {
            try {
                val request = DownloadManager.Request(Uri.parse(url))
                val mimeType = URLConnection.guessContentTypeFromName(fileName)
                request.setMimeType(mimeType ?: "*/*")
                request.setTitle(fileName)
                request.setDescription("Downloading...")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // fileName is used as given for the path inside the public Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                request.allowScanningByMediaScanner()

                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this@MainActivity, "File download started.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // The exception message is shown to the user in the toast.
                Toast.makeText(this@MainActivity, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
       }
    }

    override fun onBackPressed() {
        val js = """
            (function() {
                if (typeof window.handleAndroidBack === "function") {
                    return window.handleAndroidBack();
                }
                return false;
            })();
        """.trimIndent()

        // evaluateJavascript returns the JSON form of the script's value, so only a
        // handleAndroidBack returning boolean true yields the string "true" and consumes the
        // press; false, undefined or any other value falls through to WebView history, and with no
        // history left the default back handling runs.
        webView.evaluateJavascript(js) { result ->
            if (result != "true") {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Loads BASE_URL straight away while a background thread checks a version file; the page keeps
     * running unless the check finds a mismatch.
     */
    private fun checkVersionAndLoad() {
        webView.loadUrl(BASE_URL)
        thread {
            try {
                val url = URL("https://app.portal.example/app_version.txt")
                val connection = url.openConnection()
                // Only the connect step is bounded, to 3 seconds; any failure lands in the empty
                // catch and the app carries on.
                connection.connectTimeout = 3000

                val content = connection.getInputStream().bufferedReader().use { it.readText() }.trim()

                // Parse "Version|URL"
                val parts = if (content.contains("|")) content.split("|") else listOf(content, "https://apk.portal.example/")
                val serverVersion = parts[0].trim()
                val downloadUrl = parts[1].trim()

                val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName

                // Any difference counts, newer or older, since the versions are compared as plain
                // strings.
                if (currentVersion != serverVersion) {
                    runOnUiThread {
                        val intent = Intent(this, UpdateAppVersionActivity::class.java)
                        intent.putExtra("DOWNLOAD_URL", downloadUrl)
                        // NEW_TASK with CLEAR_TASK replaces this task with the update screen, and
                        // finish() closes this activity too, so back cannot return to the portal.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                }
            } catch (e: Exception) {}
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 100) {
            // A cancelled picker passes null, which tells the page no file was chosen and frees
            // WebView for the next chooser.
            val results = if (resultCode == RESULT_OK) WebChromeClient.FileChooserParams.parseResult(resultCode, data) else null
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        } else if (requestCode == SELFIE_CAMERA_REQUEST) {
            // Only a successful capture with a pending URI is processed; a cancelled camera just
            // falls through to clearing the URI.
            if (resultCode == RESULT_OK && selfiePhotoUri != null) {
                try {
                    val bytes = contentResolver.openInputStream(selfiePhotoUri!!)?.use { input ->
                        input.readBytes()
                    }

                    if (bytes != null) {
                        // Builds a JPEG data URL from the whole photo, read fully into memory.
                        val base64 = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                        // JSONObject.quote wraps the text in quotes and escapes it, so it sits in
                        // the script as a valid JavaScript string literal.
                        val safeBase64 = JSONObject.quote(base64)

                        // The call is guarded, so a page without handleNativeSelfie ignores the
                        // photo instead of raising an error.
                        val js = """
                            if (typeof window.handleNativeSelfie === "function") {
                                window.handleNativeSelfie($safeBase64);
                            }
                        """.trimIndent()

                        webView.evaluateJavascript(js, null)
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Unable to process selfie.", Toast.LENGTH_SHORT).show()
                }
            }

            // Cleared after every selfie result, successful or not, so each capture needs a fresh
            // openSelfieCamera call.
            selfiePhotoUri = null
        }
    }
}
