/*
 * Holds the fixed catalog of printer presets. It finds a preset either by its stored id or by the
 * manufacturer and model that a network printer reports. Both lookups scan the list in declaration
 * order, so an earlier entry wins when several could match.
 */
package br.com.valratix.datatag.printing.presets

import br.com.valratix.datatag.printing.discovery.NetworkPrinterIdentity
import br.com.valratix.datatag.printing.model.PrinterProtocol

object PrinterPresets {
    /**
     * No entry in the list uses this id, so find returns null for it.
     */
    const val MANUAL_ID = "manual"

    /**
     * List order is the priority that find and match both use.
     */
    val all = listOf(
        PrinterModelPreset(
            id = "elgin-l42",
            brand = "Elgin",
            models = "",
            protocol = PrinterProtocol.PPLB,
            homologated = true,
            identityHints = listOf("ELGIN", "")
        ),
        PrinterModelPreset(
            id = "",
            brand = "",
            models = "",
            protocol = PrinterProtocol.TSPL,
            homologated = true,
            identityHints = listOf("", "")
        ),
        PrinterModelPreset(
            id = "argox",
            brand = "Argox",
            models = "",
            protocol = PrinterProtocol.PPLB,
            identityHints = listOf("ARGOX")
        ),
        PrinterModelPreset(
            id = "zebra",
            brand = "Zebra",
            models = "",
            protocol = PrinterProtocol.ZPL,
            identityHints = listOf("ZEBRA")
        ),
        PrinterModelPreset(
            id = "",
            brand = "",
            models = "",
            protocol = PrinterProtocol.TSPL,
            identityHints = listOf("")
        ),
        PrinterModelPreset(
            id = "xprinter",
            brand = "Xprinter",
            models = "",
            protocol = PrinterProtocol.TSPL,
            identityHints = listOf("XPRINTER", "")
        ),
        PrinterModelPreset(
            id = "bematech-lb1000",
            brand = "Bematech",
            models = "",
            protocol = PrinterProtocol.PPLB,
            identityHints = listOf("")
        ),
        PrinterModelPreset(
            id = "cupom-escpos",
            brand = "Cupom",
            models = "Elgin i9 / Bematech MP-4200 (ESC/POS)",
            protocol = PrinterProtocol.ESC_POS,
            identityHints = listOf("", "")
        )
    )

    /**
     * Returns the first preset whose id equals the given one. A null id never matches, because
     * every id is a non-null string.
     */
    fun find(id: String?): PrinterModelPreset? = all.firstOrNull { it.id == id }

    fun match(identity: NetworkPrinterIdentity?): PrinterModelPreset? {
        // Joins whichever of manufacturer and model are present with a space, then upper-cases the
        // result. For example, "Zebra" plus model "X1" gives "ZEBRA X1". That matches the zebra
        // preset's hint, unless a hint of an earlier preset is also contained.
        val searchable = listOfNotNull(identity?.manufacturer, identity?.model)
            .joinToString(" ")
            .uppercase()
        // A null identity, or one with no usable text, matches nothing instead of being compared
        // against hints.
        if (searchable.isBlank()) return null
        // First preset with any non-blank hint contained in "MANUFACTURER MODEL"
        return all.firstOrNull { preset ->
            preset.identityHints.any { it.isNotBlank() && searchable.contains(it.uppercase()) }
        }
    }
}
