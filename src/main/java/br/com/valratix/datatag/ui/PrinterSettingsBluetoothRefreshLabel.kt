/*
 * Draws the Bluetooth search button's content: a refresh icon followed by a label that switches to
 * an in-progress text while the shared discovery flag is true.
 */
package br.com.valratix.datatag.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.PrinterSettingsBluetoothRefreshLabel(discoveringBluetooth: MutableState<Boolean>) {
    Icon(Icons.Default.Refresh, contentDescription = null)
    // Reading .value here ties recomposition to the flag, so toggling it elsewhere re-renders this
    // label.
    Text(
        text = if (discoveringBluetooth.value) "Buscando..." else "Buscar impressoras Bluetooth",
        modifier = Modifier.padding(start = 8.dp)
    )
}
