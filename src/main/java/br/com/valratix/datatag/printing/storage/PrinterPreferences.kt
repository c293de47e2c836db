/*
 * Stores one printer profile per company in a private SharedPreferences file and rebuilds it on
 * demand. Each profile field is flattened into its own key. Every key goes through key(), which
 * appends the companyId, so instances for different companies share the file but never read each
 * other's entries. save sets a configured flag that hasPrinter and load check before anything
 * else, and clear removes the same set of keys that save writes.
 */
package br.com.valratix.datatag.printing.storage

import android.content.Context
import android.content.SharedPreferences
import br.com.valratix.datatag.printing.model.PrinterMedia
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import br.com.valratix.datatag.printing.model.PrinterTransport

class PrinterPreferences(
    context: Context,
    private val companyId: String? = null,
) {
    /**
     * The application context is used so that this object does not keep the caller's context
     * alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun hasPrinter(): Boolean {
        return preferences.getBoolean(key(KEY_CONFIGURED), false)
    }

    /**
     * All writes share one editor and are committed together by apply(), which persists
     * asynchronously. Enums are stored by constant name, and null dimensions remove their key
     * instead of writing a value.
     */
    fun save(printer: PrinterProfile) {
        preferences.edit()
            .putBoolean(key(KEY_CONFIGURED), true)
            .putString(key(KEY_ID), printer.id)
            .putString(key(KEY_NAME), printer.name)
            .putString(key(KEY_TRANSPORT), printer.transport.name)
            .putString(key(KEY_PROTOCOL), printer.protocol.name)
            .putString(key(KEY_MEDIA), printer.media.name)
            .putString(key(KEY_BLUETOOTH_ADDRESS), printer.bluetoothAddress)
            .putString(key(KEY_NETWORK_HOST), printer.networkHost)
            .putInt(key(KEY_NETWORK_PORT), printer.networkPort)
            .putString(key(KEY_NETWORK_MAC), printer.networkMac)
            .putNullableInt(key(KEY_WIDTH_MM), printer.widthMm)
            .putNullableInt(key(KEY_HEIGHT_MM), printer.heightMm)
            .putInt(key(KEY_DPI), printer.dpi)
            .putBoolean(key(KEY_AUTO_CUT), printer.autoCut)
            .putString(key(KEY_ENCODING), printer.encoding)
            .putBoolean(key(KEY_IS_DEFAULT), printer.isDefault)
            .putString(key(KEY_MODEL_PRESET), printer.modelPresetId)
            .apply()
    }

    fun load(): PrinterProfile? {
        if (!hasPrinter()) return null

        // If any of transport, protocol or media is missing or no longer matches a constant name,
        // the whole profile is rejected with null rather than being rebuilt with a guessed value.
        val transport = preferences.getString(key(KEY_TRANSPORT), null)
            ?.let { enumValueOrNull<PrinterTransport>(it) }
            ?: return null
        val protocol = preferences.getString(key(KEY_PROTOCOL), null)
            ?.let { enumValueOrNull<PrinterProtocol>(it) }
            ?: return null
        val media = preferences.getString(key(KEY_MEDIA), null)
            ?.let { enumValueOrNull<PrinterMedia>(it) }
            ?: return null

        // Fields that are missing from storage fall back to these defaults: port 9100, encoding
        // "CP860", isDefault true.
        return PrinterProfile(
            id = preferences.getString(key(KEY_ID), null) ?: "default",
            name = preferences.getString(key(KEY_NAME), null) ?: "Impressora",
            transport = transport,
            protocol = protocol,
            media = media,
            bluetoothAddress = preferences.getString(key(KEY_BLUETOOTH_ADDRESS), null),
            networkHost = preferences.getString(key(KEY_NETWORK_HOST), null),
            networkPort = preferences.getInt(key(KEY_NETWORK_PORT), 9100),
            networkMac = preferences.getString(key(KEY_NETWORK_MAC), null),
            widthMm = preferences.getNullableInt(key(KEY_WIDTH_MM)),
            heightMm = preferences.getNullableInt(key(KEY_HEIGHT_MM)),
            dpi = preferences.getInt(key(KEY_DPI), 203).takeIf { it > 0 } ?: 203,
            autoCut = preferences.getBoolean(key(KEY_AUTO_CUT), false),
            encoding = preferences.getString(key(KEY_ENCODING), null) ?: "CP860",
            isDefault = preferences.getBoolean(key(KEY_IS_DEFAULT), true),
            modelPresetId = preferences.getString(key(KEY_MODEL_PRESET), null),
        )
    }

    fun clear() {
        preferences.edit().apply {
            // This list has to match the keys written by save. Any key left out would stay behind
            // after clear.
            listOf(
                KEY_CONFIGURED,
                KEY_ID,
                KEY_NAME,
                KEY_TRANSPORT,
                KEY_PROTOCOL,
                KEY_MEDIA,
                KEY_BLUETOOTH_ADDRESS,
                KEY_NETWORK_HOST,
                KEY_NETWORK_PORT,
                KEY_NETWORK_MAC,
                KEY_WIDTH_MM,
                KEY_HEIGHT_MM,
                KEY_DPI,
                KEY_AUTO_CUT,
                KEY_ENCODING,
                KEY_IS_DEFAULT,
                KEY_MODEL_PRESET,
            ).forEach { remove(key(it)) }
        }.apply()
    }

    private fun key(base: String): String {
        // For example, companyId "42" turns "dpi" into "dpi_42". A null or blank companyId uses
        // the bare key, which is one slot shared by every unscoped instance.
        return if (companyId.isNullOrBlank()) base else "${base}_$companyId"
    }

    /**
     * Names are compared exactly and case-sensitively. Unlike valueOf, an unknown name returns
     * null instead of throwing.
     */
    private inline fun <reified T : Enum<T>> enumValueOrNull(value: String?): T? {
        if (value == null) return null
        return enumValues<T>().firstOrNull { it.name == value }
    }

    private fun SharedPreferences.Editor.putNullableInt(key: String, value: Int?): SharedPreferences.Editor {
        // Removing the key on null lets getNullableInt tell "no value" apart from a stored number.
        return if (value == null) remove(key) else putInt(key, value)
    }

    private fun SharedPreferences.getNullableInt(key: String): Int? {
        // The contains check keeps a stored 0 distinct from a missing entry. The 0 default is
        // never returned for an absent key.
        return if (contains(key)) getInt(key, 0) else null
    }

    companion object {
        /**
         * Renaming this file or any key constant below would make profiles that were already saved
         * invisible to load.
         */
        private const val FILE_NAME = "datatag_printer_preferences"
        private const val KEY_CONFIGURED = "configured"
        private const val KEY_ID = "id"
        private const val KEY_NAME = "name"
        private const val KEY_TRANSPORT = "transport"
        private const val KEY_PROTOCOL = "protocol"
        private const val KEY_MEDIA = "media"
        private const val KEY_BLUETOOTH_ADDRESS = "bluetooth_address"
        private const val KEY_NETWORK_HOST = "network_host"
        private const val KEY_NETWORK_PORT = "network_port"
        private const val KEY_NETWORK_MAC = "network_mac"
        private const val KEY_WIDTH_MM = "width_mm"
        private const val KEY_HEIGHT_MM = "height_mm"
        private const val KEY_DPI = "dpi"
        private const val KEY_AUTO_CUT = "auto_cut"
        private const val KEY_ENCODING = "encoding"
        private const val KEY_IS_DEFAULT = "is_default"
        private const val KEY_MODEL_PRESET = "model_preset"
    }
}
