package br.com.valratix.datatag.labels.model

/** Comercial: price and barcode for sale. Produção: manufacturing and expiry for internal control. */
enum class LabelPurpose {
    COMMERCIAL,
    PRODUCTION
}
