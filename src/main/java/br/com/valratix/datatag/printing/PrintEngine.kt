/*
 * Sends a print job for a configured PrinterProfile by encoding it into a protocol payload and
 * passing that payload to the Bluetooth or network transport driver. print takes a generic
 * PrintDocument through the nullable encoderFor lookup, which returns an encoder only for ESC_POS.
 * printLabel takes a LabelDocument and has a label encoder for each of the four protocols. Each
 * entry point checks isConfigured first and reports every failure as a TransportResult with
 * success false instead of throwing. Encoding exceptions and empty payloads are caught before any
 * transport is used.
 */
package br.com.valratix.datatag.printing

import android.content.Context

import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import br.com.valratix.datatag.printing.model.PrinterTransport
import br.com.valratix.datatag.printing.protocol.EscPosEncoder
import br.com.valratix.datatag.printing.protocol.EscPosLabelEncoder
import br.com.valratix.datatag.printing.protocol.PplbLabelEncoder
import br.com.valratix.datatag.printing.protocol.PrintDocument
import br.com.valratix.datatag.printing.protocol.PrinterProtocolEncoder
import br.com.valratix.datatag.printing.protocol.TsplLabelEncoder
import br.com.valratix.datatag.printing.protocol.ZplLabelEncoder
import br.com.valratix.datatag.printing.transport.BluetoothPrinterTransport
import br.com.valratix.datatag.printing.transport.NetworkPrinterTransport
import br.com.valratix.datatag.printing.transport.PrinterTransportDriver
import br.com.valratix.datatag.printing.transport.TransportResult

/**
 * One instance of each transport and encoder is created here and reused for every call, so any
 * state those objects keep is shared by all jobs sent through this engine.
 */
class PrintEngine(
    context: Context,
) {
    /**
     * Only the Bluetooth transport is given the Context.
     */
    private val bluetoothTransport = BluetoothPrinterTransport(context)
    private val networkTransport = NetworkPrinterTransport()
    private val escPosEncoder = EscPosEncoder()
    private val escPosLabelEncoder = EscPosLabelEncoder()
    private val tsplLabelEncoder = TsplLabelEncoder()
    private val pplbLabelEncoder = PplbLabelEncoder()
    private val zplLabelEncoder = ZplLabelEncoder()

    /**
     * Probes the printer through its transport without encoding or sending a document.
     */
    suspend fun testConnection(printer: PrinterProfile): TransportResult {
        if (!printer.isConfigured) {
            return TransportResult(
                success = false,
                message = "A impressora não está configurada.",
            )
        }

        return transportFor(printer).test(printer)
    }

    suspend fun print(
        printer: PrinterProfile,
        document: PrintDocument,
    ): TransportResult {
        if (!printer.isConfigured) {
            return TransportResult(
                success = false,
                message = "A impressora não está configurada.",
            )
        }

        // A null encoder means the protocol has no generic-document encoder, and the elvis returns
        // at once with a per-protocol message; for example, a TSPL profile stops here with the
        // TSPL message.
        val encoder = encoderFor(printer)
            ?: return TransportResult(
                success = false,
                message = when (printer.protocol) {
                    PrinterProtocol.TSPL ->
                        "Protocolo TSPL ainda não implementado."

                    PrinterProtocol.ZPL ->
                        "Protocolo ZPL ainda não implementado."
                    PrinterProtocol.PPLB ->
                        "Protocolo PPLB disponível só para etiquetas."
                    PrinterProtocol.ESC_POS ->
                        "Encoder ESC/POS indisponível."
                },
            )

        // An exception thrown while encoding becomes a failed result carrying its message, or the
        // fixed fallback text when the message is null.
        val payload = try {
            encoder.encode(printer, document)
        } catch (error: Exception) {
            return TransportResult(
                success = false,
                message = error.message ?: "Falha ao preparar a impressão.",
            )
        }

        // An empty payload is rejected so that the transport is never asked to send nothing.
        if (payload.isEmpty()) {
            return TransportResult(
                success = false,
                message = "O protocolo não gerou conteúdo para impressão.",
            )
        }

        // The transport depends only on printer.transport, and its result is returned unchanged.
        return transportFor(printer).send(printer, payload)
    }

    /**
     * Unlike print, this accepts every protocol, so a TSPL profile that print rejects can still
     * print labels.
     */
    suspend fun printLabel(
        printer: PrinterProfile,
        document: LabelDocument,
    ): TransportResult {
        if (!printer.isConfigured) {
            return TransportResult(
                success = false,
                message = "A impressora não está configurada.",
            )
        }

        val payload = try {
            // Used as an expression with no else branch, so a new PrinterProtocol value stops this
            // from compiling until a branch is added.
            when (printer.protocol) {
                PrinterProtocol.TSPL ->
                    tsplLabelEncoder.encode(printer, document)
                PrinterProtocol.PPLB ->
                    pplbLabelEncoder.encode(printer, document)
                PrinterProtocol.ZPL ->
                    zplLabelEncoder.encode(printer, document)
                PrinterProtocol.ESC_POS ->
                    escPosLabelEncoder.encode(printer, document)
            }
        } catch (error: Exception) {
            return TransportResult(
                success = false,
                message = error.message ?: "Falha ao renderizar a etiqueta.",
            )
        }

        if (payload.isEmpty()) {
            return TransportResult(
                success = false,
                message = "A etiqueta não gerou conteúdo para impressão.",
            )
        }

        return transportFor(printer).send(printer, payload)
    }

    /**
     * Chooses between the two shared driver instances by transport type alone, whatever the
     * protocol.
     */
    private fun transportFor(printer: PrinterProfile): PrinterTransportDriver = when (printer.transport) {
        PrinterTransport.BLUETOOTH -> bluetoothTransport
        PrinterTransport.NETWORK -> networkTransport
    }

    /**
     * Only ESC_POS maps to an encoder, and print turns each null here into its failure message.
     */
    private fun encoderFor(printer: PrinterProfile): PrinterProtocolEncoder? = when (printer.protocol) {
        PrinterProtocol.ESC_POS -> escPosEncoder
        PrinterProtocol.TSPL -> null
        PrinterProtocol.PPLB -> null
        PrinterProtocol.ZPL -> null
    }
}
