/*
 * Wraps the default Bluetooth adapter to scan for devices, list bonded ones and start bonding, and
 * checks a runtime permission before each adapter call (the check always passes below Android 12).
 * startDiscovery checks permissions, adapter presence and enabled state, and ends any earlier
 * scan. It then registers one receiver that forwards adapter broadcasts to the caller's callbacks
 * and starts the scan; stopDiscovery cancels the scan and unregisters. The receiver and registered
 * fields are the shared state, and unregisterReceiver always clears them together. One private
 * mapper turns platform devices into BluetoothDiscoveryDevice values for both bonded lists and
 * broadcasts.
 */
package br.com.valratix.datatag.printing.discovery

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Centraliza a descoberta e o pareamento nativo do Bluetooth no aplicativo,
 * registrando o receiver de eventos apenas enquanto a busca estiver ativa.
 */
class BluetoothDiscoveryManager(
    context: Context,
) {

    private val appContext = context.applicationContext
    private var receiver: BroadcastReceiver? = null
    /**
     * Shows whether receiver is currently registered, so unregisterReceiver only calls unregister
     * when a registration exists.
     */
    private var registered = false

    /**
     * Looked up again on every access instead of cached; null means the device has no Bluetooth
     * hardware.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    fun hasScanPermission(): Boolean {
        // BLUETOOTH_SCAN only exists from API 31, so older versions report it as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.BLUETOOTH_SCAN,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED
    }

    val isAvailable: Boolean
        get() = bluetoothAdapter != null

    val isEnabled: Boolean
        get() {
            // From API 31, reading the adapter state needs BLUETOOTH_CONNECT; without it Bluetooth
            // is reported as off.
            if (!hasConnectPermission()) return false
            return bluetoothAdapter?.isEnabled == true
        }

    val isDiscovering: Boolean
        get() {
            if (!hasScanPermission()) return false
            return bluetoothAdapter?.isDiscovering == true
        }

    @SuppressLint("MissingPermission")
    fun pairedDevices(): List<BluetoothDiscoveryDevice> {
        if (!hasConnectPermission()) return emptyList()
        // Sorting is case-insensitive, so "printer" and "Label" come out as Label, printer;
        // unnamed devices sort under the placeholder name.
        return bluetoothAdapter
            ?.bondedDevices
            .orEmpty()
            .map { device -> device.toDiscoveryDevice() }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    @SuppressLint("MissingPermission")
    fun startDiscovery(
        onDeviceFound: (BluetoothDiscoveryDevice) -> Unit,
        onDiscoveryStarted: () -> Unit,
        onDiscoveryFinished: () -> Unit,
        onBondStateChanged: (BluetoothDiscoveryDevice) -> Unit,
    ): Result<Unit> {
        // The checks run in order: scan permission, connect permission, adapter, enabled. The
        // first that fails returns its message before any receiver is registered.
        if (!hasScanPermission()) {
            return Result.failure(IllegalStateException("Permissão para buscar dispositivos Bluetooth não concedida."))
        }
        if (!hasConnectPermission()) {
            return Result.failure(IllegalStateException("Permissão para conectar dispositivos Bluetooth não concedida."))
        }
        val adapter = bluetoothAdapter ?: return Result.failure(
            IllegalStateException("Bluetooth não disponível neste tablet."),
        )
        if (!adapter.isEnabled) {
            return Result.failure(IllegalStateException("Ative o Bluetooth do tablet."))
        }

        // Ends any earlier scan and its receiver, so only one receiver forwards callbacks at a
        // time.
        stopDiscovery()

        val localReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Registered without a handler, so these callbacks run on the main thread.
                when (intent?.action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onDiscoveryStarted()
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> onDiscoveryFinished()
                    BluetoothDevice.ACTION_FOUND -> {
                        // Broadcasts without a device extra are ignored.
                        intent.bluetoothDevice()?.let { device ->
                            onDeviceFound(device.toDiscoveryDevice())
                        }
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        intent.bluetoothDevice()?.let { device ->
                            onBondStateChanged(device.toDiscoveryDevice())
                        }
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // Registration happens before the scan starts so the DISCOVERY_STARTED broadcast is not
        // missed.
        appContext.registerReceiver(localReceiver, filter)
        receiver = localReceiver
        registered = true

        val started = adapter.startDiscovery()
        // On refusal the receiver is removed, so a failed start leaves no registration behind.
        if (!started) {
            unregisterReceiver()
            return Result.failure(IllegalStateException("Não foi possível iniciar a busca Bluetooth."))
        }
        return Result.success(Unit)
    }

    @SuppressLint("MissingPermission")
    fun stopDiscovery() {
        // Without scan permission the cancel step is skipped, but the receiver is still
        // unregistered.
        if (hasScanPermission()) {
            bluetoothAdapter?.let { adapter ->
                if (adapter.isDiscovering) {
                    adapter.cancelDiscovery()
                }
            }
        }
        unregisterReceiver()
    }

    @SuppressLint("MissingPermission")
    fun requestPairing(address: String): Result<Boolean> {
        if (!hasConnectPermission()) {
            return Result.failure(IllegalStateException("Permissão Bluetooth não concedida."))
        }
        val adapter = bluetoothAdapter ?: return Result.failure(
            IllegalStateException("Bluetooth não disponível neste tablet."),
        )
        // Result true means already bonded. False means bonding is in progress or createBond
        // refused to start. A malformed address makes getRemoteDevice throw, which becomes a
        // failure. Bond progress is only reported through onBondStateChanged while a discovery
        // receiver is registered.
        return try {
            val device = adapter.getRemoteDevice(address)
            when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> Result.success(true)
                BluetoothDevice.BOND_BONDING -> Result.success(false)
                else -> Result.success(device.createBond())
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    private fun unregisterReceiver() {
        // Errors from unregistering are swallowed, and both fields are reset either way.
        if (registered) {
            try {
                receiver?.let { appContext.unregisterReceiver(it) }
            } catch (_: Exception) {
            }
        }
        registered = false
        receiver = null
    }

    @SuppressLint("MissingPermission")
    private fun BluetoothDevice.toDiscoveryDevice(): BluetoothDiscoveryDevice {
        // Reading name or address can throw SecurityException without connect permission. The name
        // then falls back to the placeholder, and the address becomes empty.
        val nonBlankName = try {
            name?.takeIf { it.isNotBlank() }
        } catch (_: SecurityException) {
            null
        }
        val resolvedAddress = try {
            address
        } catch (_: SecurityException) {
            ""
        }
        // Any state other than bonded or bonding, including BOND_NONE, maps to NONE.
        val bondState = when (bondState) {
            BluetoothDevice.BOND_BONDED -> BluetoothBondState.BONDED
            BluetoothDevice.BOND_BONDING -> BluetoothBondState.BONDING
            else -> BluetoothBondState.NONE
        }
        return BluetoothDiscoveryDevice(
            name = nonBlankName ?: "Dispositivo Bluetooth",
            address = resolvedAddress,
            bondState = bondState,
            deviceClass = bluetoothClass?.deviceClass,
        )
    }

    /**
     * API 33 added the typed getParcelableExtra overload, and earlier versions use the deprecated
     * untyped one.
     */
    private fun Intent.bluetoothDevice(): BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }
}
