/*
 * Sends raw bytes to a network printer over a plain TCP socket and reports the outcome as a
 * PrinterResult instead of throwing. Both test and print go through send, which opens a new socket
 * on each call, writes all the bytes, flushes and closes it. No connection or state is kept
 * between calls.
 */
package com.elnomex.pos.printer

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * 局域网打印机管理器
 *
 * 使用原始套接字(TCP/IP)协议通过局域网打印，不依赖任何品牌SDK。
 */
class LanPrinterManager {

    companion object {
        private const val DEFAULT_PORT = 9100
        /**
         * The connect timeout bounds only the connection attempt, and SO_TIMEOUT_MS applies to
         * blocking reads on the connected socket.
         */
        private const val CONNECT_TIMEOUT_MS = 3000
        private const val SO_TIMEOUT_MS = 5000
    }

    /**
     * 发送测试页到指定 IP 与端口的打印机。
     */
    fun test(ip: String, port: Int = DEFAULT_PORT): PrinterResult {
        return send(ip, port, buildTestPage())
    }

    /**
     * 将 [bytes] 字节数组发送到指定 IP 与端口的打印机。
     */
    fun print(ip: String, port: Int = DEFAULT_PORT, bytes: ByteArray): PrinterResult {
        return send(ip, port, bytes)
    }

    private fun send(ip: String, port: Int, bytes: ByteArray): PrinterResult {
        // The catch clauses run from most to least specific. SocketTimeoutException and
        // ConnectException both extend IOException, so they must come first to get their own
        // codes, and no exception escapes send.
        return try {
            // use closes the socket even when connect or write throws.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = SO_TIMEOUT_MS
                socket.getOutputStream().use { out ->
                    out.write(bytes)
                    out.flush()
                }
            }
            PrinterResult.Success
        } catch (e: SocketTimeoutException) {
            PrinterResult.Error(code = "TIMEOUT", message = "Connection Timeout")
        } catch (e: ConnectException) {
            PrinterResult.Error(code = "OFFLINE", message = "Printer Offline")
        } catch (e: IOException) {
            PrinterResult.Error(code = "FAILED", message = "Connection Failed")
        } catch (e: Exception) {
            PrinterResult.Error(code = "FAILED", message = "Connection Failed")
        }
    }

    /**
     * 构建测试页字节（ISO-8859-1 编码）。
     */
    private fun buildTestPage(): ByteArray {
        // ESC @ initialises, ESC d 4 feeds four lines, GS V 1 cuts.
        return "\u001B@Elnomex POS\nLAN printer test\n\u001Bd\u0004\u001DV\u0001".toByteArray(Charsets.ISO_8859_1)
    }
}
