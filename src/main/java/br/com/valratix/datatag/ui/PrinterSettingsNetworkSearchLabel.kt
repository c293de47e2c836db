/*
 * Shows the network search button's label, switching to an in-progress text while the shared
 * discovering flag is true.
 */
package br.com.valratix.datatag.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.PrinterSettingsNetworkSearchLabel(discoveringNetwork: MutableState<Boolean>) {
    Text(if (discoveringNetwork.value) "Procurando..." else "Buscar impressoras na rede")
}
