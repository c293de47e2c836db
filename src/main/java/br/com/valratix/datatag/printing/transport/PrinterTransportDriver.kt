/*
 * Shared contract for the transports: test checks that the printer can be reached, and send
 * delivers the bytes.
 */
package br.com.valratix.datatag.printing.transport

import br.com.valratix.datatag.printing.model.PrinterProfile

interface PrinterTransportDriver {
    suspend fun test(printer: PrinterProfile): TransportResult
    suspend fun send(printer: PrinterProfile, payload: ByteArray): TransportResult
}
