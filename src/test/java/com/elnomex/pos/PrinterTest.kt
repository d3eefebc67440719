/*
 * Calls the printer methods of the bridge registered on a launched MainActivity's WebView, the way
 * page JavaScript would, and checks both what reaches the printer and the script that settles each
 * call. Each bridge call takes a callback id and returns at once; the job runs later and then
 * evaluates window.elnomex._resolve with that id, a success flag, a result and an error message.
 * LAN printing is checked against a loopback ServerSocket, built-in printing against the byte
 * arrays that InnerPrinterManager's printer has received.
 */
package com.elnomex.pos

import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.elnomex.pos.bridge.ElnomexBridge
import com.elnomex.pos.util.Prefs
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/** Jobs 5 and 6: the printer calls of the bridge that MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    /**
     * Starts with ESC @, the ESC/POS reset, and is encoded as ISO-8859-1 so each char becomes one
     * byte and the bytes compare exactly.
     */
    private val receipt = "\u001B@Order 42\nTotal 9.90\n".toByteArray(Charsets.ISO_8859_1)
    private val web: WebView
    private val bridge: ElnomexBridge

    /**
     * The server URL is saved before the build, so MainActivity loads its page instead of
     * finishing for setup.
     */
    init {
        Prefs.setServerUrl(RuntimeEnvironment.getApplication(), "https://pos.example.test")
        web = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.webView)!!
        bridge = shadowOf(web).getJavascriptInterface("elnomexNative") as ElnomexBridge
    }

    /** The JavaScript that settles callback [id], once the bridge's job has posted it. */
    private fun settled(id: String): String {
        // Idles the main looper, where the result is posted, up to 1000 times 10 ms apart, about
        // 10 seconds in all, and returns the first evaluated script that settles id.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(web).lastEvaluatedJavascript?.takeIf { it.contains("_resolve('$id'") }?.let { return it }
            Thread.sleep(10)
        }
        // fail always throws; error only gives the function its String return type.
        fail("callback $id was never settled")
        error("unreachable")
    }

    /**
     * readBytes reads until the client closes, so this returns only once the bridge has closed its
     * socket after writing.
     */
    private fun ServerSocket.receive(): ByteArray = accept().use { it.getInputStream().readBytes() }

    @Test
    fun lanTestPageAndReceiptReachThePrinterSocket() {
        // Port 0 takes any free port, and a backlog of 1 is enough for the one connection per job.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            bridge.testLanPrinter("cb1", "127.0.0.1", printer.localPort)
            val page = printer.receive().toString(Charsets.ISO_8859_1)
            assertTrue(page.startsWith("\u001B@") && page.contains("LAN printer test"))
            assertEquals("window.elnomex._resolve('cb1', true, 'success', null)", settled("cb1"))

            bridge.printReceipt("cb2", "127.0.0.1", printer.localPort, Base64.encodeToString(receipt, Base64.DEFAULT))
            assertArrayEquals(receipt, printer.receive())
            assertEquals("window.elnomex._resolve('cb2', true, 'success', null)", settled("cb2"))
        }
    }

    @Test
    fun lanPrinterFailuresRejectThePromise() {
        // Closing the server at once leaves a port that refuses connections, which settles as
        // Printer Offline.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        bridge.printReceipt("cb3", "127.0.0.1", closedPort, Base64.encodeToString(receipt, Base64.DEFAULT))
        assertEquals("window.elnomex._resolve('cb3', false, null, 'Printer Offline')", settled("cb3"))
        // Invalid Base64 is reported before any connection is tried, even though the port is
        // closed.
        bridge.printReceipt("cb4", "127.0.0.1", closedPort, "not base64!")
        assertEquals("window.elnomex._resolve('cb4', false, null, 'Invalid Base64 Data')", settled("cb4"))
    }

    @Test
    fun sunmiTestPageAndReceiptReachTheBuiltInPrinter() {
        val printed = InnerPrinterManager.getInstance().printer.received
        bridge.testSunmiPrinter("s1")
        assertEquals("window.elnomex._resolve('s1', true, 'success', null)", settled("s1"))
        val page = printed.last().toString(Charsets.ISO_8859_1)
        assertTrue(page.startsWith("\u001B@") && page.contains("Sunmi printer test"))

        // The bridge accepts Base64 with or without line wrapping, DEFAULT above and NO_WRAP here.
        bridge.printSunmiReceipt("s2", Base64.encodeToString(receipt, Base64.NO_WRAP))
        assertEquals("window.elnomex._resolve('s2', true, 'success', null)", settled("s2"))
        assertArrayEquals(receipt, printed.last())

        // Invalid data settles with an error and sends no job, so the count stays the same.
        val jobs = printed.size
        bridge.printSunmiReceipt("s3", "not base64!")
        assertEquals("window.elnomex._resolve('s3', false, null, 'Invalid print data')", settled("s3"))
        assertEquals(jobs, printed.size)

        // A print after disconnect still settles with success.
        InnerPrinterManager.getInstance().disconnect()
        bridge.printSunmiReceipt("s4", Base64.encodeToString(receipt, Base64.NO_WRAP))
        assertEquals("window.elnomex._resolve('s4', true, 'success', null)", settled("s4"))
    }
}
