/*
 * Draws the app's main frame: a bottom bar with four tabs and, above it, the screen chosen by the
 * destination passed in. The shell keeps no navigation state of its own; every tap goes out
 * through onNavigate, and the caller passes the new destination back in. The label list is the
 * busiest part: it keeps the typed quantities and a pending confirmation in composition state, and
 * it reads the printing preferences again at each use. Those preferences decide whether a print is
 * confirmed first, whether the quantity is reset afterwards and whether the queue tab opens. The
 * queue list, settings menu and missing-label screen only show what they are given and pass taps
 * back.
 */
package br.com.valratix.datatag.ui.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelPurpose
import br.com.valratix.datatag.preferences.DataTagPreferences
import br.com.valratix.datatag.printing.queue.PrintJob
import br.com.valratix.datatag.printing.queue.PrintJobStatus
import br.com.valratix.datatag.ui.PrinterSettingsScreen
import br.com.valratix.datatag.ui.components.DataTagBackButton
import br.com.valratix.datatag.ui.labels.clean

/** The four tabs: Etiquetas, Fila, Impressoras and Ajustes. */
@Composable
internal fun DataTagShell(
    destination: DataTagDestination,
    labels: List<LabelDocument>,
    activeCompanyId: String,
    printJobs: List<PrintJob>,
    onNavigate: (DataTagDestination) -> Unit,
    onCreateLabel: () -> Unit,
    onEditLabel: (String) -> Unit,
    onPrintLabel: (LabelDocument, Int) -> Unit,
    onDuplicateLabel: (LabelDocument) -> Unit,
    onDeleteLabel: (LabelDocument) -> Unit,
) {
    // The content padding the Scaffold supplies is applied to the Column, so the last card is not
    // hidden behind the bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The bar shows the items in the order of this list. An item is selected only when
                // destination equals its tab, so for any other destination no tab is highlighted.
                listOf(
                    Triple(DataTagDestination.LABELS, "Etiquetas", Icons.Default.LocalOffer),
                    Triple(DataTagDestination.QUEUE, "Fila", Icons.Default.Schedule),
                    Triple(DataTagDestination.PRINTERS, "Impressoras", Icons.Default.Print),
                    Triple(DataTagDestination.SETTINGS, "Ajustes", Icons.Default.Settings),
                ).forEach { (tab, title, icon) ->
                    NavigationBarItem(
                        selected = destination == tab,
                        onClick = { onNavigate(tab) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(title) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // LABELS and every destination that is not one of the other three tabs fall through to
            // else and show the label list.
            when (destination) {
                DataTagDestination.QUEUE -> PrintQueueList(printJobs)
                // The printer screen is keyed to the active company, so each company sees and
                // saves only its own printer.
                DataTagDestination.PRINTERS -> PrinterSettingsScreen(companyId = activeCompanyId)
                // The settings menu reaches its sub-screens only by calling onNavigate with their
                // destinations; this shell does not draw any of them.
                DataTagDestination.SETTINGS -> SettingsMenu(onNavigate)
                else -> LabelList(labels, printJobs, onNavigate, onCreateLabel, onEditLabel, onPrintLabel, onDuplicateLabel, onDeleteLabel)
            }
        }
    }
}

/**
 * Shows one card per label with a quantity field and buttons to print, edit, duplicate and delete.
 * Printing either goes straight to onPrintLabel or first opens a confirmation dialog.
 */
@Composable
private fun LabelList(
    labels: List<LabelDocument>,
    printJobs: List<PrintJob>,
    onNavigate: (DataTagDestination) -> Unit,
    onCreateLabel: () -> Unit,
    onEditLabel: (String) -> Unit,
    onPrintLabel: (LabelDocument, Int) -> Unit,
    onDuplicateLabel: (LabelDocument) -> Unit,
    onDeleteLabel: (LabelDocument) -> Unit,
) {
    val context = LocalContext.current
    // Only the preferences object is remembered. Its values are loaded again at each print and for
    // each row, so changes saved on the preferences screen take effect without rebuilding this
    // list.
    val preferences = remember { DataTagPreferences(context) }
    // Holds each label's quantity as the raw text typed, keyed by label id. A label with no entry
    // shows the initial quantity. Entries are lost when the list leaves composition, for example
    // after switching tabs.
    val quantities = remember { mutableStateMapOf<String, String>() }
    // The label and copy count waiting for confirmation; while it is non-null the dialog below is
    // shown, and null means no dialog.
    var confirming by remember { mutableStateOf<Pair<LabelDocument, Int>?>(null) }

    // Runs after any confirmation. Settings are read before the print is handed off, the quantity
    // is reset to "1" only if clearQuantityAfterPrint is on, and the queue tab opens only if
    // returnToLabelAfterPrint is off.
    fun send(label: LabelDocument, copies: Int) {
        val settings = preferences.load()
        onPrintLabel(label, copies)
        if (settings.clearQuantityAfterPrint) quantities[label.id] = "1"
        if (!settings.returnToLabelAfterPrint) onNavigate(DataTagDestination.QUEUE)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Etiquetas", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Button(onClick = onCreateLabel, modifier = Modifier.fillMaxWidth()) { Text("Nova etiqueta") }
        if (labels.isEmpty()) Text("Nenhuma etiqueta criada.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        labels.forEach { label ->
            // The last quantity printed is the newest job's, so it survives leaving this list.
            val initialQuantity = if (preferences.load().rememberLastQuantity) printJobs.firstOrNull()?.quantity ?: 1 else 1
            // Typed text takes precedence over the initial quantity, so a value the user has
            // edited stays until it is edited again, cleared by a print or dropped with the map.
            val quantity = quantities[label.id] ?: initialQuantity.toString()
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(label.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // The sizes in millimetres are formatted by clean, and the purpose is shown as
                    // Produção only for PRODUCTION, with Comercial for every other purpose.
                    Text(
                        "${clean(label.widthMm)} × ${clean(label.heightMm)} mm · " +
                            if (label.purpose == LabelPurpose.PRODUCTION) "Produção" else "Comercial",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = quantity,
                            onValueChange = { quantities[label.id] = it.filter(Char::isDigit).take(3) },
                            label = { Text("Quantidade") },
                            singleLine = true,
                            modifier = Modifier.width(120.dp),
                        )
                        Button(onClick = {
                            val copies = (quantity.toIntOrNull() ?: 1).coerceAtLeast(1)
                            if (preferences.load().confirmBeforePrint) confirming = label to copies else send(label, copies)
                        }) { Text("Imprimir") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { onEditLabel(label.id) }) { Text("Editar") }
                        OutlinedButton(onClick = { onDuplicateLabel(label) }) { Text("Duplicar") }
                        OutlinedButton(onClick = { onDeleteLabel(label) }) { Text("Excluir") }
                    }
                }
            }
        }
    }

    // Dismissing the dialog or tapping Cancelar clears confirming and sends nothing. Confirmar
    // clears it before sending, so one tap prints only once.
    confirming?.let { (label, copies) ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text("Imprimir $copies cópia(s) de ${label.name}?") },
            confirmButton = { Button(onClick = { confirming = null; send(label, copies) }) { Text("Confirmar") } },
            dismissButton = { TextButton(onClick = { confirming = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * Lists the jobs in the order given, one card each, with name, copies, printer, status and any
 * message.
 */
@Composable
private fun PrintQueueList(printJobs: List<PrintJob>) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Fila de impressão", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        if (printJobs.isEmpty()) Text("Nenhuma impressão na fila.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        printJobs.forEach { job ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(job.labelName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("${job.quantity} cópia(s) · ${job.printerName}", style = MaterialTheme.typography.bodySmall)
                    Text(
                        when (job.status) {
                            PrintJobStatus.WAITING -> "Aguardando"
                            PrintJobStatus.SENDING -> "Enviando"
                            PrintJobStatus.RECONNECTING -> "Reconectando"
                            PrintJobStatus.PRINTED -> "Impressa"
                            PrintJobStatus.FAILED -> "Falhou"
                        },
                        color = if (job.status == PrintJobStatus.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The message line is drawn only when the job has one, for example the
                    // transport's error after a failed send.
                    job.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

/**
 * Five buttons, one per settings sub-screen, each passing its destination to onNavigate.
 */
@Composable
private fun SettingsMenu(onNavigate: (DataTagDestination) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Ajustes", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        listOf(
            DataTagDestination.SETTINGS_PREFERENCES to "Preferências",
            DataTagDestination.SETTINGS_COMPANY to "Empresa",
            DataTagDestination.SETTINGS_SUBSCRIPTION to "Assinatura",
            DataTagDestination.SETTINGS_CONEXAO to "Conexão",
            DataTagDestination.SETTINGS_ABOUT to "Sobre",
        ).forEach { (target, title) ->
            OutlinedButton(onClick = { onNavigate(target) }, modifier = Modifier.fillMaxWidth()) { Text(title) }
        }
    }
}

/** Shown when the label being edited no longer exists. */
@Composable
internal fun MissingLabelScreen(onBack: () -> Unit) {
    // Offers only the back button; it has no label to show or edit.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        DataTagBackButton(onBack)
        Text("Etiqueta não encontrada", style = MaterialTheme.typography.headlineSmall)
        Text("Ela pode ter sido excluída.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
