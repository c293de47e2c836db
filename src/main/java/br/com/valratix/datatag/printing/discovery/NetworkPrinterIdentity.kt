/*
 * Holds what identify learned about a network print server. Every field defaults to null, so a
 * partial result carrying only the server fields can still be built.
 */
package br.com.valratix.datatag.printing.discovery

import br.com.valratix.datatag.printing.model.PrinterProtocol

data class NetworkPrinterIdentity(
    val serverHardware: String? = null,
    val serverSoftware: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val commandLanguage: String? = null,
    val usbDevice: String? = null,
    val protocol: PrinterProtocol? = null,
    val mac: String? = null,
)
