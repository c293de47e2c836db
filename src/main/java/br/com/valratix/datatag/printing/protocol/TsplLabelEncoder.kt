/*
 * Turns a LabelDocument into printer bytes by drawing every element onto an Android bitmap at the
 * printer's resolution and then thresholding that bitmap into a raster with one bit per dot.
 * encode wraps that raster in TSPL commands, and raster is public so another encoder can reuse it.
 * renderElement sends each element by type to a drawing helper, after rotating the canvas about
 * the element's centre. Element content first passes through semanticValue so that a recognised
 * "name:" prefix is not printed.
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

import kotlin.experimental.inv
import kotlin.math.roundToInt

class TsplLabelEncoder {

    /**
     * Throws IllegalArgumentException unless the printer uses TSPL and the document is valid. The
     * commands must come in this order: SIZE, GAP, DIRECTION and CLS, then the BITMAP header with
     * its raw data, and finally PRINT.
     */
    fun encode(printer: PrinterProfile, document: LabelDocument): ByteArray {
        require(printer.protocol == PrinterProtocol.TSPL) {
            "A impressora não está configurada para TSPL."
        }
        require(document.isValid) { "A etiqueta não possui dimensões válidas." }

        val raster = raster(printer, document)
        val out = ByteArrayOutputStream()
        out.writeCommand("SIZE ${document.widthMm} mm,${document.heightMm} mm\r\n")
        out.writeCommand("GAP 2 mm,0 mm\r\n")
        out.writeCommand("DIRECTION 1\r\n")
        out.writeCommand("CLS\r\n")
        // The BITMAP arguments are x, y, row width in bytes, height in dots and mode 0. The binary
        // data must follow the comma directly and must be exactly widthBytes * heightDots bytes
        // long.
        out.writeCommand("BITMAP 0,0,${raster.widthBytes},${raster.heightDots},0,")
        // TSPL bitmaps treat a cleared bit as a printed dot, so the raster is inverted
        out.write(ByteArray(raster.bits.size) { raster.bits[it].inv() })
        // This CRLF ends the BITMAP command, so it can only be written after the binary data.
        out.writeCommand("\r\n")
        out.writeCommand("PRINT 1,1\r\n")
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.writeCommand(command: String) {
        write(command.toByteArray(Charsets.US_ASCII))
    }

    fun raster(printer: PrinterProfile, document: LabelDocument): LabelRaster {
        require(document.isValid) { "A etiqueta não possui dimensões válidas." }
        // A dpi of 0 or less is treated as 100. For example, a 50 mm width at 203 dpi gives 50 *
        // 203 / 25.4 = 399.6, which rounds to 400 dots.
        val dpi = printer.dpi.coerceIn(100, 1200)
        val width = mmToDots(document.widthMm, dpi).coerceAtLeast(8)
        val height = mmToDots(document.heightMm, dpi).coerceAtLeast(8)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The white background makes every area no element covers threshold to a cleared bit.
        canvas.drawColor(Color.WHITE)
        // Elements are drawn in list order, so a later element paints over an earlier one.
        document.elements.forEach { element -> renderElement(canvas, element, dpi) }

        // One bit per dot, MSB first; dark pixels (by luminance) become set bits
        val widthBytes = (width + 7) / 8
        // When the width is not a multiple of 8, the padding bits at the end of each row stay
        // zero. For example, a width of 401 gives 51 bytes per row, and the last byte holds only
        // one real dot.
        val bits = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val luma = Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114
                // A grey pixel of 128,128,128 gives 128000 / 1000 = 128 and stays cleared, while
                // 127,127,127 gives 127 and is set.
                if (luma / 1000 < 128) {
                    val index = y * widthBytes + x / 8
                    // For x = 10 the dot goes into byte y * widthBytes + 1 with the mask 128 shr 2
                    // = 0x20.
                    bits[index] = (bits[index].toInt() or (128 shr (x % 8))).toByte()
                }
            }
        }
        // After this call the bitmap must not be used again; only the packed bits are returned.
        bitmap.recycle()
        return LabelRaster(
            widthDots = width,
            heightDots = height,
            widthBytes = widthBytes,
            bits = bits
        )
    }

    /**
     * Each edge is converted to dots separately, and the width and height are at least 1 dot. The
     * save and restore calls keep one element's rotation from affecting the elements drawn after
     * it.
     */
    private fun renderElement(canvas: Canvas, element: LabelElement, dpi: Int) {
        val left = mmToDots(element.xMm, dpi).toFloat()
        val top = mmToDots(element.yMm, dpi).toFloat()
        val right = left + mmToDots(element.widthMm, dpi).coerceAtLeast(1)
        val bottom = top + mmToDots(element.heightMm, dpi).coerceAtLeast(1)
        val rect = RectF(left, top, right, bottom)
        canvas.save()
        if (element.rotationDegrees != 0) {
            canvas.rotate(element.rotationDegrees.toFloat(), rect.centerX(), rect.centerY())
        }
        when (element.type) {
            LabelElementType.TEXT, LabelElementType.VARIABLE -> drawText(canvas, element, rect, dpi)
            LabelElementType.BARCODE -> drawBarcode(canvas, element, rect)
            LabelElementType.QR_CODE -> CodigosGraficos.desenharQr(
                canvas,
                element.content.semanticValue(),
                rect
            )
            LabelElementType.LINE -> drawLine(canvas, rect, dpi)
            LabelElementType.BOX -> drawBox(canvas, rect, dpi)
        }
        canvas.restore()
    }

    /**
     * Blank content draws nothing. At 203 dpi a 10 pt font becomes 10 * 203 / 72 ≈ 28.2 dots.
     */
    private fun drawText(canvas: Canvas, element: LabelElement, rect: RectF, dpi: Int) {
        val text = element.content.semanticValue()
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
        // Shrink the text until it fits, but not below 5 pt
        val minimumSize = pointsToDots(5f, dpi)
        // Each pass shrinks the text by one dot. At the 5 pt floor (about 14.1 dots at 203 dpi)
        // the loop stops, even if the text still overflows the rect.
        while (paint.measureText(text) > rect.width() && paint.textSize > minimumSize) {
            paint.textSize -= 1f
        }
        // The x anchor matches the paint's textAlign, so centred text is measured from the middle
        // of the rect.
        val x = when (element.alignment) {
            LabelTextAlignment.LEFT -> rect.left
            LabelTextAlignment.CENTER -> rect.centerX()
            LabelTextAlignment.RIGHT -> rect.right
        }
        val metrics = paint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        // The baseline is placed so that the ascent-to-descent box is centred vertically in the
        // rect. Ascent is negative, so subtracting it moves the baseline down.
        val y = rect.top + (rect.height() - textHeight) / 2f - metrics.ascent
        canvas.drawText(text, x, y, paint)
    }

    private fun drawBarcode(canvas: Canvas, element: LabelElement, rect: RectF) {
        // Nothing is drawn when CodigosGraficos finds no barcode format for the content.
        val (format, value) = CodigosGraficos.formatoBarras(element.content.semanticValue()) ?: return
        val minimumWidth = if (format == BarcodeFormat.EAN_13) 95 else 40
        val targetWidth = rect.width().roundToInt().coerceAtLeast(minimumWidth)
        // The bottom 24% of the rect, at least 10 dots, is kept for the printed value, and the
        // bars get the rest, at least 20 dots. For a rect 100 dots tall, the text band is 24 dots
        // and the bars are 76.
        val textHeight = (rect.height() * 0.24f).coerceAtLeast(10f)
        val targetHeight = (rect.height() - textHeight).roundToInt().coerceAtLeast(20)
        val matrix = MultiFormatWriter().encode(
            value,
            format,
            targetWidth,
            targetHeight
        )

        val bitsPaint = Paint().apply {
            color = Color.BLACK
        }
        // Bars start at the rect's top-left. When the symbol or the minimum width exceeds the rect,
        // they extend past its right edge. Each point sits at its dot's centre, so the default
        // anti-aliased paint fills that one dot instead of greying four.
        for (y in 0 until targetHeight) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) {
                    canvas.drawPoint(rect.left + x + 0.5f, rect.top + y + 0.5f, bitsPaint)
                }
            }
        }

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            // A 24-dot text band gives 24 * 0.78 = 18.72 dots.
            textSize = (textHeight * 0.78f).coerceAtLeast(8f)
            typeface = Typeface.MONOSPACE
        }
        // The baseline sits 12% of the text band above the rect's bottom, for example 100 - 2.88 =
        // 97.12 when the rect spans 0 to 100.
        canvas.drawText(
            value,
            rect.centerX(),
            rect.bottom - textHeight * 0.12f,
            textPaint
        )
    }

    /**
     * This draws a horizontal line through the rect's vertical centre, so the rect's height only
     * sets where the line goes. At 203 dpi, 0.25 mm gives 1.998, which rounds to 2 dots.
     */
    private fun drawLine(canvas: Canvas, rect: RectF, dpi: Int) {
        val paint = Paint().apply {
            color = Color.BLACK
            strokeWidth = mmToDots(0.25f, dpi).coerceAtLeast(1).toFloat()
        }
        canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), paint)
    }

    private fun drawBox(canvas: Canvas, rect: RectF, dpi: Int) {
        val paint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = mmToDots(0.25f, dpi).coerceAtLeast(1).toFloat()
        }
        // The stroke is centred on the rect's edges, so half of its width falls outside the rect.
        canvas.drawRect(rect, paint)
    }

    /**
     * The result is rounded to the nearest dot, so sizes below half a dot become 0. The callers
     * then raise those sizes to a minimum.
     */
    private fun mmToDots(mm: Float, dpi: Int): Int =
        (mm * dpi / 25.4f).roundToInt()

    /**
     * This uses 72 points per inch and returns an unrounded Float for use as a paint text size.
     */
    private fun pointsToDots(points: Float, dpi: Int): Float =
        points * dpi / 72f

    private fun bitmapToEscPosRaster(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val widthBytes = (width + 7) / 8
        val bits = ByteArray(widthBytes * height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val luminance = Color.red(pixel) * 299 +
                    Color.green(pixel) * 587 +
                    Color.blue(pixel) * 114
                if (luminance / 1000 < 160) {
                    val index = y * widthBytes + (x / 8)
                    bits[index] = (bits[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }

        val out = ByteArrayOutputStream()
        // ESC/POS "GS v 0" raster header: mode, width in bytes and height in dots (little-endian)
        out.write(
            byteArrayOf(
                0x1D,
                0x76,
                0x30,
                0x00,
                (widthBytes and 0xFF).toByte(),
                ((widthBytes shr 8) and 0xFF).toByte(),
                (height and 0xFF).toByte(),
                ((height shr 8) and 0xFF).toByte()
            )
        )
        out.write(bits)
        return out.toByteArray()
    }

    // Strips a known field prefix such as "price:" from the element content
    private fun String.semanticValue(): String {
        // When the content has no colon, the prefix is empty, so it matches none of the names and
        // the whole string is returned.
        val prefix = substringBefore(':', "").trim()
        return if (prefix in setOf(
                "header",
                "location",
                "product",
                "description",
                "price",
                "barcode",
                "manufacturing",
                "expiry"
            )
        ) {
            // Only the text after the first colon is kept, including any leading space. For
            // example, "price: 9,90" gives " 9,90".
            substringAfter(':')
        } else {
            this
        }
    }
}
