package br.com.valratix.datatag.printing.model

/**
 * Configuração de uma impressora salva: canal (transporte), linguagem (protocolo) e mídia.
 *
 * [modelPresetId] referencia opcionalmente um preset de modelo.
 */
data class PrinterProfile(
    val id: String,
    val name: String,                 // apelido amigável, ex: "Cozinha" / "Etiquetas Expedição"
    val transport: PrinterTransport,
    val protocol: PrinterProtocol,
    val media: PrinterMedia,

    val bluetoothAddress: String? = null,   // só Bluetooth

    val networkHost: String? = null,        // só Rede (IP/hostname)
    val networkPort: Int = 9100,            // porta RAW padrão
    val networkMac: String? = null,         // opcional

    val widthMm: Int? = null,               // largura da etiqueta/bobina em mm
    val heightMm: Int? = null,              // altura da etiqueta (LABEL)
    val dpi: Int = 203,                     // resolução em pontos por polegada
    val autoCut: Boolean = false,           // se o cupom deve ser cortado automaticamente
    val encoding: String = "CP860",         // code page usada para os textos

    val modelPresetId: String? = null,      // id do preset de modelo (opcional)
    val isDefault: Boolean = false
) {
    /** True se os dados mínimos para conexão estão preenchidos. */
    val isConfigured: Boolean get() = when (transport) {
        // Only the address decides Bluetooth readiness; a blank address counts as missing, and
        // network fields are ignored.
        PrinterTransport.BLUETOOTH -> !bluetoothAddress.isNullOrBlank()
        // Port must be a valid TCP port, so 0 or 70000 leaves the profile unconfigured even when a
        // host is set.
        PrinterTransport.NETWORK -> !networkHost.isNullOrBlank() && networkPort in 1..65535
    }
}
