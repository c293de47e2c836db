/*
 * A fixed catalogue of label formats with their sizes in millimetres, grouped as Comercial,
 * Produção and Cupom. The list order is the order they are offered in, and find looks a format up
 * by its id.
 */
package br.com.valratix.datatag.labels.presets

/** A ready-made label format, offered in "Formato" under its group. */
data class LabelPreset(
    val id: String,
    val name: String,
    val description: String,
    val group: String,
    val widthMm: Float,
    val heightMm: Float,
)

object LabelPresets {
    val all = listOf(
        LabelPreset("gondola-60x40", "Gôndola 60 × 40", "Etiqueta de preço para prateleira", "Comercial", 60f, 40f),
        LabelPreset("gondola-50x30", "Gôndola 50 × 30", "Etiqueta de preço compacta", "Comercial", 50f, 30f),
        LabelPreset("produto-40x25", "Produto 40 × 25", "Etiqueta pequena para embalagem", "Comercial", 40f, 25f),
        LabelPreset("producao-40x40", "Produção 40 × 40", "Quadrada para potes e bandejas", "Produção", 40f, 40f),
        LabelPreset("producao-60x60", "Produção 60 × 60", "Quadrada com mais espaço para textos", "Produção", 60f, 60f),
        LabelPreset("cupom-80x40", "Bobina 80 × 40", "Impressora de cupom de 80 mm", "Cupom", 80f, 40f),
    )

    /**
     * A null or unknown id gives null; if two entries ever shared an id, the first in the list
     * would win.
     */
    fun find(id: String?): LabelPreset? = all.firstOrNull { it.id == id }
}
