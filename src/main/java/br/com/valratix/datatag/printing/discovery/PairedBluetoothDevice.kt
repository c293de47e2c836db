/*
 * Pairs a device name with its address, both stored as non-null strings.
 */
package br.com.valratix.datatag.printing.discovery

data class PairedBluetoothDevice(
    val name: String,
    val address: String,
)
