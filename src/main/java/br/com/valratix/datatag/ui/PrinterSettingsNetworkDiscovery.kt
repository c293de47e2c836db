/*
 * Runs one network printer search for the settings screen and writes the outcome into its state. A
 * typed host is probed first, and if that yields an identity it becomes the only candidate and its
 * protocol, model data and MAC are copied into the form. With no host or no identity it scans the
 * port through networkDiscovery instead. It finishes by publishing the list and a count message,
 * then clears the in-progress flag.
 */
package br.com.valratix.datatag.ui

import androidx.compose.runtime.MutableState
import br.com.valratix.datatag.printing.discovery.NetworkPrinterCandidate
import br.com.valratix.datatag.printing.discovery.NetworkPrinterDiscovery
import br.com.valratix.datatag.printing.discovery.NetworkPrinterIdentifier
import br.com.valratix.datatag.printing.model.PrinterProtocol

internal suspend fun discoverNetworkPrinters(
    port: Int,
    networkDiscovery: NetworkPrinterDiscovery,
    host: MutableState<String>,
    mac: MutableState<String>,
    protocol: MutableState<PrinterProtocol>,
    modelPresetId: MutableState<String>,
    dpi: MutableState<Int>,
    discoveredNetworkPrinters: MutableState<List<NetworkPrinterCandidate>>,
    discoveryMessage: MutableState<String>,
    discoveringNetwork: MutableState<Boolean>
) {
    val knownHost = host.value.trim()
    val identified = knownHost.takeIf { it.isNotEmpty() }
        ?.let { NetworkPrinterIdentifier().identify(it, port) }
    // The MAC prefers the normalized one from the identity, then the typed MAC, and is null when
    // both are missing or blank.
    val known = identified?.let { identity ->
        NetworkPrinterCandidate(
            host = knownHost,
            port = port,
            mac = networkDiscovery.normalizeMac(identity.mac) ?: mac.value.trim().takeIf { it.isNotEmpty() },
            identity = identity
        )
    }
    // An identified host skips the scan, giving exactly one candidate.
    val candidates = known?.let { listOf(it) } ?: networkDiscovery.discover(port)
    known?.identity?.protocol?.let { protocol.value = it }
    // Receives null identity when the scan path was taken.
    applyIdentifiedModel(modelPresetId, dpi, known?.identity)
    known?.mac?.let { mac.value = it }
    discoveredNetworkPrinters.value = candidates
    // Example: 0 candidates on port 9100 gives the none-found text naming 9100, 1 the singular
    // text, 3 gives "3 equipamentos encontrados.".
    discoveryMessage.value = when {
        candidates.isEmpty() -> "Nenhum equipamento de impressão encontrado na porta $port."
        candidates.size == 1 -> "1 equipamento encontrado."
        else -> "${candidates.size} equipamentos encontrados."
    }
    // Cleared only after the list and message are set.
    discoveringNetwork.value = false
}
