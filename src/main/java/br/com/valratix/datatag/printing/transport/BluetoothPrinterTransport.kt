/*
 * Sends raw print bytes to a printer over a classic Bluetooth RFCOMM socket, and offers a test
 * that only opens the connection. Both test and send run on the IO dispatcher and call validate
 * first, so the later !! on the adapter and the address rely on its checks having passed. Each
 * call opens its own socket and closes it before returning, so no connection is kept between
 * calls. A failure, including a thrown exception, comes back as a TransportResult with success
 * false.
 */
package br.com.valratix.datatag.printing.transport

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterTransport
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Canal Bluetooth clássico (SPP) para impressoras.
 */
class BluetoothPrinterTransport(context: Context) : PrinterTransportDriver {

    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * This is a getter, so the adapter is read again from the manager on every access instead of
     * being cached.
     */
    private val adapter: BluetoothAdapter? get() = bluetoothManager.adapter

    override suspend fun test(printer: PrinterProfile): TransportResult =
        withContext(Dispatchers.IO) {
            // A message from validate becomes a failed result, and the labeled return leaves the
            // withContext block early.
            validate(printer)?.let { return@withContext TransportResult(false, it) }
            val address = printer.bluetoothAddress!!.trim()
            try {
                // use closes the socket whether connect succeeds or throws.
                adapter!!.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                    adapter?.cancelDiscovery()
                    socket.connect()
                }
                TransportResult(true, "Conexão Bluetooth estabelecida.")
            } catch (exception: Exception) {
                // The exception's own message is preferred, and the fixed text is used only when
                // it is null.
                TransportResult(false, exception.message ?: "Não foi possível conectar à impressora Bluetooth.")
            }
        }

    override suspend fun send(printer: PrinterProfile, payload: ByteArray): TransportResult =
        withContext(Dispatchers.IO) {
            validate(printer)?.let { return@withContext TransportResult(false, it) }
            // Empty payloads are checked after validate, so configuration problems are reported
            // first.
            if (payload.isEmpty()) return@withContext TransportResult(false, "O conteúdo de impressão está vazio.")

            val address = printer.bluetoothAddress!!.trim()
            try {
                adapter!!.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                    adapter?.cancelDiscovery()
                    socket.connect()
                    // flush pushes any buffered bytes out before the stream and then the socket
                    // are closed.
                    socket.outputStream.use { outputStream ->
                        outputStream.write(payload)
                        outputStream.flush()
                    }
                }
                TransportResult(true, "Dados enviados por Bluetooth.")
            } catch (exception: Exception) {
                TransportResult(false, exception.message ?: "Falha ao enviar dados por Bluetooth.")
            }
        }

    /**
     * Returns the message of the first failed check or null; for example, a profile set to NETWORK
     * gets the transport message even when Bluetooth is off.
     */
    private fun validate(printer: PrinterProfile): String? {
        if (printer.transport != PrinterTransport.BLUETOOTH) return "A impressora não está configurada para Bluetooth."
        if (!hasConnectPermission()) return "Permissão Bluetooth não concedida."
        val currentAdapter = adapter ?: return "Bluetooth não disponível neste dispositivo."
        if (!currentAdapter.isEnabled) return "Bluetooth está desativado."
        val address = printer.bluetoothAddress
        if (address.isNullOrBlank()) return "Nenhuma impressora Bluetooth foi configurada."
        // checkBluetoothAddress accepts only the colon-separated form with uppercase hex digits.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return "Endereço Bluetooth inválido."
        return null
    }

    /**
     * BLUETOOTH_CONNECT exists only from API 31 (S); on older versions the permission is treated
     * as granted.
     */
    private fun hasConnectPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
