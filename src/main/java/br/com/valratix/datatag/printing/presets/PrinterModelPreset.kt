/*
 * Describes one selectable printer model: its id, brand, model list, label protocol, resolution,
 * homologation flag and uppercase name fragments used for automatic matching.
 */
package br.com.valratix.datatag.printing.presets

import br.com.valratix.datatag.printing.model.PrinterProtocol

data class PrinterModelPreset(
    val id: String,
    val brand: String,
    val models: String,
    val protocol: PrinterProtocol,
    val dpi: Int = 203,
    val homologated: Boolean = false,
    val identityHints: List<String> = emptyList()
) {
    val title: String
        get() = "$brand $models"
}
