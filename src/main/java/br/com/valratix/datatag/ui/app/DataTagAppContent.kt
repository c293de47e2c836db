/*
 * Shows one full-screen composable for each editing or settings destination, and the shell for
 * every other destination. All navigation and session data lives in MutableState holders supplied
 * by the caller, so the callbacks here change it by plain assignment and observing composables
 * recompose. Every label change goes through LabelStorage and is followed by refreshLabels on
 * labelsState. Printing first records a queue job and refreshes printJobsState, then runs the job
 * on the supplied coroutine scope.
 */
package br.com.valratix.datatag.ui.app

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import br.com.valratix.datatag.company.storage.CompanyStorage
import br.com.valratix.datatag.conexao.Conexao
import br.com.valratix.datatag.conexao.ConexaoValratix
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.storage.LabelStorage
import br.com.valratix.datatag.preferences.DataTagPreferences
import br.com.valratix.datatag.printing.PrintEngine
import br.com.valratix.datatag.printing.queue.PrintJob
import br.com.valratix.datatag.printing.queue.PrintQueueStorage
import br.com.valratix.datatag.printing.resolver.LabelPrintResolver
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import br.com.valratix.datatag.ui.labels.LabelEditorScreen
import br.com.valratix.datatag.ui.labels.NewLabelScreen
import br.com.valratix.datatag.ui.settings.AboutScreen
import br.com.valratix.datatag.ui.settings.CompanyScreen
import br.com.valratix.datatag.ui.settings.ConexaoScreen
import br.com.valratix.datatag.ui.settings.PreferencesScreen
import br.com.valratix.datatag.ui.settings.SubscriptionScreen

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own beyond the injected collaborators, so this class can be rebuilt freely
 * as long as the same state holders are passed back in.
 */
