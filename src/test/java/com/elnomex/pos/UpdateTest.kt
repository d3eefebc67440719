/*
 * Serves an update manifest and an APK from a local HttpServer and lets the update check that
 * MainActivity starts on launch run against it. Requests for /api/android-update get the JSON in
 * manifest, and every other path gets the APK bytes; a JVM-wide URL handler sends https requests
 * for the update host to that server. Each test sets manifest before launch, then polls the main
 * looper for the dialog, toast or intent that follows.
 */
package com.elnomex.pos

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.elnomex.pos.util.Prefs
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

/**
 * Job 7: the update check that MainActivity starts. The update server is served on 127.0.0.1
 * and its host is routed there inside this JVM, so the product's URL stays as it is.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "PK fake update package".toByteArray()
    /**
     * Port 0 picks a free port, which serveUpdates publishes in update.port for the URL handler.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Counts manifest fetches, so a test can wait until the check has actually run.
     */
    private val manifestRequests = AtomicInteger()
    /**
     * Volatile because the server's thread reads what the test thread wrote.
     */
    @Volatile private var manifest = ""

    @Before
    fun serveUpdates() {
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/api/android-update") {
                manifestRequests.incrementAndGet()
                manifest.toByteArray()
            } else apk
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("update.port", server.address.port.toString())
        // The factory can be set once in a JVM; it reads the port of the current test's server.
        if (System.getProperty("update.routed") == null) {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host != "update.kestrelpos.example") throw IOException("no network here: $u")
                        else URL("http", "127.0.0.1", System.getProperty("update.port").toInt(), u.file).openConnection()
                }
            }
            // Marks the factory as installed for later tests in the same JVM.
            System.setProperty("update.routed", "yes")
        }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The sha256 is upper-cased, and the success test shows that the app accepts upper-case hex.
     */
    private fun release(code: Int, url: String = "/static/downloads/android/pos-1.0.3.apk", sha: String = sha256(apk)) =
        JSONObject().put("versionCode", code).put("version", "1.0.3").put("url", url)
            .put("sha256", sha.uppercase()).put("notes", "打印更稳定").toString()

    /**
     * Lower-case hex with two digits per byte, 64 chars in all.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun launch(): MainActivity {
        Prefs.setServerUrl(app, "https://pos.example.test")
        // Clearing the queue leaves only intents started after launch for the assertions.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .also { shadowOf(app).clearNextStartedActivities() }
    }

    /**
     * Polls up to 1000 times 10 ms apart, idling the main looper each time, and returns the first
     * non-null value.
     */
    private fun <T> await(what: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        fail("timed out")
        error("unreachable")
    }

    /**
     * The file the app writes the download to.
     */
    private fun downloaded() = File(app.cacheDir, "updates/KestrelPOS-1.0.3.apk")

    @Test
    fun newerReleaseIsDownloadedCheckedAndInstalled() {
        // versionCode 4 prompts, and release(3) is refused in refusedManifestsPromptNothing.
        manifest = release(4)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = launch()
        val dialog = await { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("发现新版本 1.0.3", shadowOf(dialog).title)
        assertEquals("打印更稳定", shadowOf(dialog).message)

        // Accepting downloads the APK, checks its hash and, with install permission, starts
        // ACTION_VIEW on a FileProvider URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val install = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.elnomex.pos.fileprovider", install.data!!.authority)
        assertArrayEquals(apk, downloaded().readBytes())
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.REQUEST_INSTALL_PACKAGES in permissions)

        // Without install permission, the same button opens the unknown-sources settings page for
        // this package instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.elnomex.pos", settings.dataString)
    }

    @Test
    fun checksumMismatchDeletesTheDownloadAndInstallsNothing() {
        // 64 hex chars, so the length is right but the hash doesn't match: the download is deleted
        // and a toast shown.
        manifest = release(4, sha = "ab".repeat(32))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = launch()
        await { ShadowAlertDialog.getLatestAlertDialog() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "无法下载更新，请稍后重试。" } }
        assertFalse(downloaded().exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun refusedManifestsPromptNothing() {
        // Refused: an older versionCode, a different download path and a sha256 too short to be
        // one.
        for (refused in listOf(release(3), release(4, url = "/uploads/pos.apk"), release(4, sha = "abc123"))) {
            manifest = refused
            val before = manifestRequests.get()
            launch()
            // Waits until this launch has fetched the manifest, then allows 200 ms more before
            // asserting that no dialog appeared.
            await { manifestRequests.get().takeIf { it > before } }
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(refused, ShadowAlertDialog.getLatestAlertDialog())
        }
    }
}
