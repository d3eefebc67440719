/*
 * Prints on the built-in printer by binding its service once and reusing it. getService returns
 * the cached service, or binds and blocks the caller until the callback reports a connection or
 * the timeout passes. The callback may run on another thread and writes the shared service and
 * latch, which is why both are volatile. print turns an unavailable service or a send failure into
 * an error result.
 */
package com.elnomex.pos.printer

import android.content.Context
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sunmi内置打印机管理器
 *
 * 通过 sendRAWData 原始数据通道发送打印数据。
 */
class SunmiPrinterManager(private val context: Context) {

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5000L
    }

    @Volatile
    private var service: SunmiPrinterService? = null

    // Renewed on each disconnect, so that the next bind waits for its own connection.
    @Volatile
    private var connected = CountDownLatch(1)

    /**
     * onConnected stores the service before releasing the latch, so a waiter that wakes up sees
     * it.
     */
    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(printerService: SunmiPrinterService) {
            service = printerService
            connected.countDown()
        }

        override fun onDisconnected() {
            connected = CountDownLatch(1)
            service = null
        }
    }

    /**
     * 获取或绑定 Sunmi 打印服务。阻塞等待最多 [CONNECT_TIMEOUT_MS] 毫秒。
     */
    private fun getService(): SunmiPrinterService? {
        service?.let { return it }
        try {
            InnerPrinterManager.getInstance().bindService(context.applicationContext, callback)
        } catch (e: Exception) {
            return null
        }
        // On timeout await simply returns, so a bind that never connects leaves service null and
        // print reports SUNMI_OFFLINE.
        connected.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        return service
    }

    /**
     * 通过 sendRAWData 发送原始字节数组。
     */
    fun print(bytes: ByteArray): PrinterResult {
        val svc = getService()
        if (svc == null) {
            return PrinterResult.Error(
                code = "SUNMI_OFFLINE",
                message = "Sunmi built-in printer is unavailable"
            )
        }

        return try {
            svc.sendRAWData(bytes, null)
            PrinterResult.Success
        } catch (e: Exception) {
            PrinterResult.Error(
                code = "SUNMI_FAILED",
                message = "Failed to send data to Sunmi built-in printer"
            )
        }
    }

    /**
     * 发送测试页（ISO-8859-1 编码）。
     */
    fun test(): PrinterResult {
        // ESC @ initialises, ESC d 4 feeds four lines.
        return print("\u001B@Elnomex POS\nSunmi printer test\n\u001Bd\u0004".toByteArray(Charsets.ISO_8859_1))
    }
}
