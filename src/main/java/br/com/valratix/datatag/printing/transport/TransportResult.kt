/*
 * Outcome of a transport call: a success flag plus a message meant for the user.
 */
package br.com.valratix.datatag.printing.transport

data class TransportResult(val success: Boolean, val message: String)
