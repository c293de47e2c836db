/*
 * Stores the four flags of DataTagPreferenceState in a private SharedPreferences file and reads
 * them back. load builds a state from the stored values and falls back, key by key, to the same
 * defaults the data class declares, so a store with no keys gives the same result as
 * DataTagPreferenceState(). save writes all four flags in one editor batch. The key strings in the
 * companion are the stored identity of each flag: renaming one leaves the value saved under the
 * old key unread.
 */
package br.com.valratix.datatag.preferences

import android.content.Context
import android.content.SharedPreferences

class DataTagPreferences(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app, and every instance built from any
     * Context opens the same named file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Each fallback must match the data class default for the same flag, or a first launch would
     * differ from a new DataTagPreferenceState(): with nothing stored this returns true, true,
     * true, false.
     */
    fun load(): DataTagPreferenceState =
        DataTagPreferenceState(
            confirmBeforePrint = preferences.getBoolean(KEY_CONFIRM_BEFORE_PRINT, true),
            returnToLabelAfterPrint = preferences.getBoolean(KEY_RETURN_TO_LABEL_AFTER_PRINT, true),
            clearQuantityAfterPrint = preferences.getBoolean(KEY_CLEAR_QUANTITY_AFTER_PRINT, true),
            rememberLastQuantity = preferences.getBoolean(KEY_REMEMBER_LAST_QUANTITY, false),
        )

    fun save(state: DataTagPreferenceState) {
        // The four puts go into one editor, and apply updates the in-memory values at once while
        // writing to disk in the background, so a load right after save already sees the new
        // state.
        preferences.edit()
            .putBoolean(KEY_CONFIRM_BEFORE_PRINT, state.confirmBeforePrint)
            .putBoolean(KEY_RETURN_TO_LABEL_AFTER_PRINT, state.returnToLabelAfterPrint)
            .putBoolean(KEY_CLEAR_QUANTITY_AFTER_PRINT, state.clearQuantityAfterPrint)
            .putBoolean(KEY_REMEMBER_LAST_QUANTITY, state.rememberLastQuantity)
            .apply()
    }

    /**
     * Private, so only this class reads or writes these keys.
     */
    private companion object {
        const val PREFERENCES_NAME = "datatag_preferences"
        const val KEY_CONFIRM_BEFORE_PRINT = "confirm_before_print"
        const val KEY_RETURN_TO_LABEL_AFTER_PRINT = "return_to_label_after_print"
        const val KEY_CLEAR_QUANTITY_AFTER_PRINT = "clear_quantity_after_print"
        const val KEY_REMEMBER_LAST_QUANTITY = "remember_last_quantity"
    }
}
