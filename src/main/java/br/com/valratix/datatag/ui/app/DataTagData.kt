package br.com.valratix.datatag.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.storage.LabelStorage
import br.com.valratix.datatag.printing.PrintEngine
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.queue.PrintJob
import br.com.valratix.datatag.printing.queue.PrintJobStatus
import br.com.valratix.datatag.printing.queue.PrintQueueStorage
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import br.com.valratix.datatag.printing.transport.TransportResult

internal fun refreshLabels(labelStorage: LabelStorage, labelsState: MutableState<List<LabelDocument>>) {
    labelsState.value = labelStorage.list()
}

internal fun refreshPrintJobs(printQueueStorage: PrintQueueStorage, printJobsState: MutableState<List<PrintJob>>) {
    printJobsState.value = printQueueStorage.list()
}

/**
 * Moves the labels, print queue and printer saved before any company existed to companyId, when
 * that company has none of its own yet. The no-company data is removed once moved, so it moves
 * only once and never into a second company.
 */
internal fun migrateLegacyDataIfNeeded(context: Context, companyId: String?) {
    if (companyId.isNullOrBlank()) return
    val legacyLabels = LabelStorage(context, null)
    val companyLabels = LabelStorage(context, companyId)
    val labels = legacyLabels.list()
    if (labels.isNotEmpty() && companyLabels.list().isEmpty()) {
        labels.forEach { label ->
            companyLabels.save(label)
            legacyLabels.delete(label.id)
        }
    }
    val legacyQueue = context.getSharedPreferences(QUEUE_FILE_PREFIX + "default", Context.MODE_PRIVATE)
    val companyQueue = context.getSharedPreferences(QUEUE_FILE_PREFIX + companyId, Context.MODE_PRIVATE)
    val jobs = legacyQueue.getString(QUEUE_KEY, null)
    if (jobs != null && PrintQueueStorage(context, companyId).list().isEmpty()) {
        companyQueue.edit().putString(QUEUE_KEY, jobs).apply()
        legacyQueue.edit().remove(QUEUE_KEY).apply()
    }
    val legacyPrinter = PrinterPreferences(context, null)
    val companyPrinter = PrinterPreferences(context, companyId)
    val printer = legacyPrinter.load()
    if (printer != null && !companyPrinter.hasPrinter()) {
        companyPrinter.save(printer)
        legacyPrinter.clear()
    }
}

/**
 * Sends one payload per copy. A failed send is tried once more, for the copies still missing, with
 * the printer saved again for the job's company. The queue list is refreshed only while that
 * company is still the active one. Returns whether every copy was sent.
 */
internal suspend fun runPrintJob(
    printer: PrinterProfile,
    jobQueueStorage: PrintQueueStorage,
    job: PrintJob,
    context: Context,
    copies: Int,
    listedQueueStorage: PrintQueueStorage,
    printJobsState: MutableState<List<PrintJob>>,
    activeCompanyIdState: MutableState<String>,
    printEngine: PrintEngine,
    document: LabelDocument,
): Boolean {
    val jobCompanyId = activeCompanyIdState.value
    fun mark(status: PrintJobStatus, message: String? = null) {
        jobQueueStorage.update(job.id, status, message)
        if (activeCompanyIdState.value == jobCompanyId) refreshPrintJobs(listedQueueStorage, printJobsState)
    }
    var printed = 0
    // Sends the copies not yet printed, stopping at the first failure.
    suspend fun sendRemaining(profile: PrinterProfile): TransportResult {
        var result = printEngine.printLabel(profile, document)
        while (result.success && ++printed < copies) result = printEngine.printLabel(profile, document)
        return result
    }
    mark(PrintJobStatus.SENDING)
    var result = sendRemaining(printer)
    if (!result.success) {
        mark(PrintJobStatus.RECONNECTING, result.message)
        result = sendRemaining(PrinterPreferences(context, jobCompanyId).load() ?: printer)
    }
    if (result.success) mark(PrintJobStatus.PRINTED, result.message) else mark(PrintJobStatus.FAILED, result.message)
    return result.success
}

private const val QUEUE_FILE_PREFIX = "datatag_print_queue_"
private const val QUEUE_KEY = "jobs"
