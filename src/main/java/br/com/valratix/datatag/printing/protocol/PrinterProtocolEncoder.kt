package br.com.valratix.datatag.printing.protocol

import br.com.valratix.datatag.printing.model.PrinterProfile
import java.io.IOException

/** Codificador puro: recebe intenção de impressão e devolve bytes enviáveis a uma impressora. */
interface PrinterProtocolEncoder {
    @Throws(IOException::class)
    fun encode(printer: PrinterProfile, document: PrintDocument): ByteArray
}
