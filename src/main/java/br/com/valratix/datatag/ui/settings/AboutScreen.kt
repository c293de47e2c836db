/*
 * Shows the app's name, its build's version name and code, and a one-line description, under a
 * back button.
 */
package br.com.valratix.datatag.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.valratix.datatag.BuildConfig
import br.com.valratix.datatag.ui.components.DataTagBackButton

@Composable
fun AboutScreen(onBack: () -> Unit) {
    Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        DataTagBackButton(onBack)
        Text("DataTag", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Both values come from the generated BuildConfig, so they match the build installed
        // rather than any text kept in this screen.
        Text("Versão ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Text(
            "Etiquetas de gôndola e de produção, impressas em impressoras de etiqueta ou de cupom.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
