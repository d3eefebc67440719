// Stand-in for the Sunmi printer SDK (no registry here serves it): the callback that a bind
// answers, as the app's SunmiPrinterManager implements it.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(printerService: SunmiPrinterService)

    abstract fun onDisconnected()
}
