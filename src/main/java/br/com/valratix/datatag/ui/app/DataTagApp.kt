/*
 * The root composable. It creates the app's services once, holds the session state and polls the
 * panel for print jobs. Company-bound storage and the label and job lists are remembered per
 * companyId, so changing activeCompanyIdState rebuilds them. The polling effect restarts whenever
 * the connection or the company changes. Each round it loads the saved printer, creates a queue
 * entry for each job, prints it, reports the outcome and waits CONEXAO_POLL_MS. Everything is then
 * passed to DataTagAppContent, and the value it returns is invoked to draw the screen.
 */
package br.com.valratix.datatag.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import br.com.valratix.datatag.company.storage.CompanyStorage
import br.com.valratix.datatag.conexao.Conexao
import br.com.valratix.datatag.conexao.ConexaoValratix
import br.com.valratix.datatag.conexao.DesconectadoException
import br.com.valratix.datatag.labels.storage.LabelStorage
import br.com.valratix.datatag.preferences.DataTagPreferences
import br.com.valratix.datatag.printing.PrintEngine
import br.com.valratix.datatag.printing.queue.PrintQueueStorage
import br.com.valratix.datatag.printing.resolver.LabelPrintResolver
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Intervalo entre duas consultas de trabalhos ao painel. */
internal const val CONEXAO_POLL_MS = 3_000L

/**
 * The app's root: the services, the state of the session and the panel polling, joined into
 * DataTagAppContent. Storage that belongs to a company is rebuilt when the active company changes.
 */
@Composable
fun DataTagApp() {
    val context = LocalContext.current
    val companyStorage = remember { CompanyStorage(context) }
    val dataTagPreferences = remember { DataTagPreferences(context) }
    val conexaoValratix = remember { ConexaoValratix(context) }
    val printEngine = remember { PrintEngine(context) }
    // A missing active id is kept as an empty string; the next line turns a blank value back into
    // null, so LabelStorage uses its pre-company file.
    val activeCompanyIdState = remember { mutableStateOf(companyStorage.activeCompanyId().orEmpty()) }
    val companyId = activeCompanyIdState.value.ifBlank { null }
    val labelStorage = remember(companyId) { LabelStorage(context, companyId) }
    val printQueueStorage = remember(companyId) { PrintQueueStorage(context, companyId) }
    // Both lists are read once per company. After any write the state is refreshed explicitly, as
    // refreshPrintJobs does below.
    val labelsState = remember(companyId) { mutableStateOf(labelStorage.list()) }
    val printJobsState = remember(companyId) { mutableStateOf(printQueueStorage.list()) }
    val destinationState = remember { mutableStateOf(DataTagDestination.LABELS) }
    val editingLabelIdState = remember { mutableStateOf<String?>(null) }
    // Starts from the connection ConexaoValratix currently holds, if there is one.
    val conexaoState = remember { mutableStateOf<Conexao?>(conexaoValratix.atual()) }
    val situacaoConexaoState = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // While a connection is held, the panel's jobs are fetched and printed like a label printed by
    // hand, and each result is reported back.
    LaunchedEffect(conexaoState.value, companyId) {
        // Without a connection there is no polling; the effect ends until the connection state
        // changes.
        val conexao = conexaoState.value ?: return@LaunchedEffect
        while (true) {
            // The printer is loaded again every round, so a printer saved in Impressoras is picked
            // up without a restart. This reads activeCompanyIdState directly, which may be empty
            // when companyId is null.
            val printer = PrinterPreferences(context, activeCompanyIdState.value).load()
            if (printer == null) {
                situacaoConexaoState.value = "Nenhuma impressora salva em Impressoras."
            } else {
                try {
                    situacaoConexaoState.value = "Aguardando trabalhos do painel."
                    // Jobs are handled one after another, and the printer name is sent with the
                    // request.
                    conexaoValratix.trabalhos(conexao, printer.name).forEach { trabalho ->
                        val documento = trabalho.documento
                        // The queue entry is created before printing, so the job shows in the list
                        // while it runs.
                        val job = printQueueStorage.create(documento.id, documento.name, trabalho.quantidade, printer.name)
                        refreshPrintJobs(printQueueStorage, printJobsState)
                        situacaoConexaoState.value = "Imprimindo ${documento.name}…"
                        // The label is resolved against the active company at the moment of
                        // printing.
                        val resolved = LabelPrintResolver.resolve(documento, companyStorage.activeCompany())
                        val ok = runPrintJob(printer, printQueueStorage, job, context, trabalho.quantidade, printQueueStorage, printJobsState, activeCompanyIdState, printEngine, resolved)
                        // The message is read back from the stored queue entry; it is null if the
                        // entry is no longer there.
                        val mensagem = printQueueStorage.list().firstOrNull { it.id == job.id }?.message
                        conexaoValratix.resultado(conexao, trabalho.id, ok, mensagem)
                        situacaoConexaoState.value = if (ok) "Último trabalho impresso: ${documento.name}." else "Falha ao imprimir ${documento.name}: $mensagem"
                    }
                } catch (desconectado: DesconectadoException) {
                    // The panel has dropped the session. The stored connection is forgotten, and
                    // polling stops until a new connection is set.
                    conexaoValratix.esquecer()
                    conexaoState.value = null
                    situacaoConexaoState.value = desconectado.message
                    return@LaunchedEffect
                } catch (cancelado: CancellationException) {
                    // Rethrown so that cancelling the effect, on a company or connection change or
                    // when leaving composition, stops the loop instead of showing up as a
                    // connection error.
                    throw cancelado
                } catch (erro: Exception) {
                    // Any other error is shown, and the loop tries again after the delay.
                    situacaoConexaoState.value = "Erro na conexão: ${erro.message}"
                }
            }
            // Example: even a round that finds no jobs waits 3,000 ms before asking again.
            delay(CONEXAO_POLL_MS)
        }
    }

    DataTagAppContent(
        labelStorage = labelStorage,
        labelsState = labelsState,
        dataTagPreferences = dataTagPreferences,
        companyStorage = companyStorage,
        context = context,
        conexaoValratix = conexaoValratix,
        printQueueStorage = printQueueStorage,
        printJobsState = printJobsState,
        coroutineScope = coroutineScope,
        printEngine = printEngine,
        destinationState = destinationState,
        editingLabelIdState = editingLabelIdState,
        activeCompanyIdState = activeCompanyIdState,
        conexaoState = conexaoState,
        situacaoConexaoState = situacaoConexaoState,
    )()
}