internal class DataTagAppContent(
    private val labelStorage: LabelStorage,
    private val labelsState: MutableState<List<LabelDocument>>,
    private val dataTagPreferences: DataTagPreferences,
    private val companyStorage: CompanyStorage,
    private val context: Context,
    private val conexaoValratix: ConexaoValratix,
    private val printQueueStorage: PrintQueueStorage,
    private val printJobsState: MutableState<List<PrintJob>>,
    private val coroutineScope: CoroutineScope,
    private val printEngine: PrintEngine,
    private val destinationState: MutableState<DataTagDestination>,
    private val editingLabelIdState: MutableState<String?>,
    private val activeCompanyIdState: MutableState<String>,
    private val conexaoState: MutableState<Conexao?>,
    private val situacaoConexaoState: MutableState<String?>,
) {
    /**
     * These delegates read and write the caller's states directly. Reads inside invoke subscribe
     * composition, and writes in callbacks trigger recomposition.
     */
    private var destination by destinationState
    private var editingLabelId by editingLabelIdState
    private var activeCompanyId by activeCompanyIdState
    private var conexao by conexaoState
    /**
     * This is read-only here, unlike the other delegates, so the connection status text is only
     * ever updated by whoever owns the state.
     */
    private val situacaoConexao by situacaoConexaoState

    @Composable
    operator fun invoke() {
        // Each branch returns a different screen, and the screens leave only by assigning
        // destination, usually back to LABELS or SETTINGS.
        when (destination) {
            // onCreate saves before refreshing, so the list already holds the new label when the
            // editor opens it by the id just stored.
            DataTagDestination.NEW_LABEL -> NewLabelScreen(
                onBack = { destination = DataTagDestination.LABELS },
                onCreate = { label -> labelStorage.save(label); refreshLabels(labelStorage, labelsState); editingLabelId = label.id; destination = DataTagDestination.EDIT_LABEL },
            )
            DataTagDestination.SETTINGS_PREFERENCES -> PreferencesScreen(
                preferences = dataTagPreferences,
                onBack = { destination = DataTagDestination.SETTINGS },
            )
            // migrateLegacyDataIfNeeded runs before activeCompanyId changes. A null selection
            // becomes an empty id through orEmpty.
            DataTagDestination.SETTINGS_COMPANY -> CompanyScreen(
                storage = companyStorage,
                onBack = { destination = DataTagDestination.SETTINGS },
                onSelect = { companyId ->
                    migrateLegacyDataIfNeeded(context, companyId)
                    activeCompanyId = companyId.orEmpty()
                },
            )
            DataTagDestination.SETTINGS_SUBSCRIPTION -> SubscriptionScreen(
                onBack = { destination = DataTagDestination.SETTINGS },
            )
            // Disconnecting calls esquecer on the connection service and also clears the local
            // state. Connecting only stores the new value.
            DataTagDestination.SETTINGS_CONEXAO -> ConexaoScreen(
                conexao = conexao,
                situacao = situacaoConexao.orEmpty(),
                onConectado = { nova -> conexao = nova },
                onDesconectar = { conexaoValratix.esquecer(); conexao = null },
                onBack = { destination = DataTagDestination.SETTINGS },
            )
            DataTagDestination.SETTINGS_ABOUT -> AboutScreen(
                onBack = { destination = DataTagDestination.SETTINGS },
            )
            // If editingLabelId is null or find returns null, the missing-label screen is shown
            // instead of the editor.
            DataTagDestination.EDIT_LABEL -> {
                val label = editingLabelId?.let(labelStorage::find)
                if (label == null) {
                    // Refreshing on the way back lets the list drop a label that has vanished from
                    // storage.
                    MissingLabelScreen(onBack = { refreshLabels(labelStorage, labelsState); destination = DataTagDestination.LABELS })
                } else {
                    // The active company is read again on every recomposition of the editor
                    // branch, not cached.
                    val company = companyStorage.activeCompany()
                    LabelEditorScreen(
                        initial = label,
                        company = company,
                        onBack = { refreshLabels(labelStorage, labelsState); destination = DataTagDestination.LABELS },
                        onSave = { updated -> labelStorage.save(updated); refreshLabels(labelStorage, labelsState); destination = DataTagDestination.LABELS },
                    )
                }
            }
            else -> DataTagShell(
                destination = destination,
                labels = labelsState.value,
                activeCompanyId = activeCompanyId,
                printJobs = printJobsState.value,
                onNavigate = { destination = it },
                onCreateLabel = { destination = DataTagDestination.NEW_LABEL },
                onEditLabel = { labelId ->
                    editingLabelId = labelId
                    destination = DataTagDestination.EDIT_LABEL
                },
                onPrintLabel = { label, copies ->
                    // Without a configured printer nothing is queued
                    val printer = PrinterPreferences(context, activeCompanyId).load() ?: return@DataTagShell
                    val job = printQueueStorage.create(label.id, label.name, copies, printer.name)
                    refreshPrintJobs(printQueueStorage, printJobsState)
                    val document = LabelPrintResolver.resolve(label, companyStorage.activeCompany())
                    coroutineScope.launch {
                        // The job is run asynchronously, so onPrintLabel returns before printing
                        // ends. The printer was loaded with the company id current at click time,
                        // while the state holder itself is passed on. printQueueStorage appears
                        // twice in the argument list.
                        runPrintJob(printer, printQueueStorage, job, context, copies, printQueueStorage, printJobsState, activeCompanyIdState, printEngine, document)
                    }
                },
                onDuplicateLabel = { label ->
                    val duplicate = labelStorage.duplicate(
                        sourceId = label.id,
                        duplicateId = UUID.randomUUID().toString(),
                        duplicateName = "${label.name} - cópia",
                    )
                    refreshLabels(labelStorage, labelsState)
                    duplicate?.let {
                        // When duplicate returns null, only the list is refreshed and the user
                        // stays where they were. Otherwise, a label named Queijo becomes Queijo -
                        // cópia and opens in the editor.
                        editingLabelId = it.id
                        destination = DataTagDestination.EDIT_LABEL
                    }
                },
                onDeleteLabel = { label ->
                    labelStorage.delete(label.id)
                    refreshLabels(labelStorage, labelsState)
                },
            )
        }
    }
}
