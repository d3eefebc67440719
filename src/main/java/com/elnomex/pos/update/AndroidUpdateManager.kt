/*
 * Checks a remote JSON update manifest in the background, asks the user with a dialog, downloads
 * the APK into the cache, checks its SHA-256 and opens the system installer. Control passes from
 * startCheck to fetchManifest on the worker thread, then to prompt on the UI thread, back to the
 * worker for download, and then to install on the UI thread. All UI steps run only when the
 * context is an Activity. Otherwise the flow stops without a message.
 */
package com.elnomex.pos.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

class AndroidUpdateManager(private val context: Context) {
    /**
     * One worker thread runs both the manifest fetch and the download, so they never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A release triggers the dialog only when its versionCode is above 3. A missing or rejected
     * manifest ends the check without any message.
     */
    fun startCheck() { executor.execute { val release = fetchManifest() ?: return@execute; if (release.versionCode > 3) (context as? Activity)?.runOnUiThread { prompt(release) } } }

    private fun fetchManifest(): Release? = try {
        val connection = (URL("$UPDATE_BASE_URL$MANIFEST_PATH").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("User-Agent", "KestrelPOS-Android/1.0.2")
        }
        connection.inputStream.bufferedReader().use { json ->
            val data = JSONObject(json.readText())
            // A missing field falls back to 0 or "", which the check below rejects.
            val code = data.optInt("versionCode", 0)
            val version = data.optString("version", "").trim()
            val urlPath = data.optString("url", "").trim()
            // The digest is lowercased so it can be compared directly with the lowercase hex that
            // sha256() produces.
            val sha256 = data.optString("sha256", "").trim().lowercase(Locale.ROOT)
            // Only accept APKs under the download path with a well-formed SHA-256 digest
            if (code < 1 || version.isBlank() || !urlPath.startsWith("/static/downloads/android/") || !sha256.matches(Regex("[0-9a-f]{64}"))) null
            else Release(code, version, URL(URL(UPDATE_BASE_URL), urlPath).toString(), sha256, data.optString("notes", "包含改进和修复。").trim())
        }
    } catch (e: Exception) { null }

    private fun prompt(release: Release) {
        AlertDialog.Builder(context)
            .setTitle("发现新版本 ${release.version}")
            .setMessage(release.notes.ifBlank { "包含改进和修复。" })
            .setNegativeButton("稍后", null)
            .setPositiveButton("下载并安装") { _, _ -> download(release) }
            .show()
    }

    private fun download(release: Release) {
        Toast.makeText(context, "正在下载更新…", Toast.LENGTH_SHORT).show()
        executor.execute {
            // A later download of the same version overwrites the same file.
            val target = File(context.cacheDir, "updates").apply { mkdirs() }.resolve("KestrelPOS-${release.version}.apk")
            val ok = try {
                val connection = URL(release.url).openConnection().apply { connectTimeout = 15_000; readTimeout = 180_000 }
                connection.inputStream.use { input -> target.outputStream().use { output -> input.copyTo(output) } }
                // On a mismatch, error() throws inside the try block. That makes ok false, and the
                // bad file has already been deleted.
                if (target.sha256() != release.sha256) { target.delete(); error("checksum") }
                true
            } catch (e: Exception) { false }
            if (ok) (context as? Activity)?.runOnUiThread { install(target) } else (context as? Activity)?.runOnUiThread { Toast.makeText(context, "无法下载更新，请稍后重试。", Toast.LENGTH_LONG).show() }
        }
    }

    private fun install(apk: File) {
        // On Android 8 and later without install permission, this opens the settings screen and
        // stops. The user has to start the update again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            Toast.makeText(context, "请允许此应用安装更新，然后重新打开 Kestrel POS。", Toast.LENGTH_LONG).show()
            return
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        // The read-grant flag lets the installer open the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) })
    }

    /**
     * Reads the file in 1 MiB chunks and renders the digest as 64 lowercase hex characters.
     */
    private fun File.sha256(): String = MessageDigest.getInstance("SHA-256").also { digest -> inputStream().use { input -> val buffer = ByteArray(1_048_576); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } } }.digest().joinToString("") { "%02x".format(it) }
    private data class Release(val versionCode: Int, val version: String, val url: String, val sha256: String, val notes: String)
    companion object { private const val UPDATE_BASE_URL = "https://update.kestrelpos.example"; private const val MANIFEST_PATH = "/api/android-update" }
}
