/*
 * Holds the four print-behaviour switches, with defaults for a fresh state.
 */
package br.com.valratix.datatag.preferences

data class DataTagPreferenceState(
    val confirmBeforePrint: Boolean = true,
    val returnToLabelAfterPrint: Boolean = true,
    val clearQuantityAfterPrint: Boolean = true,
    val rememberLastQuantity: Boolean = false,
)
