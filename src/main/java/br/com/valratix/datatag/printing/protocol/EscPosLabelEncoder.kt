/*
 * Draws each label element onto a white ARGB bitmap sized from the document's millimetre
 * dimensions, then thresholds that bitmap into a packed 1-bit raster wrapped in ESC/POS commands.
 * Conversions use the printer's DPI, clamped to 100..1200. encode is the entry point: it checks
 * the protocol and the document, then renders elements in list order, so later ones paint over
 * earlier ones. It then converts and recycles the bitmap and frames the raster with reset,
 * alignment, feed and optional cut commands. Each element's rotation is confined to it by
 * save/restore on the shared canvas.
 */
package br.com.valratix.datatag.printing.protocol

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelElement
import br.com.valratix.datatag.labels.model.LabelElementType
import br.com.valratix.datatag.labels.model.LabelTextAlignment
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Renderiza a etiqueta em um bitmap e a codifica como raster monocromático ESC/POS.
 */
class EscPosLabelEncoder {
    /**
     * Throws IllegalArgumentException through require when the printer is not ESC/POS or the
     * document is invalid; both checks run before any bitmap is allocated.
     */
    fun encode(printer: PrinterProfile, document: LabelDocument): ByteArray {
        require(printer.protocol == PrinterProtocol.ESC_POS) {
            "A impressora não está configurada para ESC/POS."
        }
        require(document.isValid) { "A etiqueta não possui dimensões válidas." }

        // A DPI of 80 becomes 100. Example: a 50 mm wide label at 203 dpi is 50*203/25.4 = 399.6,
        // rounded to 400 dots; each side has an 8-dot floor.
        val dpi = printer.dpi.coerceIn(100, 1200)
        val raster = Bitmap.createBitmap(
            mmToDots(document.widthMm, dpi).coerceAtLeast(8),
            mmToDots(document.heightMm, dpi).coerceAtLeast(8),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(raster)
        canvas.drawColor(Color.WHITE)
        document.elements.forEach { element -> renderElement(canvas, element, dpi) }

        val imageBytes = bitmapToEscPosRaster(raster)
        // Only the packed bytes are needed after conversion, so the bitmap memory is released
        // here.
        raster.recycle()

        // Centraliza a etiqueta quando a mídia da impressora é mais larga que ela.
        val centered = printer.widthMm?.let { it > document.widthMm } == true
        // Centering applies only when the printer width is known and larger than the label; a null
        // width gives left alignment. ESC @ resets the printer, and ESC a sets justification for
        // the image and is then put back to left. ESC d feeds three lines, and GS V cuts only when
        // autoCut is set.
        return ByteArrayOutputStream().apply {
            write(byteArrayOf(ESC, '@'.code.toByte()))
            write(byteArrayOf(ESC, 'a'.code.toByte(), if (centered) 0x01 else 0x00))
            write(imageBytes)
            write(byteArrayOf(ESC, 'a'.code.toByte(), 0x00))
            write(byteArrayOf(ESC, 'd'.code.toByte(), 0x03))
            if (printer.autoCut) write(byteArrayOf(GS, 'V'.code.toByte(), 0x00))
        }.toByteArray()
    }

    private fun renderElement(canvas: Canvas, element: LabelElement, dpi: Int) {
        // Right and bottom edges add a size of at least one dot to the rounded origin, so a
        // zero-size element still covers one dot.
        val rect = RectF(
            mmToDots(element.xMm, dpi).toFloat(),
            mmToDots(element.yMm, dpi).toFloat(),
            (mmToDots(element.xMm, dpi) + mmToDots(element.widthMm, dpi).coerceAtLeast(1)).toFloat(),
            (mmToDots(element.yMm, dpi) + mmToDots(element.heightMm, dpi).coerceAtLeast(1)).toFloat()
        )
        canvas.save()
        // Rotation pivots on the element's centre; the surrounding save/restore keeps it from
        // carrying over to the next element.
        if (element.rotationDegrees != 0) canvas.rotate(element.rotationDegrees.toFloat(), rect.centerX(), rect.centerY())
        when (element.type) {
            LabelElementType.TEXT, LabelElementType.VARIABLE -> drawText(canvas, element, rect, dpi)
            LabelElementType.BARCODE -> drawBarcode(canvas, element, rect)
            LabelElementType.LINE -> drawLine(canvas, rect, dpi)
            LabelElementType.BOX -> drawBox(canvas, rect, dpi)
            LabelElementType.QR_CODE -> CodigosGraficos.desenharQr(canvas, semanticValue(element.content), rect)
        }
        canvas.restore()
    }

    private fun drawText(canvas: Canvas, element: LabelElement, rect: RectF, dpi: Int) {
        val text = semanticValue(element.content)
        // Content that is blank after prefix stripping draws nothing.
        if (text.isBlank()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = pointsToDots(element.fontSizePt, dpi)
            typeface = if (element.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textAlign = when (element.alignment) {
                LabelTextAlignment.LEFT -> Paint.Align.LEFT
                LabelTextAlignment.CENTER -> Paint.Align.CENTER
                LabelTextAlignment.RIGHT -> Paint.Align.RIGHT
            }
        }
        val minSize = pointsToDots(5f, dpi)
        // Shrinks the font one dot at a time until the text fits the width or reaches the 5 pt
        // floor. At 203 dpi, 10 pt starts at about 28.2 dots and the floor is about 14.1 dots;
        // text still too wide at the floor overflows the rect.
        while (paint.measureText(text) > rect.width() && paint.textSize > minSize) {
            paint.textSize -= 1f
        }
        val x = when (element.alignment) {
            LabelTextAlignment.LEFT -> rect.left
            LabelTextAlignment.CENTER -> rect.centerX()
            LabelTextAlignment.RIGHT -> rect.right
        }
        val metrics = paint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        // Centres the glyph box vertically; ascent is negative, so subtracting it lowers the
        // baseline. Example: top 0, height 40, ascent -20, descent 5 gives textHeight 25 and y =
        // 7.5 + 20 = 27.5.
        val y = rect.top + (rect.height() - textHeight) / 2f - metrics.ascent
        canvas.drawText(text, x, y, paint)
    }

    private fun drawBarcode(canvas: Canvas, element: LabelElement, rect: RectF) {
        // Nothing is drawn when formatoBarras returns null; otherwise first is the ZXing format
        // and second is the text encoded and printed under the bars.
        val spec = CodigosGraficos.formatoBarras(semanticValue(element.content)) ?: return
        // EAN-13 spans 95 modules, hence the 95-dot floor; other formats get 40.
        val width = rect.width().roundToInt().coerceAtLeast(if (spec.first == BarcodeFormat.EAN_13) 95 else 40)
        // A rect height of 100 gives labelHeight 24 and barHeight 76. A height of 20 gives
        // labelHeight 10 and barHeight 10, raised to 20, so the bars can run past the rect.
        val labelHeight = (rect.height() * 0.24f).coerceAtLeast(10f)
        val barHeight = (rect.height() - labelHeight).roundToInt().coerceAtLeast(20)
        val matrix = MultiFormatWriter().encode(spec.second, spec.first, width, barHeight)
        val paint = Paint().apply { color = Color.BLACK }
        for (x in 0 until matrix.width) {
            for (y in 0 until barHeight) {
                // Each set module becomes one dot, drawn at the pixel centre.
                if (matrix[x, y]) canvas.drawPoint(rect.left + x + 0.5f, rect.top + y + 0.5f, paint)
            }
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = (labelHeight * 0.78f).coerceAtLeast(8f)
            typeface = Typeface.MONOSPACE
        }
        canvas.drawText(spec.second, rect.centerX(), rect.bottom - labelHeight * 0.12f, textPaint)
    }

    private fun drawLine(canvas: Canvas, rect: RectF, dpi: Int) {
        canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), Paint().apply {
            color = Color.BLACK
            // 0.25 mm at 203 dpi rounds to 2 dots, with a 1-dot floor.
            strokeWidth = mmToDots(0.25f, dpi).coerceAtLeast(1).toFloat()
        })
    }

