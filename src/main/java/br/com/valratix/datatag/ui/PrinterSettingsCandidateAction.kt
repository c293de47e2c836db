/*
 * Bundles one discovered network printer with the settings screen's state holders into a
 * no-argument callback object that can be handed to a click handler.
 */
package br.com.valratix.datatag.ui

import androidx.compose.runtime.MutableState
import br.com.valratix.datatag.printing.discovery.NetworkPrinterCandidate
import br.com.valratix.datatag.printing.model.PrinterProtocol

internal class PrinterSettingsCandidateAction(
    private val candidate: NetworkPrinterCandidate,
    private val host: MutableState<String>,
    private val mac: MutableState<String>,
    private val preview: MutableState<Boolean>,
    private val protocol: MutableState<PrinterProtocol>,
    private val modelPresetId: MutableState<String>,
    private val dpi: MutableState<Int>,
    private val discoveryMessage: MutableState<String>
) : () -> Unit {
    /**
     * Each call forwards the same captured candidate and state holders unchanged to
     * onCandidateSelected; nothing is computed or cached here between calls.
     */
    override fun invoke() = onCandidateSelected(
        candidate,
        host,
        mac,
        preview,
        protocol,
        modelPresetId,
        dpi,
        discoveryMessage
    )
}
