/*
 * Hosts the point-of-sale web app in a full-screen WebView and connects it to device features:
 * camera and microphone capture, geolocation, file upload with an optional camera shot, and a
 * native JavaScript bridge. onCreate sends the user to SetupActivity when no server URL is stored;
 * otherwise it configures the WebView, installs a hidden menu, and loads the server's admin page
 * through loadServer. The two inner clients handle page events. PosWebViewClient injects scripts,
 * manages the loading and error views, and keeps navigation on the configured host.
 * PosChromeClient stores the page's pending requests in fields, launches a runtime-permission or
 * chooser launcher, and answers the page when that launcher's callback runs.
 */
package com.elnomex.pos

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elnomex.pos.bridge.BridgeScript
import com.elnomex.pos.bridge.ElnomexBridge
import com.elnomex.pos.databinding.ActivityMainBinding
import com.elnomex.pos.update.AndroidUpdateManager
import com.elnomex.pos.util.Prefs
import java.io.File

/**
 * POS shell: a WebView pointed at the server from [Prefs.getServerUrl], with camera,
 * location and file-upload support. Links to other hosts open outside the app.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set only after onCreate passes the server-URL check, so the lifecycle callbacks test
     * isInitialized before touching it.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * The WebView callback for the one open file chooser. The chooser launcher clears it before
     * answering, and a new chooser cancels the previous one with null.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output location given to the camera intent. It is used as the result when the chooser
     * returns OK with no data of its own.
     */
    private var cameraCaptureUri: Uri? = null
    /**
     * getUserMedia request that waits for the CAMERA runtime permission. The next field holds the
     * filtered resources to grant once the permission arrives.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    private var pendingPermissionGrant: Array<String> = emptyArray()

    /**
     * Origin and callback of a page geolocation prompt that waits for the location permission
     * result. Both stay null for the startup request made in onCreate.
     */
    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null

    // Set by showing the error view, until the failed load's onPageFinished keeps it up.
    private var mainFrameFailed = false

    // ── Native menu ──
    private var threeFingerDownAt = 0L
    /**
     * Position of the last ACTION_DOWN in view pixels. The long-click listener reads it because
     * that listener gets no coordinates of its own.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Lazy, so dp reads display metrics only on first use. At density 2 the zone is Rect(0, 0,
     * 300, 200) pixels.
     */
    private val logoRegion: Rect by lazy { Rect(0, 0, dp(150), dp(100)) } // top-left logo hot zone (dp)

    // ── Physical screen width (in physical pixels) ──
    private var physicalWidth = 1920

    /**
     * WebView viewport injection script.
     *
     * Sets the viewport meta width to the physical screen width (taken from
     * getRealMetrics) so the page lays out at the full physical screen width.
     */
    private fun getViewportScript(): String = """(function() {
    // 使用动态获取的物理宽度
    var targetWidth = $physicalWidth;
    
    // 设置 viewport meta 标签
    var meta = document.querySelector('meta[name="viewport"]');
    if (!meta) {
        meta = document.createElement('meta');
        meta.name = 'viewport';
        if (document.head) {
            document.head.appendChild(meta);
        } else {
            setTimeout(arguments.callee, 50);
            return;
        }
    }
    meta.setAttribute('content', 'width=' + targetWidth + ', initial-scale=1.0');
    
    // 强制重排以确保生效
    if (window.innerWidth < targetWidth * 0.9) {
        document.documentElement.style.width = targetWidth + 'px';
        setTimeout(function() {
            document.documentElement.style.width = '';
        }, 100);
    }
})();"""

    // Delivers the chooser result (picked files or a camera capture) to the page.
    private val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = fileUploadCallback ?: return@registerForActivityResult
            // Cleared before answering, so a late or repeated result cannot reach the same
            // callback twice.
            fileUploadCallback = null

            // Multiple selections arrive as clipData, a single pick as data, and a camera shot
            // usually has neither, so the saved capture URI is the fallback. A cancelled result
            // yields null, which tells the page nothing was chosen.
            val uris: Array<Uri>? = if (result.resultCode == RESULT_OK) {
                val data = result.data
                when {
                    data?.clipData != null -> {
                        val clip = data.clipData!!
                        Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    }
                    data?.data != null -> arrayOf(data.data!!)
                    cameraCaptureUri != null -> arrayOf(cameraCaptureUri!!)
                    else -> null
                }
            } else null

            // The WebView waits for exactly one answer per onShowFileChooser; until it gets one,
            // the page cannot open another chooser.
            cb.onReceiveValue(uris)
            // Reset so a later chooser without a camera option cannot return a stale capture.
            cameraCaptureUri = null
        }

    // Grant / deny the page's pending getUserMedia request once the user decides.
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val req = pendingPermissionRequest
            // Taken and cleared first, so each stored request is answered only once.
            pendingPermissionRequest = null
            // Grants the whole saved list, which may include audio capture along with video. On
            // denial the page gets deny() and the user sees a toast. If no request was stored,
            // only the toast appears.
            if (granted && req != null) req.grant(pendingPermissionGrant) else {
                req?.deny()
                Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show()
            }
        }

    // Grant / deny HTML Geolocation API requests.
    private val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val granted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
                    || permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // The launcher is shared with the startup request, where the callback is null and
            // nothing is invoked. Passing false for retain means the decision is not remembered
            // for later prompts.
            pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, granted, false)
            pendingGeolocationOrigin = null
            pendingGeolocationCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the URL check, so even the redirect to setup happens with the screen kept on
        // and the bars hidden.
        applyImmersiveFullscreen()

        // With no stored server there is nothing to load. setContentView is never called, and the
        // binding stays uninitialised.
        if (Prefs.getServerUrl(this).isBlank()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Asks for location up front, so later page geolocation prompts can usually be granted
        // without a dialog.
        requestLocationPermissionIfNeeded()

        setupWebView()
        setupNativeMenu()
        keepSystemBarsHiddenAfterKeyboard()

        binding.btnRetry.setOnClickListener { reload() }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }

        // Back closes the menu first, then walks WebView history, and only then falls through to
        // the default behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    binding.menuOverlay.visibility == View.VISIBLE -> hideMenu()
                    binding.webView.canGoBack() -> binding.webView.goBack()
                    else -> {
                        // Disabled before re-dispatching; otherwise the dispatcher would call this
                        // same callback again instead of the default handler.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        })

        loadServer()

        // Self-update check.
        AndroidUpdateManager(this).startCheck()

        // Show the menu hint once, after a short delay.
        if (!Prefs.isMenuHintShown(this)) {
            // Marked shown before the toast is scheduled, so the hint appears at most once across
            // launches.
            Prefs.setMenuHintShown(this)
            binding.root.postDelayed({
                Toast.makeText(this, R.string.menu_hint, Toast.LENGTH_LONG).show()
            }, 3_000)
        }
    }

    // Reload the configured server when a new intent arrives.
    override fun onNewIntent(intent: Intent) {
        // Any new intent reloads the admin page and drops the page that was showing.
        super.onNewIntent(intent)
        loadServer()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() = with(binding.webView) {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportZoom(false)
            // Every load goes to the network, so updated server pages appear without clearing a
            // cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Marks the page's requests as coming from this app.
            userAgentString = "${userAgentString ?: ""} ElnomexPOS/1.0.2"

            // Both settings are needed for the viewport meta width written by getViewportScript to
            // take effect.
            useWideViewPort = true
            loadWithOverviewMode = true

            // Real display size in physical pixels
            val dm = DisplayMetrics()
            // getRealMetrics includes the system-bar areas, so widthPixels is the full panel
            // width. That value feeds the injected viewport width.
            windowManager.defaultDisplay.getRealMetrics(dm)
            physicalWidth = dm.widthPixels
            
            // setInitialScale takes a percentage
            val scale = (100f / dm.density).toInt()
            setInitialScale(scale)
            Log.d("ElnomexWeb", "density=${dm.density}, physicalWidth=$physicalWidth, scale=$scale")
        }

        // Cookies, including third-party ones, keep the web session; onPause flushes them to disk.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(this, true)

        // The name "elnomexNative" must match the injected JS wrapper and the removal in
        // onDestroy.
        addJavascriptInterface(ElnomexBridge(this), "elnomexNative")

        // Inner classes, so their callbacks can reach the activity's views, launchers and
        // pending-request fields.
        webViewClient = PosWebViewClient()
        webChromeClient = PosChromeClient()
    }

    /**
     * Opens the admin page of the configured server.
     */
    private fun loadServer() {
        // Surrounding spaces and trailing slashes are removed before "/admin" is appended. A base
        // ending in "/pos/" becomes ".../pos/admin", and one already ending in "/admin/" keeps a
        // single "/admin".
        val base = Prefs.getServerUrl(this).trim().trimEnd('/')
        val adminUrl = if (base.endsWith("/admin")) base else "$base/admin"
        // Tag the request with the APK version.
        val url = Uri.parse(adminUrl).buildUpon()
            .appendQueryParameter("apk_version", "3").build().toString()
        // The spinner shows and any old error view clears before the load starts. onPageFinished
        // or an error callback ends this state.
        showLoading(true)
        showError(false)
        binding.webView.loadUrl(url)
    }

    /**
     * Reloads the current page instead of returning to the admin URL, unlike loadServer.
     */
    private fun reload() {
        showLoading(true)
        showError(false)
        binding.webView.reload()
    }

    // ── Native Menu Setup ──
    @SuppressLint("ClickableViewAccessibility")
    private fun setupNativeMenu() {
        // Three-finger tap detection
        binding.webView.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // Only the first finger's position is kept; the long-press check uses it.
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = ev.x
                    touchDownY = ev.y
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // Stamps the time when a third finger touches down. A fourth finger makes the
                    // count 4 and leaves the stamp unchanged.
                    if (ev.pointerCount == 3) threeFingerDownAt = System.currentTimeMillis()
                }
                MotionEvent.ACTION_UP -> {
                    // ACTION_UP comes when the last finger lifts. A third finger down at t and a
                    // lift at t+400 ms opens the menu; a lift at t+600 ms only resets the stamp.
                    if (threeFingerDownAt > 0 && System.currentTimeMillis() - threeFingerDownAt <= 500) {
                        showMenu()
                    }
                    threeFingerDownAt = 0
                }
                // A cancelled gesture drops the stamp, so it cannot open the menu on a later lift.
                MotionEvent.ACTION_CANCEL -> threeFingerDownAt = 0
            }
            false // Don't consume the event, let WebView handle scrolling/touches
        }

        // Long-press: only opens menu when pressed on the logo (top-left area).
        binding.webView.setOnLongClickListener {
            // Opens the menu only when the press started in the top-left zone. Returning false
            // elsewhere leaves long-press behaviour to the WebView.
            if (logoRegion.contains(touchDownX.toInt(), touchDownY.toInt())) {
                showMenu()
                true
            } else false
        }

        // Tapping the overlay outside its buttons closes the menu.
        binding.menuOverlay.setOnClickListener { hideMenu() }
        binding.menuRefresh.setOnClickListener { hideMenu(); reload() }
        binding.menuHome.setOnClickListener { hideMenu(); loadServer() }
        binding.menuSettings.setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SetupActivity::class.java))
        }
    }

    private fun showMenu() { binding.menuOverlay.visibility = View.VISIBLE }
    private fun hideMenu() { binding.menuOverlay.visibility = View.GONE }

    /**
     * Truncates toward zero: 150 dp at density 2.625 gives 393 pixels.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun showLoading(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Records the state in mainFrameFailed so onPageFinished can keep or clear the error view.
     * Showing the error also hides the spinner.
     */
    private fun showError(show: Boolean) {
        mainFrameFailed = show
        binding.errorView.visibility = if (show) View.VISIBLE else View.GONE
        if (show) showLoading(false)
    }

    private fun applyImmersiveFullscreen() {
        // The screen stays on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // API 30 and later only lets content draw under the system bars. Older versions hide the
        // bars through the legacy flags, with sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Waits 250 ms after focus returns, for example after a permission dialog or the
            // chooser, then hides any system bars that reappeared.
            window.decorView.postDelayed({ applyImmersiveFullscreen() }, 250)
        }
    }

    /**
     * Last keyboard state seen by the layout listener, so work happens only on a change.
     */
    private var keyboardWasVisible = false
    private fun keepSystemBarsHiddenAfterKeyboard() {
        val root = binding.root
        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                root.getWindowVisibleDisplayFrame(r)
                val screenHeight = root.rootView.height
                // Treats the keyboard as open when the visible frame is more than 160 dp shorter
                // than the root. At density 2 the threshold is 320 px: a root of 1200 with a frame
                // of 700 leaves 500, which counts as open.
                val keyboardVisible = screenHeight - r.height() > dp(160)
                // Layout passes are frequent, so immersive mode is re-applied only when the
                // keyboard opens or closes.
                if (keyboardVisible != keyboardWasVisible) {
                    keyboardWasVisible = keyboardVisible
                    root.postDelayed({ applyImmersiveFullscreen() }, 250)
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Persist the cookie jar to disk.
        CookieManager.getInstance().flush()
        // Guarded because the setup redirect path never inflates the binding.
        if (::binding.isInitialized) binding.webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) binding.webView.onResume()
    }

    /**
     * The JavaScript interface is removed and the WebView destroyed before super.onDestroy runs.
     */
    override fun onDestroy() {
        if (::binding.isInitialized) {
            binding.webView.apply {
                stopLoading()
                removeJavascriptInterface("elnomexNative")
                destroy()
            }
        }
        super.onDestroy()
    }

    /**
     * Builds a content URI for a not-yet-created file in cache/captures, named by the current
     * millisecond. The authority must match a FileProvider declared for this package. Any
     * exception yields null, and the camera intent then carries no EXTRA_OUTPUT.
     */
    private fun createCameraCaptureUri(): Uri? = try {
        val captures = File(cacheDir, "captures").apply { mkdirs() }
        val imageFile = File(captures, "cap_${System.currentTimeMillis()}.jpg")
        FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile)
    } catch (e: Exception) {
        null
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Either the coarse or the fine location permission is enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun requestLocationPermissionIfNeeded() {
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Both permissions are requested only when neither is held.
        if (!coarse && !fine) {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            )
        }
    }

    inner class PosWebViewClient : WebViewClient() {
        /**
         * The viewport script retries every 50 ms until document.head exists, so it can run this
         * early in the load.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Inject the viewport override before the page starts parsing HTML.
            view?.evaluateJavascript(getViewportScript(), null)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Any finished load ends the spinner, whether it succeeded or not.
            showLoading(false)
            // onPageFinished follows onReceivedError for the same load; the next page finished
            // hides the error view again.
            showError(mainFrameFailed)
            mainFrameFailed = false

            // Re-apply the viewport override after load.
            view.evaluateJavascript(getViewportScript(), null)

            // Add native app class and debug info so web app knows it's running in native WebView
            view.evaluateJavascript("""(function() {
    // 给所有 pos-container 添加 .in-app 类名
    document.querySelectorAll('.pos-container').forEach(function(el) {
        el.classList.add('in-app');
    });
    window.__IS_NATIVE_APP__ = true;
    window.__ELNOMEX_APP_PLATFORM__ = 'apk';
    window.__ELNOMEX_APP_VERSION__ = '1.0.2';
    
    // Debug 信息
    var info = 'innerWidth=' + window.innerWidth +
               '\\nmq-width=' + document.documentElement.clientWidth +
               '\\nscreen=' + window.screen.width + 'x' + window.screen.height +
               '\\ndpr=' + window.devicePixelRatio;
    console.log('VP_DEBUG:\\n' + info);
    return info;
})();""") { result -> Log.d("ElnomexWeb", "onPageFinished init: $result") }

            // Inject the window.elnomex JS API on top of the elnomexNative interface.
            view.evaluateJavascript(BridgeScript.BOOTSTRAP, null)

            // Fired last so listeners find window.elnomex already defined.
            view.evaluateJavascript("window.dispatchEvent(new Event('elnomex-native-ready'));", null)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures show the error view; failed images, scripts and other
            // subresources are ignored.
            if (request.isForMainFrame) showError(true)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Main-frame responses of 500 and above count as failures; 4xx pages are shown as the
            // server sent them.
            if (request.isForMainFrame && errorResponse.statusCode >= 500) showError(true)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // cancel() rejects the certificate, so the load does not go on; the user sees the
            // error view.
            handler.cancel()
            showError(true)
        }

        /**
         * Returning true keeps the app process alive. The activity then starts a fresh copy of
         * itself with CLEAR_TOP and finishes the one whose renderer died.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Relaunch the activity when the renderer process is gone.
            startActivity(Intent(this@MainActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
            return true
        }

        // Keep navigation inside the WebView; only links to other hosts
        // leave the app.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // A request without a URL is left to the WebView.
            val url = request.url ?: return false
            // Only the hosts are compared, so a different scheme, port or path on the configured
            // host still loads inside the WebView.
            val serverHost = Uri.parse(Prefs.getServerUrl(this@MainActivity)).host
            if (url.host != serverHost) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: ActivityNotFoundException) {
                    // No installed app opens the link; the page stays as it is.
                }
                // Returns true even when no app handles the link, so the WebView never navigates
                // to another host.
                return true
            }
            return false
        }
    }

    inner class PosChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // A prompt from any origin is allowed at once when the app already holds a location
            // permission. Passing false for retain means the WebView will ask again next time.
            if (hasLocationPermission()) {
                callback.invoke(origin, true, false)
                return
            }
            pendingGeolocationOrigin = origin
            pendingGeolocationCallback = callback
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            )
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Only camera and microphone are granted. A request that mixes in other resources
            // receives just this filtered subset, and a request with none of them is denied.
            val toGrant = request.resources.filter {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }.toTypedArray()

            if (toGrant.isEmpty()) {
                request.deny()
                return
            }
            // Only the CAMERA runtime permission is checked. A request for audio capture alone is
            // granted directly.
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in toGrant && !hasCameraPermission()) {
                pendingPermissionRequest = request
                pendingPermissionGrant = toGrant
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            } else {
                request.grant(toGrant)
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // Cancels an older chooser that never got its answer before the new callback replaces
            // it.
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = callback

            val acceptTypes = params.acceptTypes ?: arrayOf("*/*")
            val isImageOnly = acceptTypes.any { it.contains("image", ignoreCase = true) }
            val isMulti = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

            val fileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = if (isImageOnly) "image/*" else "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                if (isMulti) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            val chooserExtras = arrayListOf<Intent>()
            if (isImageOnly) {
                // The camera option appears only for image choosers, and only when an app can
                // handle the capture intent.
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (cameraIntent.resolveActivity(packageManager) != null) {
                    cameraCaptureUri = createCameraCaptureUri()
                    cameraCaptureUri?.let { cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, it) }
                    chooserExtras.add(cameraIntent)
                }
            }

            // The camera intent, if any, joins the document picker as an extra initial choice in
            // one chooser.
            val chooser = Intent.createChooser(fileIntent, getString(R.string.select_file))
            if (chooserExtras.isNotEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserExtras.toTypedArray())
            }

            // If launching fails, the stored callback is dropped and the method returns false, so
            // the WebView treats the chooser as not shown.
            return try {
                fileChooserLauncher.launch(chooser)
                true
            } catch (e: Exception) {
                fileUploadCallback = null
                Toast.makeText(this@MainActivity, R.string.no_file_app, Toast.LENGTH_SHORT).show()
                false
            }
        }

        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            // Page console output goes to logcat with its source and line number. Returning true
            // marks the message as handled here.
            Log.d("ElnomexWeb", "${message.message()} (${message.sourceId()}:${message.lineNumber()})")
            return true
        }
    }
}
