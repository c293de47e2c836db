package br.com.valratix.datatag.labels.model

/**
 * One element on a label. Position and size are in millimetres from the label's top-left corner.
 */
data class LabelElement(
    val id: String,
    val type: LabelElementType,
    val xMm: Float,
    val yMm: Float,
    val widthMm: Float,
    val heightMm: Float,
    val content: String,
    val fontSizePt: Float = 8f,
    val bold: Boolean = false,
    val alignment: LabelTextAlignment = LabelTextAlignment.LEFT,
    val rotationDegrees: Int = 0,
)
