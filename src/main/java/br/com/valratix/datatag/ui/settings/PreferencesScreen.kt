/*
 * Lets the user turn the four printing preferences on and off. The screen loads the saved state
 * once, keeps it in composition, and on every toggle replaces it with a copy that changes one
 * field. It saves that copy at once, so leaving by any route keeps the change. The label list
 * reads these values again at each print.
 */
package br.com.valratix.datatag.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.valratix.datatag.preferences.DataTagPreferenceState
import br.com.valratix.datatag.preferences.DataTagPreferences
import br.com.valratix.datatag.ui.components.DataTagBackButton

/** One switch per printing preference; each change is saved at once. */
@Composable
fun PreferencesScreen(preferences: DataTagPreferences, onBack: () -> Unit) {
    // Loaded once when the screen enters composition; later changes saved elsewhere are not picked
    // up until the screen is opened again.
    var state by remember { mutableStateOf(preferences.load()) }
    // Sets the local state first, so the switch moves at once, then saves the whole copied state.
    fun update(changed: DataTagPreferenceState) {
        state = changed
        preferences.save(changed)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        DataTagBackButton(onBack)
        Text("Preferências", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Each switch copies the current state and changes one field, so the other three values
        // are saved as they stand.
        PreferenceSwitch("Confirmar antes de imprimir", state.confirmBeforePrint) { update(state.copy(confirmBeforePrint = it)) }
        PreferenceSwitch("Voltar para a etiqueta após imprimir", state.returnToLabelAfterPrint) { update(state.copy(returnToLabelAfterPrint = it)) }
        PreferenceSwitch("Limpar quantidade após imprimir", state.clearQuantityAfterPrint) { update(state.copy(clearQuantityAfterPrint = it)) }
        PreferenceSwitch("Lembrar a última quantidade", state.rememberLastQuantity) { update(state.copy(rememberLastQuantity = it)) }
    }
}

/**
 * One row with a title and a switch. The title takes all the free width, which pushes the switch
 * to the end of the row.
 */
@Composable
private fun PreferenceSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
