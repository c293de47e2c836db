/*
 * Holds one print request: label, copy count, printer, lifecycle status, timestamps and optional
 * message.
 */
package br.com.valratix.datatag.printing.queue

data class PrintJob(
    val id: String,
    val labelId: String,
    val labelName: String,
    val quantity: Int,
    val printerName: String,
    val status: PrintJobStatus,
    val createdAt: Long,
    val updatedAt: Long,
    val message: String? = null
)
