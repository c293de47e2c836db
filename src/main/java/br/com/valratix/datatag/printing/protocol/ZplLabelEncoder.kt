/*
 * Builds a ZPL label from the raster that TsplLabelEncoder.raster produces and sends it as a
 * single ^GFA graphic field in hexadecimal. The bits are sent as they are, with no inversion,
 * because a set bit prints black in ZPL. The printer's protocol is not checked here.
 */
package br.com.valratix.datatag.printing.protocol

import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.printing.model.PrinterProfile

class ZplLabelEncoder {

    fun encode(printer: PrinterProfile, document: LabelDocument): ByteArray {
        val raster = TsplLabelEncoder().raster(printer, document)
        // Each byte becomes two uppercase hex digits, so 0xA5 becomes "A5". Masking with 0xFF
        // keeps negative signed bytes in the range 0 to 255.
        val hex = buildString(raster.bits.size * 2) {
            raster.bits.forEach { byte ->
                val value = byte.toInt() and 0xFF
                append("0123456789ABCDEF"[value shr 4])
                append("0123456789ABCDEF"[value and 0x0F])
            }
        }
        val totalBytes = raster.bits.size
        val commands = buildString {
            append("^XA")
            // ^PW sets the print width and ^LL sets the label length, both in dots.
            append("^PW${raster.widthDots}")
            append("^LL${raster.heightDots}")
            append("^LH0,0")
            append("^FO0,0")
            // The byte count appears twice because the data is not compressed, followed by the
            // number of bytes per row.
            append("^GFA,$totalBytes,$totalBytes,${raster.widthBytes},")
            append(hex)
            append("^FS^PQ1^XZ\r\n")
        }
        return commands.toByteArray(Charsets.US_ASCII)
    }
}
