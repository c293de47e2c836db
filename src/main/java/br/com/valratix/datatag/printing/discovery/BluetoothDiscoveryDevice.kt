/*
 * Describes a device seen during discovery; bonded and bonding derive from bondState, and
 * deviceClass may be absent.
 */
package br.com.valratix.datatag.printing.discovery

data class BluetoothDiscoveryDevice(
    val name: String,
    val address: String,
    val bondState: BluetoothBondState,
    val deviceClass: Int? = null
) {
    val bonded: Boolean
        get() = bondState == BluetoothBondState.BONDED

    val bonding: Boolean
        get() = bondState == BluetoothBondState.BONDING
}
