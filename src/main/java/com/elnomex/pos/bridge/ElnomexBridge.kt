/*
 * Exposes native methods to page JavaScript and settles the script's promises with printer
 * results. getVersion and getDeviceId answer synchronously. Each async method receives a
 * callbackId as its first argument and queues its work on one background thread. It turns the
 * resulting PrinterResult into a window.elnomex._resolve script and posts that script to the
 * WebView's thread for evaluation.
 */
package com.elnomex.pos.bridge

import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.elnomex.pos.printer.LanPrinterManager
import com.elnomex.pos.printer.PrinterResult
import com.elnomex.pos.printer.SunmiPrinterManager
import java.util.concurrent.Executors

/**
 * 原生桥：以 @JavascriptInterface 暴露方法，
 * 由 [BridgeScript.BOOTSTRAP] 包装为 `window.elnomex.*`。
 * 异步任务统一走单线程 [ioExecutor]，结果经 webView.post 回调到 JS，
 * 不阻塞 JS bridge 线程且串行化打印任务。
 */
class ElnomexBridge(
    private val webView: WebView,
    private val lanPrinter: LanPrinterManager = LanPrinterManager(),
    private val sunmiPrinter: SunmiPrinterManager = SunmiPrinterManager(
        webView.context.applicationContext
    )
) {
    /**
     * One worker thread runs jobs strictly in submission order, so a slow printer delays every job
     * queued behind it.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * The bootstrap script runs JSON.parse on this string, so it must stay valid JSON.
     */
    @JavascriptInterface
    fun getVersion(): String = "{\"version\":\"1.0.2\"}"

    /**
     * 机器级设备身份：返回 Android ANDROID_ID，读取失败时返回空字符串。
     */
    @JavascriptInterface
    fun getDeviceId(): String =
        try {
            // A null lookup and any thrown exception both yield an empty string, so JS always
            // receives a string.
            Settings.Secure.getString(
                webView.context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""
        } catch (e: Exception) {
            ""
        }

    /**
     * callbackId is the id the bootstrap prepends. The method returns at once, and the promise
     * settles later from the worker thread.
     */
    @JavascriptInterface
    fun testLanPrinter(callbackId: String, ip: String, port: Int) {
        ioExecutor.execute {
            resolve(callbackId, lanPrinter.test(ip, port))
        }
    }

    @JavascriptInterface
    fun printReceipt(callbackId: String, ip: String, port: Int, base64: String) {
        ioExecutor.execute {
            // A malformed payload makes Base64.decode throw IllegalArgumentException, which is
            // caught here.
            val bytes = try {
                Base64.decode(base64, Base64.DEFAULT)
            } catch (e: Exception) {
                // Base64 解码失败：回调错误，不崩溃
                webView.post {
                    // This rejection is built directly rather than through resolve, so JS gets the
                    // message 'Invalid Base64 Data'.
                    webView.evaluateJavascript(
                        "window.elnomex._resolve(${jsStr(callbackId)}, false, null, 'Invalid Base64 Data')",
                        null
                    )
                }
                // Returning skips printing, so the callback id is resolved exactly once.
                return@execute
            }
            resolve(callbackId, lanPrinter.print(ip, port, bytes))
        }
    }

    @JavascriptInterface
    fun testSunmiPrinter(callbackId: String) {
        ioExecutor.execute {
            resolve(callbackId, sunmiPrinter.test())
        }
    }

    @JavascriptInterface
    fun printSunmiReceipt(callbackId: String, base64: String) {
        ioExecutor.execute {
            val bytes = try {
                Base64.decode(base64, Base64.DEFAULT)
            } catch (e: Exception) {
                // Only the message "Invalid print data" reaches JS. The "INVALID_DATA" code is not
                // part of the script.
                resolve(
                    callbackId,
                    PrinterResult.Error(
                        "INVALID_DATA",
                        "Invalid print data"
                    )
                )
                return@execute
            }
            resolve(callbackId, sunmiPrinter.print(bytes))
        }
    }

    /** 调用 BridgeScript 注入的 `window.elnomex._resolve(id, ok, result, error)` */
    private fun resolve(callbackId: String, result: PrinterResult) {
        // Success always resolves with the string 'success'. Errors reject with result.message
        // only, which becomes the JS Error's text.
        val js = when (result) {
            is PrinterResult.Success ->
                "window.elnomex._resolve(${jsStr(callbackId)}, true, 'success', null)"
            is PrinterResult.Error ->
                "window.elnomex._resolve(${jsStr(callbackId)}, false, null, ${jsStr(result.message)})"
        }
        // evaluateJavascript must run on the WebView's thread, so the script is posted from the
        // worker thread.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    /**
     * Backslashes are escaped first so later escapes are not doubled. For example, a\b becomes
     * 'a\\b' and it's becomes 'it\'s'. Null becomes the JS literal null.
     */
    private fun jsStr(s: String?): String =
        if (s == null) "null"
        else "'${s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")}'"
}
