package br.com.valratix.datatag.printing.model

/**
 * Linguagem de controle do dispositivo.
 */
enum class PrinterProtocol {
    /**
     * The profile stores protocol apart from transport, so any language can pair with either
     * channel.
     */
    ESC_POS,      // cupom térmico de bobina
    TSPL,         // etiquetas
    ZPL,          // etiquetas
    PPLB          // etiquetas
}
