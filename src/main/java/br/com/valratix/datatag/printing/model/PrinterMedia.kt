package br.com.valratix.datatag.printing.model

/** Tipo de mídia que a impressora produz. */
enum class PrinterMedia {
    /**
     * Media is independent of protocol; the profile does not check that they match.
     */
    RECEIPT,  // bobina térmica de cupom
    LABEL     // etiquetas adesivas
}
