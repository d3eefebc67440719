// Stand-in for the Sunmi printer SDK (no registry here serves it): it stands for the device's
// built-in printer service, so the app's Sunmi printing runs without a Sunmi terminal.
package com.sunmi.peripheral.printer

import android.content.Context

/** Binds to the in-process [printer] at once; the real SDK binds the device's printer service. */
class InnerPrinterManager private constructor() {
    val printer = SunmiPrinterService()

    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        callback.onConnected(printer)
        return true
    }

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instance
    }
}
