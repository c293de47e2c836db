package br.com.valratix.datatag.ui.labels

/** How the editor gets the barcode: typed by the user, or generated and stepped. */
enum class BarcodeInputMode {
    TYPE,
    GENERATE
}