    private fun drawBox(canvas: Canvas, rect: RectF, dpi: Int) {
        canvas.drawRect(rect, Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = mmToDots(0.25f, dpi).coerceAtLeast(1).toFloat()
        })
    }

    private fun bitmapToEscPosRaster(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        // Rows are padded to whole bytes: 401 dots need 51 bytes, and the unused low bits of the
        // last byte stay 0 (white).
        val widthBytes = (width + 7) / 8
        val pixels = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                // Integer luma with 299/587/114 weights; values below 160 count as black and set
                // the bit, most significant first, so x = 0 maps to 0x80.
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (luminance < 160) pixels[y * widthBytes + x / 8] = (pixels[y * widthBytes + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        return ByteArrayOutputStream().apply {
            // GS v 0: normal mode, width in bytes and height in dots, little-endian
            write(byteArrayOf(GS, 'v'.code.toByte(), '0'.code.toByte(), 0x00, (widthBytes and 0xFF).toByte(), (widthBytes shr 8 and 0xFF).toByte(), (height and 0xFF).toByte(), (height shr 8 and 0xFF).toByte()))
            // Rows follow the header top to bottom, widthBytes each.
            write(pixels)
        }.toByteArray()
    }

    /**
     * Strips one known prefix: "price:12,90" becomes "12,90". "foo:bar" and ":x" stay unchanged,
     * and any space after the colon is kept.
     */
    private fun semanticValue(content: String): String {
        val known = setOf("header", "location", "product", "description", "price", "barcode", "manufacturing", "expiry")
        val separator = content.indexOf(':')
        return if (separator > 0 && content.substring(0, separator).trim() in known) content.substring(separator + 1) else content
    }

    private fun mmToDots(mm: Float, dpi: Int) = (mm * dpi / 25.4f).roundToInt()
    private fun pointsToDots(points: Float, dpi: Int) = points * dpi / 72f

    private companion object {
        const val ESC = 0x1B.toByte()
        const val GS = 0x1D.toByte()
    }
}
