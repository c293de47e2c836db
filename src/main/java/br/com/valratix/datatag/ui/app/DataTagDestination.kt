package br.com.valratix.datatag.ui.app

/** The four tabs of the bottom bar, then the screens opened from them. */
enum class DataTagDestination {
    LABELS,
    QUEUE,
    PRINTERS,
    SETTINGS,
    NEW_LABEL,
    EDIT_LABEL,
    SETTINGS_PREFERENCES,
    SETTINGS_COMPANY,
    SETTINGS_SUBSCRIPTION,
    SETTINGS_CONEXAO,
    SETTINGS_ABOUT
}
