package br.com.valratix.datatag.labels.storage

import android.content.Context
import android.content.SharedPreferences
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelElement
import br.com.valratix.datatag.labels.model.LabelElementType
import br.com.valratix.datatag.labels.model.LabelPurpose
import br.com.valratix.datatag.labels.model.LabelTextAlignment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Labels of one company, as a JSON array in its own preferences file. A null companyId is the file
 * used before any company existed.
 */
class LabelStorage(
    context: Context,
    companyId: String?
) {
    /**
     * Example: company id "abc" uses the file datatag_labels_abc.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "datatag_labels_${companyId ?: "default"}",
        Context.MODE_PRIVATE
    )

    /** Most recently changed first. Unparsable data reads as an empty list. */
    @Synchronized
    fun list(): List<LabelDocument> {
        // With no stored key there are no labels yet.
        val raw = preferences.getString(KEY_LABELS, null) ?: return emptyList()
        // If any one label or element fails to parse, for example because a required key is
        // missing or an enum name is unknown, the whole list is dropped, not just that entry.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index -> array.getJSONObject(index).toDocument() }
        }.getOrDefault(emptyList()).sortedByDescending { it.updatedAt }
    }

    /**
     * Reads and parses the whole file on every call; the locking comes from list.
     */
    fun find(id: String): LabelDocument? = list().firstOrNull { it.id == id }

    /** Replaces the label with the same id, stamping updatedAt. */
    @Synchronized
    fun save(label: LabelDocument): LabelDocument {
        // The time comes from the clock, so any updatedAt the caller set is replaced; callers
        // should keep the returned copy, which holds the stored value.
        val saved = label.copy(updatedAt = System.currentTimeMillis())
        // Removing any entry with the same id before appending keeps ids unique. The order in the
        // file does not matter, because list sorts by updatedAt.
        write(list().filterNot { it.id == saved.id } + saved)
        return saved
    }

    @Synchronized
    fun delete(id: String) {
        // An unknown id writes the same list back unchanged.
        write(list().filterNot { it.id == id })
    }

    /** Saves a copy of sourceId under a new id and name; null when the source does not exist. */
    @Synchronized
    fun duplicate(sourceId: String, duplicateId: String, duplicateName: String): LabelDocument? {
        // If duplicateId matches an existing label, save replaces that label. The copy gets a new
        // updatedAt, so it comes first in list.
        val source = find(sourceId) ?: return null
        return save(source.copy(id = duplicateId, name = duplicateName))
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * list call right after this one already sees the change.
     */
    private fun write(labels: List<LabelDocument>) {
        val array = JSONArray()
        labels.forEach { array.put(it.toJson()) }
        preferences.edit().putString(KEY_LABELS, array.toString()).apply()
    }

    private fun LabelDocument.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("widthMm", widthMm.toDouble())
        .put("heightMm", heightMm.toDouble())
        .put("purpose", purpose.name)
        .put("presetId", presetId ?: JSONObject.NULL)
        .put("expiryDays", expiryDays ?: JSONObject.NULL)
        .put("updatedAt", updatedAt)
        .put("elements", JSONArray().apply {
            elements.forEach { element ->
                put(JSONObject()
                    .put("id", element.id)
                    .put("type", element.type.name)
                    .put("xMm", element.xMm.toDouble())
                    .put("yMm", element.yMm.toDouble())
                    .put("widthMm", element.widthMm.toDouble())
                    .put("heightMm", element.heightMm.toDouble())
                    .put("content", element.content)
                    .put("fontSizePt", element.fontSizePt.toDouble())
                    .put("bold", element.bold)
                    .put("alignment", element.alignment.name)
                    .put("rotationDegrees", element.rotationDegrees))
            }
        })

    /**
     * Required keys are the label's id, name and two sizes, plus each element's id, type, position
     * and size; a missing one throws. Other fields fall back to defaults: font 8 pt, alignment
     * LEFT, purpose COMMERCIAL, rotation 0, bold false and updatedAt 0.
     */
    private fun JSONObject.toDocument(): LabelDocument {
        val elements = optJSONArray("elements") ?: JSONArray()
        return LabelDocument(
            id = getString("id"),
            name = getString("name"),
            widthMm = getDouble("widthMm").toFloat(),
            heightMm = getDouble("heightMm").toFloat(),
            elements = List(elements.length()) { index ->
                val element = elements.getJSONObject(index)
                LabelElement(
                    id = element.getString("id"),
                    type = LabelElementType.valueOf(element.getString("type")),
                    xMm = element.getDouble("xMm").toFloat(),
                    yMm = element.getDouble("yMm").toFloat(),
                    widthMm = element.getDouble("widthMm").toFloat(),
                    heightMm = element.getDouble("heightMm").toFloat(),
                    content = element.optString("content"),
                    fontSizePt = element.optDouble("fontSizePt", 8.0).toFloat(),
                    bold = element.optBoolean("bold"),
                    alignment = LabelTextAlignment.valueOf(element.optString("alignment", "LEFT")),
                    rotationDegrees = element.optInt("rotationDegrees")
                )
            },
            purpose = LabelPurpose.valueOf(optString("purpose", LabelPurpose.COMMERCIAL.name)),
            presetId = optString("presetId").takeUnless { isNull("presetId") || it.isBlank() },
            expiryDays = if (isNull("expiryDays")) null else optInt("expiryDays"),
            updatedAt = optLong("updatedAt")
        )
    }

    /**
     * KEY_LABELS is the single preference key that holds the whole array.
     */
    companion object {
        private const val KEY_LABELS = "labels"
    }
}
