package br.com.valratix.datatag.printing.discovery

/**
 * Impressora de rede candidata; o MAC e a identificação são opcionais.
 */
data class NetworkPrinterCandidate(
    val host: String,
    val port: Int,
    val mac: String? = null,
    val identity: NetworkPrinterIdentity? = null,
)
