/*
 * Builds a PPLB job around a 1-bit raster from TsplLabelEncoder.raster. It sends N and the label
 * width (q) and height with a gap (Q), then a GW graphic at the origin with the raster bytes, then
 * P1. Commands go out as US-ASCII text, and only the graphic data is written as raw binary.
 */
package br.com.valratix.datatag.printing.protocol

import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.printing.model.PrinterProfile
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** Encoder binário PPLB via raster 1bpp compartilhado com o TSPL. */
class PplbLabelEncoder {
    fun encode(printer: PrinterProfile, document: LabelDocument): ByteArray {
        val raster = TsplLabelEncoder().raster(printer, document)
        // The gap is a fixed 2 mm in dots: at 203 dpi, 2*203/25.4 = 15.98, rounded to 16.
        val gapDots = (printer.dpi.coerceIn(100, 1200) * 2f / 25.4f).roundToInt()
        return ByteArrayOutputStream().apply {
            encodeCommand("\r\n")
            encodeCommand("N\r\n")
            encodeCommand("q${raster.widthDots}\r\n")
            encodeCommand("Q${raster.heightDots},$gapDots\r\n")
            encodeCommand("GW0,0,")
            encodeCommand("${raster.widthBytes},${raster.heightDots},")
            // Each raster byte is bitwise-inverted before sending, so 0x80 becomes 0x7F.
            write(raster.bits.map { (it.toInt().inv() and 0xFF).toByte() }.toByteArray())
            encodeCommand("\r\n")
            encodeCommand("P1\r\n")
        }.toByteArray()
    }

    private fun ByteArrayOutputStream.encodeCommand(text: String) {
        write(text.toByteArray(Charsets.US_ASCII))
    }
}
