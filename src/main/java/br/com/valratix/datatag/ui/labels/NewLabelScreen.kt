/*
 * Renders a form for starting a new label. The user picks a purpose card and then either a format
 * from a grouped preset menu or a custom size, and on confirmation the screen hands a
 * LabelDocument to onCreate. All choices live in remembered Compose state local to the screen.
 * Choosing a preset writes its dimensions into the same width and height strings that custom entry
 * edits, so the create button only ever parses those two strings. Validation runs on the button
 * click, not while typing, and any edit or new menu choice clears the shown error.
 */
package br.com.valratix.datatag.ui.labels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelPurpose
import br.com.valratix.datatag.labels.presets.LabelPresets
import br.com.valratix.datatag.ui.components.DataTagBackButton

import java.util.UUID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewLabelScreen(onBack: () -> Unit, onCreate: (LabelDocument) -> Unit) {
    var title by remember { mutableStateOf("") }
    // Defaults to COMMERCIAL, so a document always carries a purpose even if neither card is
    // tapped.
    var selectedPurpose by remember { mutableStateOf(LabelPurpose.COMMERCIAL) }
    // Null until a preset is picked, and reset to null when Personalizado is chosen; it is passed
    // as presetId unchanged, so custom documents carry a null preset.
    var selectedPresetId by remember { mutableStateOf<String?>(null) }
    var custom by remember { mutableStateOf(false) }
    var formatMenuExpanded by remember { mutableStateOf(false) }
    // Width and height are kept as raw text because they back the custom text fields; choosing a
    // preset fills them with clean output, e.g. 50f becomes "50".
    var width by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }
    // Message shown under the form; it is set only by a failed create click and cleared by any
    // field edit or menu choice.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        DataTagBackButton(onBack)
        Text("Nova etiqueta", style = MaterialTheme.typography.headlineMedium)

        Text("Tipo de etiqueta", style = MaterialTheme.typography.titleMedium)
        // Each card is clickable across its full width, and the selected one is marked only by the
        // check mark prefix in its title.
        Card(
            Modifier
                .fillMaxWidth()
                .clickable { selectedPurpose = LabelPurpose.COMMERCIAL },
        ) {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    if (selectedPurpose == LabelPurpose.COMMERCIAL) "✓ Comercial" else "Comercial",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "Preço, código de barras e identificação para venda.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Card(
            Modifier
                .fillMaxWidth()
                .clickable { selectedPurpose = LabelPurpose.PRODUCTION },
        ) {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    if (selectedPurpose == LabelPurpose.PRODUCTION) "✓ Produção" else "Produção",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "Produto, fabricação e validade para controle interno.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Text("Formato", style = MaterialTheme.typography.titleMedium)
        // Looked up again on every recomposition from the stored id, so the field text and the
        // size line follow selectedPresetId without storing the preset itself.
        val selectedPreset = LabelPresets.find(selectedPresetId)
        ExposedDropdownMenuBox(
            expanded = formatMenuExpanded,
            onExpandedChange = { formatMenuExpanded = !formatMenuExpanded },
        ) {
            // Read-only with an empty onValueChange, so its text changes only through the menu
            // items. It shows custom first, then a found preset's name and description, and
            // otherwise a prompt.
            OutlinedTextField(
                value = when {
                    custom -> "Personalizado"
                    selectedPreset != null -> "${selectedPreset.name} — ${selectedPreset.description}"
                    else -> "Selecione um formato"
                },
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                readOnly = true,
                label = { Text("Formato") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = formatMenuExpanded) },
                singleLine = true,
            )
            ExposedDropdownMenu(
                expanded = formatMenuExpanded,
                onDismissRequest = { formatMenuExpanded = false },
            ) {
                // Each group gets a divider and a header row above its presets; the custom option
                // is appended after all groups.
                LabelFormatSelector.groupedPresets().forEach { (group, groupPresets) ->
                    HorizontalDivider()
                    Text(
                        group,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    // Picking a preset leaves custom mode, copies its size into width and height,
                    // clears the error and closes the menu.
                    groupPresets.forEach { preset ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(preset.name, style = MaterialTheme.typography.bodyLarge)
                                    Text(
                                        "${clean(preset.widthMm)} × ${clean(preset.heightMm)} mm",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                            onClick = {
                                selectedPresetId = preset.id; custom = false
                                width = clean(preset.widthMm); height = clean(preset.heightMm)
                                error = null; formatMenuExpanded = false
                            },
                        )
                    }
                }
                HorizontalDivider()
                // Choosing Personalizado drops the preset id but leaves width and height as they
                // were, so the custom fields open prefilled with the last preset's size, or empty
                // if none was picked.
                DropdownMenuItem(
                    text = { Text("Personalizado") },
                    onClick = { custom = true; selectedPresetId = null; error = null; formatMenuExpanded = false },
                )
            }
        }

        // The read-only size line appears only for a chosen preset; in custom mode the editable
        // fields take its place.
        if (selectedPreset != null && !custom) {
            Text(
                "${clean(selectedPreset.widthMm)} × ${clean(selectedPreset.heightMm)} mm",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (custom) {
            // Editing either field clears the error, so a stale message does not linger while the
            // user corrects the value.
            OutlinedTextField(
                value = width,
                onValueChange = { width = it; error = null },
                label = { Text("Largura (mm)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = height,
                onValueChange = { height = it; error = null },
                label = { Text("Altura (mm)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Parses after turning commas into dots, so "62,5" reads as 62.5. Empty or unparsable
        // text, or a value of zero or below, sets the error and returns early without calling
        // onCreate. This also rejects pressing create before any format is chosen, since both
        // strings are then empty. On success the document gets a fresh random UUID and a fixed
        // name.
        Button(
            onClick = {
                val w = width.replace(",", ".").toFloatOrNull()
                val h = height.replace(",", ".").toFloatOrNull()
                if (w == null || h == null || w <= 0f || h <= 0f) {
                    error = "Escolha um formato ou informe dimensões válidas."
                    return@Button
                }
                onCreate(
                    LabelDocument(
                        id = UUID.randomUUID().toString(),
                        name = "Nova etiqueta",
                        widthMm = w,
                        heightMm = h,
                        purpose = selectedPurpose,
                        presetId = selectedPresetId,
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Criar etiqueta") }
    }
}

/**
 * Drops the fractional part only when it is zero: 100f gives "100" while 62.5f gives "62.5", so
 * whole-millimetre sizes show no trailing .0 in menu rows or in the width and height fields.
 */
internal fun clean(v: Float): String = if (v % 1f == 0f) v.toInt().toString() else v.toString()
