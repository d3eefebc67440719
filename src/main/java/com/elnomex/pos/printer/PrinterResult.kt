package com.elnomex.pos.printer

/**
 * Result of a printer operation.
 */
sealed class PrinterResult {
    object Success : PrinterResult()
    data class Error(val code: String, val message: String) : PrinterResult()
}
