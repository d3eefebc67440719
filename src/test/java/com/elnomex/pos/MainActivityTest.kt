/*
 * Drives MainActivity under Robolectric with a saved server URL and checks what it does through
 * the shadows of its WebView, its clients and the intents it starts. Every test goes through
 * start, which saves the URL in Prefs before the activity is built, because the activity reads it
 * on creation. The helpers stand in for what the WebView engine and the system would deliver:
 * resource requests, multi-touch events, page permission requests, file chooser parameters and
 * answers to runtime permission dialogs.
 */
package com.elnomex.pos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elnomex.pos.bridge.BridgeScript
import com.elnomex.pos.bridge.ElnomexBridge
import com.elnomex.pos.util.Prefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 2, 3, 4, 8, 9 and 10: MainActivity with a saved server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The URL every test expects for the saved server: its address plus /admin and an apk_version
     * query, also when the saved URL ends in a slash or already ends in /admin.
     */
    private val admin = "https://pos.example.test/admin?apk_version=3"

    /**
     * setup runs the activity through create, start and resume, so the first loadUrl and the
     * permission dialog opened on launch have already happened when this returns.
     */
    private fun start(url: String = "https://pos.example.test"): ActivityController<MainActivity> {
        Prefs.setServerUrl(app, url)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private val Activity.web get() = findViewById<WebView>(R.id.webView)!!
    private fun Activity.view(id: Int) = findViewById<View>(id)!!

    /**
     * mainFrame false marks a subresource such as an image or API call, which the activity handles
     * differently from a failure of the page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Places the fingers 50 pixels apart on x from the given point; for example pointers 3 at x
     * 400 puts them at 400, 450 and 500, all at the same y.
     */
    private fun touch(action: Int, pointers: Int, x: Float = 400f, y: Float = 400f): MotionEvent {
        val now = SystemClock.uptimeMillis()
        val props = Array(pointers) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(pointers) { MotionEvent.PointerCoords().apply { this.x = x + it * 50; this.y = y } }
        return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /** Three fingers down, then the last one up after [holdMillis]. */
    private fun threeFingerTap(web: WebView, holdMillis: Long = 0) {
        web.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1))
        // ACTION_POINTER_DOWN is combined with pointer index 2 shifted into the index bits, so the
        // event reports a third finger going down while three are on screen.
        web.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3))
        // A long hold here does not open the menu: with 600 ms the overlay stays hidden, as
        // menuGesturesBackAndHintFollowTheirRules checks.
        Thread.sleep(holdMillis)
        web.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1))
    }

    /**
     * Records how the activity answers a page's permission request: granted holds what was granted
     * and denied turns true on deny, while both keep their start values as long as the activity is
     * still waiting for the runtime dialog.
     */
    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://pos.example.test")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /** Answers the runtime permission dialog that the activity opened last, as the system does. */
    private fun answerPermissions(activity: Activity, vararg results: Int) {
        // Takes the dialog intent off the queue of started activities, so each call consumes one
        // request, in the order the activity asked.
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.action)
        // results must line up with the requested names; the launch request takes two results and
        // a camera-only request takes one.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    private fun fileParams(vararg accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun serverPageLoadsAndFailedMainDocumentShowsRetry() {
        val controller = start("https://pos.example.test/")
        val activity = controller.get()
        val shadow = shadowOf(activity.web)
        // The trailing slash of the saved URL does not reach the loaded URL.
        assertEquals(admin, shadow.lastLoadedUrl)
        // The progress bar stays visible until onPageFinished.
        assertEquals(View.VISIBLE, activity.view(R.id.progressBar).visibility)
        shadow.webViewClient.onPageFinished(activity.web, admin)
        assertEquals(View.GONE, activity.view(R.id.progressBar).visibility)

        // The failing page still reaches onPageFinished afterwards, and the error view must be
        // visible after that call, so finishing the page does not wipe out the failure recorded
        // before it.
        shadow.webViewClient.onReceivedError(activity.web, request(admin), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        shadow.webViewClient.onPageFinished(activity.web, admin)
        assertEquals(View.VISIBLE, activity.view(R.id.errorView).visibility)
        // Retry reloads once and hides the error view at once; the next onPageFinished without a
        // new error keeps it hidden.
        activity.view(R.id.btnRetry).performClick()
        assertEquals(1, shadow.reloadInvocations)
        assertEquals(View.GONE, activity.view(R.id.errorView).visibility)
        shadow.webViewClient.onPageFinished(activity.web, admin)
        assertEquals(View.GONE, activity.view(R.id.errorView).visibility)

        // After navigating inside the site, a new intent to the running activity loads the admin
        // start URL again.
        activity.web.loadUrl("https://pos.example.test/orders")
        controller.newIntent(Intent())
        assertEquals(admin, shadow.lastLoadedUrl)
        activity.view(R.id.btnSettings).performClick()
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A saved URL that already ends in /admin gets no second /admin.
        assertEquals(admin, shadowOf(start("https://pos.example.test/admin").get().web).lastLoadedUrl)
    }

    @Test
    fun onlyMainDocumentFailuresServerErrorsAndCertificateErrorsShowTheErrorView() {
        val activity = start().get()
        val client = shadowOf(activity.web).webViewClient
        val errorView = activity.view(R.id.errorView)
        fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "Status", emptyMap(), null)
        val failure = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "failed"
        }
        // A subresource failure, a server error on a subresource and a 404 on the main document
        // all leave the error view hidden; the 500 on the main document shows it once the page
        // finishes.
        client.onReceivedError(activity.web, request("https://pos.example.test/logo.png", mainFrame = false), failure)
        client.onReceivedHttpError(activity.web, request("https://pos.example.test/api", mainFrame = false), status(502))
        client.onReceivedHttpError(activity.web, request(admin), status(404))
        assertEquals(View.GONE, errorView.visibility)
        client.onReceivedHttpError(activity.web, request(admin), status(500))
        client.onPageFinished(activity.web, admin)
        assertEquals(View.VISIBLE, errorView.visibility)

        activity.view(R.id.btnRetry).performClick()
        // An SSL error must be cancelled and never proceeded, since proceed throws here; the error
        // view then shows without waiting for onPageFinished.
        var cancelled = false
        client.onReceivedSslError(activity.web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = error("an SSL error must never be passed")
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, admin))
        assertTrue(cancelled)
        assertEquals(View.VISIBLE, errorView.visibility)
    }

    @Test
    fun menuOpensByThreeFingerTapOrLogoLongPress() {
        val activity = start().get()
        val menu = activity.view(R.id.menuOverlay)
        // A quick three-finger tap opens the menu overlay.
        threeFingerTap(activity.web)
        assertEquals(View.VISIBLE, menu.visibility)
        activity.web.loadUrl("https://pos.example.test/orders")
        // Home closes the menu and loads the admin start URL, even after navigating elsewhere.
        activity.view(R.id.menuHome).performClick()
        assertEquals(View.GONE, menu.visibility)
        assertEquals(admin, shadowOf(activity.web).lastLoadedUrl)

        // The touch down at 10,10, near the top-left corner, records the position that the
        // long-press listener then checks; a long press there opens the menu and returns true to
        // consume the press.
        activity.web.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, x = 10f, y = 10f))
        assertTrue(shadowOf(activity.web).onLongClickListener.onLongClick(activity.web))
        assertEquals(View.VISIBLE, menu.visibility)
        // Back with the menu open only closes it and does not finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, menu.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun menuGesturesBackAndHintFollowTheirRules() {
        val activity = start().get()
        val menu = activity.view(R.id.menuOverlay)
        threeFingerTap(activity.web, holdMillis = 600)
        // A long press at 1000,500 is away from the corner, so the listener returns false and
        // leaves the press to the WebView.
        activity.web.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, x = 1000f, y = 500f))
        assertFalse(shadowOf(activity.web).onLongClickListener.onLongClick(activity.web))
        assertEquals(View.GONE, menu.visibility)

        threeFingerTap(activity.web)
        // Clicking the overlay itself, outside its buttons, closes it.
        menu.performClick()
        assertEquals(View.GONE, menu.visibility)
        threeFingerTap(activity.web)
        // Refresh reloads the page once and closes the menu.
        activity.view(R.id.menuRefresh).performClick()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        assertEquals(View.GONE, menu.visibility)

        // Back moves back in WebView history when there is any; with no history it finishes the
        // activity.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // The menu hint is a delayed toast: none right after launch, shown after 3 seconds of main
        // looper time, and not shown on a later launch because Prefs records that it was shown.
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(app.getString(R.string.menu_hint), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageGetsUserAgentMarkersBridgeAndReadyEvent() {
        // ANDROID_ID is set before launch so getDeviceId can be checked against a known value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val controller = start()
        val activity = controller.get()
        val shadow = shadowOf(activity.web)
        // The app marker is appended to the end of the user agent.
        assertTrue(activity.web.settings.userAgentString.endsWith(" ElnomexPOS/1.0.2"))
        val bridge = shadow.getJavascriptInterface("elnomexNative") as ElnomexBridge
        assertEquals("{\"version\":\"1.0.2\"}", bridge.getVersion())
        assertEquals("a1b2c3", bridge.getDeviceId())

        val scripts = mutableListOf<String>()
        // This WebView subclass records every script passed to evaluateJavascript, in order, so
        // the test can check the whole sequence.
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts += script
            }
        }
        // onPageStarted injects the viewport script once; onPageFinished injects it again, then
        // sets the native-app flag, runs the bridge bootstrap and last fires elnomex-native-ready,
        // so page code waiting for that event finds the bridge installed.
        shadow.webViewClient.onPageStarted(page, admin, null)
        assertTrue(scripts.single().contains("meta.setAttribute('content', 'width='"))
        shadow.webViewClient.onPageFinished(page, admin)
        assertEquals(scripts[0], scripts[1])
        assertTrue(scripts[2].contains("window.__IS_NATIVE_APP__ = true;"))
        assertEquals(BridgeScript.BOOTSTRAP, scripts[3])
        assertEquals("window.dispatchEvent(new Event('elnomex-native-ready'));", scripts[4])

        // Destroying the activity removes the JavaScript interface from the WebView.
        controller.pause().stop().destroy()
        assertNull(shadow.getJavascriptInterface("elnomexNative"))
    }

    @Test
    fun fileInputGetsThePickOrTheCancelExactlyOnce() {
        val activity = start().get()
        val chrome = shadowOf(activity.web).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        assertTrue(chrome.onShowFileChooser(activity.web, { answers += it }, fileParams("image/*")))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        // A second result for the same chooser must not reach the page again, so the callback is
        // answered exactly once.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), answers.single()!!.toList())

        assertTrue(chrome.onShowFileChooser(activity.web, { answers += it }, fileParams()))
        val anyFile = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("*/*", anyFile.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // Cancelling answers null rather than leaving the callback unanswered.
        shadowOf(activity).receiveResult(anyFile, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        assertNull(answers[1])
    }

    @Test
    fun cameraCaptureReachesThePageAndNoChooserAppIsToldWithAToast() {
        val activity = start().get()
        val chrome = shadowOf(activity.web).webChromeClient
        // Registering a camera app makes the activity add a capture intent to the chooser's
        // initial intents.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.camera"; name = "Camera" }
            })
        val answers = mutableListOf<Array<Uri>?>()
        chrome.onShowFileChooser(activity.web, { answers += it }, fileParams("image/png"))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        // The capture goes to a file under captures, exposed through the app's FileProvider; with
        // RESULT_OK and no data intent, the page gets this output URI.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.elnomex.pos.fileprovider", output.authority)
        assertTrue(output.path!!.startsWith("/captures/"))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(output), answers.single()!!.toList())

        // With checkActivities on, a chooser that no app can handle fails to start;
        // onShowFileChooser then returns false and shows the no_file_app toast.
        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(activity.web, { answers += it }, fileParams()))
        assertEquals(app.getString(R.string.no_file_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraIsGrantedOnlyAfterTheRuntimePermissionAndOtherResourcesAreDenied() {
        val activity = start().get()
        // The launch dialog is answered first, so the camera dialog below is the next one on the
        // queue.
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        val chrome = shadowOf(activity.web).webChromeClient
        val video = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        // Nothing is granted while the runtime CAMERA dialog is open; after it is granted, only
        // video capture is passed to the page and protected media id is dropped.
        chrome.onPermissionRequest(video)
        assertNull(video.granted)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)

        // With CAMERA denied for the app the activity asks again; a denied answer denies the page
        // request and shows camera_permission_denied.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val refused = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(refused)
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(refused.denied)
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())

        // A resource other than video capture is denied at once, with no dialog.
        val other = PageRequest(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
    }

    @Test
    fun geolocationPromptPassesTheRuntimeAnswerToThePage() {
        val activity = start().get()
        // The launch dialog already includes fine location.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        val answers = mutableListOf<Pair<String?, Boolean>>()
        // The page's prompt is not answered from the denials given at launch; it waits for a new
        // runtime dialog.
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        shadowOf(activity.web).webChromeClient.onGeolocationPermissionsShowPrompt("https://pos.example.test", callback)
        assertTrue(answers.isEmpty())
        // One granted result out of two is enough for the callback to allow the page's origin.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf("https://pos.example.test" to true), answers)
    }

    @Test
    fun otherHostsOpenOutsideAndALostRendererRelaunches() {
        val activity = start().get()
        // Emptying the queue keeps the launch permission dialog from being read as the external
        // intent.
        shadowOf(app).clearNextStartedActivities()
        val client = shadowOf(activity.web).webViewClient
        // A link to another host is handed to another app with ACTION_VIEW and kept out of the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://help.example.org/faq")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://help.example.org/faq", outside.dataString)
        // Even when no app handles a mailto link, the method returns true, so the WebView never
        // loads it.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("mailto:orders@example.org")))
        // Links on the saved host return false and load in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://pos.example.test/orders")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Returning true after a renderer crash keeps the app process alive; the activity finishes
        // and starts a new MainActivity.
        assertTrue(client.onRenderProcessGone(activity.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
