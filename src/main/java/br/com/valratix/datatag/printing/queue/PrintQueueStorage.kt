/*
 * Persists print jobs as one JSON array string in per-company SharedPreferences, keeping at most
 * the 300 newest by createdAt. create and update read the whole list, change it and rewrite it.
 * list parses the string back newest-first, and today filters that list to jobs created since
 * local midnight. Every public method is synchronized on the instance, so read-modify-write cycles
 * from different threads on one instance don't interleave.
 */
package br.com.valratix.datatag.printing.queue

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.UUID

class PrintQueueStorage(
    context: Context,
    companyId: String?
) {
    /**
     * A null companyId uses the "default" file, while each company id gets its own file, so jobs
     * of different companies stay apart.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "datatag_print_queue_${companyId ?: "default"}",
        Context.MODE_PRIVATE
    )

    @Synchronized
    fun create(labelId: String, labelName: String, quantity: Int, printerName: String): PrintJob {
        val now = System.currentTimeMillis()
        // Quantity below 1, for example 0 or -3, is stored as 1.
        val job = PrintJob(
            id = UUID.randomUUID().toString(),
            labelId = labelId,
            labelName = labelName,
            quantity = quantity.coerceAtLeast(1),
            printerName = printerName,
            status = PrintJobStatus.WAITING,
            createdAt = now,
            updatedAt = now
        )
        save(job)
        return job
    }

    @Synchronized
    fun update(id: String, status: PrintJobStatus, message: String? = null): PrintJob? {
        val jobs = list().toMutableList()
        val index = jobs.indexOfFirst { it.id == id }
        // An unknown id writes nothing and returns null.
        if (index < 0) return null
        val updatedJob = jobs[index].copy(
            status = status,
            updatedAt = System.currentTimeMillis(),
            message = message
        )
        jobs[index] = updatedJob
        write(jobs)
        return updatedJob
    }

    @Synchronized
    fun list(): List<PrintJob> {
        val raw = preferences.getString(KEY_JOBS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val json = array.getJSONObject(index)
                    add(
                        PrintJob(
                            id = json.getString("id"),
                            labelId = json.optString("labelId"),
                            labelName = json.optString("labelName"),
                            quantity = json.optInt("quantity", 1),
                            printerName = json.optString("printerName"),
                            // Unknown or missing status values are treated as failed jobs
                            status = runCatching {
                                PrintJobStatus.valueOf(json.getString("status"))
                            }.getOrDefault(PrintJobStatus.FAILED),
                            createdAt = json.optLong("createdAt"),
                            updatedAt = json.optLong("updatedAt"),
                            message = json.optString("message").takeIf { it.isNotBlank() }
                        )
                    )
                }
            }.sortedByDescending { it.createdAt }
        } catch (e: Exception) {
            // Any parse error, such as a corrupt string or one entry without an id, yields an
            // empty list for all jobs rather than skipping the bad entry.
            emptyList()
        }
    }

    @Synchronized
    fun today(): List<PrintJob> {
        // Start of the current day in the device's default time zone.
        val start = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // Compares createdAt only, so a job created yesterday but updated today is left out.
        return list().filter { it.createdAt >= start }
    }

    @Synchronized
    private fun save(job: PrintJob) {
        // Removes any job with the same id first, so each id appears once, then puts the new job
        // at the front.
        val jobs = list().filterNot { it.id == job.id }.toMutableList()
        jobs.add(0, job)
        write(jobs)
    }

    @Synchronized
    private fun write(jobs: List<PrintJob>) {
        val array = JSONArray()
        // Sorting before take(MAX_JOBS) drops the oldest jobs, so saving a 301st job evicts the
        // one with the earliest createdAt.
        jobs.sortedByDescending { it.createdAt }.take(MAX_JOBS).forEach { job ->
            array.put(
                JSONObject()
                    .put("id", job.id)
                    .put("labelId", job.labelId)
                    .put("labelName", job.labelName)
                    .put("quantity", job.quantity)
                    .put("printerName", job.printerName)
                    .put("status", job.status.name)
                    .put("createdAt", job.createdAt)
                    .put("updatedAt", job.updatedAt)
                    .put("message", job.message.orEmpty())
            )
        }
        // apply() writes to disk asynchronously, but later list() calls already read the new value
        // from memory.
        preferences.edit().putString(KEY_JOBS, array.toString()).apply()
    }

    companion object {
        private const val KEY_JOBS = "jobs"
        private const val MAX_JOBS = 300
    }
}
