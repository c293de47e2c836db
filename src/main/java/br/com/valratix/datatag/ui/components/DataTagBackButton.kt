/*
 * Draws the shared back control, an arrow icon with the word Voltar, and runs onBack when either
 * is tapped.
 */
package br.com.valratix.datatag.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DataTagBackButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) {
        // The icon has no content description because the Voltar text beside it already labels the
        // button.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        Text("Voltar", modifier = Modifier.padding(start = 6.dp))
    }
}
