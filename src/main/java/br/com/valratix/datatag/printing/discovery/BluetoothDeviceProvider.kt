/*
 * Lists the Bluetooth devices already paired with this device, returning either a sorted list or a
 * message explaining why none is available. pairedDevices checks the connect permission, then
 * whether an adapter exists, then whether it is enabled, and stops at the first check that fails.
 */
package br.com.valratix.datatag.printing.discovery

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class BluetoothDeviceProvider(context: Context) {
    private val appContext = context.applicationContext
    private val bluetoothManager =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * A SecurityException does not escape this method: a permission denied even after the check
     * passed returns with permissionRequired set.
     */
    fun pairedDevices(): BluetoothDevicesResult {
        if (!hasConnectPermission()) {
            return BluetoothDevicesResult(
                message = "Permissão Bluetooth necessária.",
                permissionRequired = true
            )
        }

        val adapter = bluetoothManager.adapter ?: return BluetoothDevicesResult(
            message = "Bluetooth não disponível neste dispositivo."
        )

        if (!adapter.isEnabled) {
            return BluetoothDevicesResult(message = "Bluetooth está desativado.")
        }

        return try {
            val devices = adapter.bondedDevices
                .mapNotNull { device ->
                    val address = try {
                        device.address
                    } catch (error: SecurityException) {
                        null
                    }
                    if (address.isNullOrBlank()) {
                        null
                    } else {
                        // A missing or blank name falls back to a generic label instead of
                        // dropping the device.
                        val name = try {
                            device.name
                        } catch (error: SecurityException) {
                            null
                        }
                        PairedBluetoothDevice(
                            name = name.takeUnless { it.isNullOrBlank() } ?: "Dispositivo Bluetooth",
                            address = address
                        )
                    }
                }
                .distinctBy { it.address }
                .sortedWith(compareBy({ it.name.lowercase() }, { it.address }))

            BluetoothDevicesResult(
                devices = devices,
                message = if (devices.isEmpty()) "Nenhum dispositivo Bluetooth pareado." else null
            )
        } catch (error: SecurityException) {
            BluetoothDevicesResult(
                message = "Permissão Bluetooth necessária.",
                permissionRequired = true
            )
        }
    }

    private fun hasConnectPermission(): Boolean {
        // Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }
}
