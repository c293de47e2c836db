/*
 * Paired devices or a reason message; permissionRequired flags missing Bluetooth access.
 */
package br.com.valratix.datatag.printing.discovery

data class BluetoothDevicesResult(
    val devices: List<PairedBluetoothDevice> = emptyList(),
    val message: String? = null,
    val permissionRequired: Boolean = false
)
