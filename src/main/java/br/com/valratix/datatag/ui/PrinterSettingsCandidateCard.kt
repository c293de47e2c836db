/*
 * Renders one row for a network printer candidate: a check icon when selected, otherwise a network
 * icon, beside a text built from the candidate's address and whatever identity it carries. The
 * text is assembled in a fixed order: host and port, an unidentified warning, the matched preset
 * title on its own line, then the joined identity details.
 */
package br.com.valratix.datatag.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.valratix.datatag.printing.discovery.NetworkPrinterCandidate
import br.com.valratix.datatag.printing.presets.PrinterPresets

@Composable
fun ColumnScope.PrinterSettingsCandidateCard(selected: Boolean, candidate: NetworkPrinterCandidate) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(if (selected) Icons.Default.CheckCircle else Icons.Default.Lan, contentDescription = null)
        Text(
            text = buildString {
                append("${candidate.host}:${candidate.port}")
                // A null identity appends this confirmation warning, and the identity chain below
                // then appends nothing because it short-circuits on null.
                if (candidate.identity == null) append(" — não identificado. Confirme se é a impressora de etiquetas.")
                // Nothing is appended when match returns null.
                PrinterPresets.match(candidate.identity)?.let { preset -> append("\nModelo: ${preset.title}") }
                // Example: manufacturer "M1", model null, commandLanguage "ZPL" gives " — M1 ·
                // ZPL"; if all three are null the joined string is empty, the blank check drops it
                // and no dangling dash appears.
                candidate.identity
                    ?.let { identity ->
                        listOfNotNull(identity.manufacturer, identity.model, identity.commandLanguage)
                            .joinToString(" · ")
                    }
                    ?.takeIf(String::isNotBlank)
                    ?.let { append(" — $it") }
            },
            modifier = Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
