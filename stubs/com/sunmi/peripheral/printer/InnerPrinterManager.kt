// Stand-in for the Sunmi printer SDK (no registry here serves it): it stands for the device's
// built-in printer service, so the app's Sunmi printing runs without a Sunmi terminal.
package com.sunmi.peripheral.printer

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Binds to the in-process [printer]; as with the real SDK's service binding, the callback is
 * answered later on the main thread.
 */
class InnerPrinterManager private constructor() {
    val printer = SunmiPrinterService()

    private var bound: InnerPrinterCallback? = null

    /**
     * Ignores the context and always returns true, whereas the real SDK's bind can fail and return
     * false.
     */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        bound = callback
        Handler(Looper.getMainLooper()).post { callback.onConnected(printer) }
        return true
    }

    /** The printer service goes away, as when its process dies; the app must bind again. */
    fun disconnect() {
        bound?.onDisconnected()
    }

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instance
    }
}
