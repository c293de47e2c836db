/*
 * Lists the three pairing stages a discovered Bluetooth device can report.
 */
package br.com.valratix.datatag.printing.discovery

enum class BluetoothBondState {
    NONE,
    BONDING,
    BONDED
}
