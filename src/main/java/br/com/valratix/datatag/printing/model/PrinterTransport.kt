package br.com.valratix.datatag.printing.model

/**
 * Canal físico de conexão.
 */
enum class PrinterTransport {
    /**
     * isConfigured branches on every value, so a new transport needs its own branch there.
     */
    BLUETOOTH,    // pareada no aparelho
    NETWORK       // TCP/IP na rede local
}
