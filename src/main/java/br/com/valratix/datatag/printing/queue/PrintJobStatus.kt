/*
 * Print job lifecycle states, persisted by name; unrecognized stored names load as FAILED.
 */
package br.com.valratix.datatag.printing.queue

enum class PrintJobStatus {
    WAITING,
    SENDING,
    RECONNECTING,
    PRINTED,
    FAILED
}
