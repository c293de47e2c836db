/*
 * Turns a plain-text print document into an ESC/POS byte stream for receipt printers. encode
 * resets the printer and prints an optional centered bold title. It then writes each line through
 * the sanitizer and the resolved charset, feeds paper and, if the profile asks, cuts.
 */
package br.com.valratix.datatag.printing.protocol

import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.Normalizer

class EscPosEncoder : PrinterProtocolEncoder {

    override fun encode(printer: PrinterProfile, document: PrintDocument): ByteArray {
        // Any other protocol fails with IllegalArgumentException.
        require(printer.protocol == PrinterProtocol.ESC_POS) {
            "A impressora não está configurada para ESC/POS."
        }

        val charset = resolveCharset(printer.encoding)
        val output = ByteArrayOutputStream()

        output.write(byteArrayOf(ESC, '@'.code.toByte()))
        document.title?.trim()?.takeIf { it.isNotEmpty() }?.let { title ->
            output.write(byteArrayOf(ESC, 'a'.code.toByte(), 0x01))
            output.write(byteArrayOf(ESC, 'E'.code.toByte(), 0x01))
            writeLine(output, title, charset)
            output.write(byteArrayOf(ESC, 'E'.code.toByte(), 0x00))
            output.write(byteArrayOf(ESC, 'a'.code.toByte(), 0x00))
        }
        document.lines.forEach { line -> writeLine(output, line, charset) }
        // Feeds three lines after the content; with autoCut, one more line is fed before a full
        // cut.
        output.write(byteArrayOf(ESC, 'd'.code.toByte(), 0x03))
        if (printer.autoCut) {
            output.write(byteArrayOf(ESC, 'd'.code.toByte(), 0x01))
            output.write(byteArrayOf(GS, 'V'.code.toByte(), 0x00))
        }

        return output.toByteArray()
    }

    private fun writeLine(output: ByteArrayOutputStream, text: String, charset: Charset) {
        output.write(sanitize(text).toByteArray(charset))
        output.write(0x0A)
    }

    /**
     * An unknown or unsupported charset name falls back to ISO-8859-1 instead of failing the job.
     */
    private fun resolveCharset(requested: String): Charset = try {
        Charset.forName(requested)
    } catch (_: Exception) {
        Charsets.ISO_8859_1
    }

    private fun sanitize(value: String): String {
        // NFC composes accented letters into single characters the charset can map. Control
        // characters other than tab, including embedded CR and LF, are dropped, so only writeLine
        // ends lines.
        return Normalizer.normalize(value, Normalizer.Form.NFC)
            .filter { it == '\t' || it >= ' ' }
    }

    private companion object {
        const val ESC = 0x1B.toByte()
        const val GS = 0x1D.toByte()
    }
}
