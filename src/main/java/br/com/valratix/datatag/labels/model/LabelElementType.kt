/*
 * Kinds of element a label can hold; LabelStorage stores them by name.
 */
package br.com.valratix.datatag.labels.model

enum class LabelElementType {
    TEXT,
    VARIABLE,
    BARCODE,
    QR_CODE,
    LINE,
    BOX
}
