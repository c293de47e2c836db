package br.com.valratix.datatag.labels.model

/**
 * A label design: its physical size in millimetres and the elements placed on it.
 */
data class LabelDocument(
    val id: String,
    val name: String,
    val widthMm: Float,
    val heightMm: Float,
    val elements: List<LabelElement> = emptyList(),
    val purpose: LabelPurpose = LabelPurpose.COMMERCIAL,
    val presetId: String? = null,
    val expiryDays: Int? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** Both sizes must be positive for the label to be drawn or printed. */
    val isValid: Boolean
        get() = widthMm > 0f && heightMm > 0f
}
