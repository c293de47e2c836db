package br.com.valratix.datatag.printing.protocol

/**
 * Print intent: an optional title and zero or more text lines.
 */
data class PrintDocument(
    val title: String? = null,
    val lines: List<String> = emptyList()
)
