/*
 * Chooses a barcode symbology for a value and draws QR codes onto an Android Canvas with ZXing.
 * formatoBarras only classifies and normalizes the value, returning a format and payload for other
 * code to render. desenharQr encodes the QR and paints it directly.
 */
package br.com.valratix.datatag.printing.protocol

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.oned.EAN13Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object CodigosGraficos {
    /**
     * Returns null for blank input or for anything that fits neither rule below.
     */
    fun formatoBarras(valor: String): Pair<BarcodeFormat, String>? {
        val entrada = valor.trim()
        if (entrada.isEmpty()) return null

        // EAN-13 apenas quando o valor tem exatamente 13 dígitos, nada mais, e o dígito verificador confere
        val apenasNumeros = entrada.filter { it.isDigit() }
        // Comparing lengths rejects digits mixed with spaces or dashes. encode throws on a wrong
        // check digit, and runCatching turns that into a fall-through to Code 128.
        if (apenasNumeros.length == 13 && apenasNumeros.length == entrada.length && runCatching { EAN13Writer().encode(apenasNumeros) }.isSuccess) {
            return BarcodeFormat.EAN_13 to apenasNumeros
        }

        // Code 128 accepts only printable ASCII of at most 80 characters, so "Café" yields null.
        val soAscii = entrada.all { it.code in 32..126 }
        return if (soAscii && entrada.length <= 80) BarcodeFormat.CODE_128 to entrada else null
    }

    fun desenharQr(canvas: Canvas, conteudo: String, bounds: RectF) {
        val texto = conteudo.trim()
        if (texto.isEmpty()) return

        // Width and height 0 with no margin make ZXing return one matrix cell per QR module.
        // Encoder exceptions propagate to the caller.
        val matriz = QRCodeWriter().encode(
            texto,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
        )

        val modulos = matriz.width
        // Uses the largest centered square: a 300x200 box with 25 modules gives side 200, 8-pixel
        // modules and a left offset of 50.
        val lado = minOf(bounds.width(), bounds.height())
        val tamanhoModulo = lado / modulos
        val inicioX = bounds.left + (bounds.width() - lado) / 2f
        val inicioY = bounds.top + (bounds.height() - lado) / 2f
        val pincel = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }

        // O +0.5f sobrepõe módulos vizinhos para evitar frestas
        for (linha in 0 until modulos) {
            for (coluna in 0 until modulos) {
                // BitMatrix is indexed by x then y, hence column before row.
                if (matriz[coluna, linha]) {
                    canvas.drawRect(
                        inicioX + coluna * tamanhoModulo,
                        inicioY + linha * tamanhoModulo,
                        inicioX + (coluna + 1) * tamanhoModulo + 0.5f,
                        inicioY + (linha + 1) * tamanhoModulo + 0.5f,
                        pincel
                    )
                }
            }
        }
    }
}
