/*
 * Sends raw print bytes to a network printer as a TCP client, and offers a test that only
 * connects. Both methods run on the IO dispatcher, check the profile with validate first, and open
 * a fresh Socket that use closes afterwards. A connection attempt gives up after
 * CONNECT_TIMEOUT_MS. Errors are returned as an unsuccessful TransportResult instead of being
 * thrown.
 */
package br.com.valratix.datatag.printing.transport

import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterTransport
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Driver TCP para impressoras de rede.
 *
 * Não transforma o app em um servidor Wi-Fi. O app apenas conecta como cliente.
 */
class NetworkPrinterTransport : PrinterTransportDriver {

    override suspend fun test(printer: PrinterProfile): TransportResult = withContext(Dispatchers.IO) {
        validate(printer)?.let { error -> return@withContext TransportResult(false, error) }
        val host = printer.networkHost!!.trim()
        val port = printer.networkPort
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            }
            TransportResult(true, "Conexão TCP estabelecida com $host:$port.")
        } catch (exception: Exception) {
            TransportResult(false, exception.message ?: "Não foi possível conectar à impressora.")
        }
    }

    override suspend fun send(printer: PrinterProfile, payload: ByteArray): TransportResult =
        withContext(Dispatchers.IO) {
            validate(printer)?.let { error -> return@withContext TransportResult(false, error) }
            if (payload.isEmpty()) return@withContext TransportResult(false, "O conteúdo de impressão está vazio.")

            val host = printer.networkHost!!.trim()
            val port = printer.networkPort
            try {
                Socket().use { socket ->
                    socket.soTimeout = SOCKET_TIMEOUT_MS
                    socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                    socket.getOutputStream().use { outputStream ->
                        outputStream.write(payload)
                        outputStream.flush()
                    }
                }
                TransportResult(true, "Dados enviados para $host:$port.")
            } catch (exception: Exception) {
                TransportResult(false, exception.message ?: "Falha ao enviar dados para a impressora.")
            }
        }

    private fun validate(printer: PrinterProfile): String? {
        if (printer.transport != PrinterTransport.NETWORK) {
            return "A impressora não está configurada para transporte de rede."
        }
        // A host made only of spaces is rejected here, since the callers trim it before use.
        if (printer.networkHost.isNullOrBlank()) return "O endereço de rede da impressora não foi informado."
        // Valid TCP ports are 1 to 65535, so 0 or 70000 fail here.
        if (printer.networkPort !in 1..65535) return "A porta de rede da impressora é inválida."
        return null
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val SOCKET_TIMEOUT_MS = 10_000
    }
}
