// Stand-in for the Sunmi printer SDK (no registry here serves it): an in-process printer that
// keeps each job's raw bytes in [received] instead of printing them on paper.
package com.sunmi.peripheral.printer

class SunmiPrinterService {
    val received: MutableList<ByteArray> = java.util.Collections.synchronizedList(mutableListOf())

    /** [callback] stands for the SDK's result callback; this printer reports nothing back. */
    fun sendRAWData(data: ByteArray, callback: Any?) {
        received.add(data.copyOf())
    }
}
