/*
 * Stores a list of companies as one JSON array string in private SharedPreferences, along with the
 * id of the active company. Every read re-parses the whole array through list(), and every save
 * rewrites the whole array through persist, replacing any entry with the same id. save normalizes
 * fields before writing and marks the saved company active when none is set. setActiveCompany only
 * accepts ids already in the stored list, so save must persist before it selects.
 */
package br.com.valratix.datatag.company.storage

import android.content.Context
import android.content.SharedPreferences
import br.com.valratix.datatag.company.model.Company
import org.json.JSONArray
import org.json.JSONObject

class CompanyStorage(context: Context) {
    /**
     * Uses the application context so this object keeps no reference to a shorter-lived context.
     */
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun list(): List<Company> {
        // With no stored value the list is empty. Any parse failure, such as a missing id or name,
        // also gives an empty list through getOrDefault, so one bad entry hides every company.
        val serialized = preferences.getString(KEY_COMPANIES, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(serialized)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        Company(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            legalName = item.optionalString("legalName"),
                            cnpj = item.optionalString("cnpj"),
                            stateRegistration = item.optionalString("stateRegistration"),
                            phone = item.optionalString("phone"),
                            email = item.optionalString("email"),
                            postalCode = item.optionalString("postalCode"),
                            street = item.optionalString("street"),
                            number = item.optionalString("number"),
                            complement = item.optionalString("complement"),
                            district = item.optionalString("district"),
                            city = item.optionalString("city"),
                            state = item.optionalString("state"),
                            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = item.optLong("updatedAt", item.optLong("createdAt", System.currentTimeMillis()))
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(company: Company) {
        // Digit-only fields drop formatting: a phone "(11) 9876-5432" becomes "1198765432". Values
        // that end up blank become null. createdAt is kept as the caller passed it.
        val normalized = company.copy(
            name = company.name.trim(),
            legalName = company.legalName.clean(),
            cnpj = company.cnpj?.filter { it.isDigit() }.clean(),
            stateRegistration = company.stateRegistration.clean(),
            phone = company.phone?.filter { it.isDigit() }.clean(),
            email = company.email?.trim()?.lowercase().clean(),
            postalCode = company.postalCode?.filter { it.isDigit() }.clean(),
            street = company.street.clean(),
            number = company.number.clean(),
            complement = company.complement.clean(),
            district = company.district.clean(),
            city = company.city.clean(),
            state = company.state?.trim()?.uppercase().clean(),
            updatedAt = System.currentTimeMillis()
        )
        // The old entry is removed by id and the new one appended, so an edited company moves to
        // the end of the list.
        persist(list().filterNot { it.id == normalized.id } + normalized)
        // Runs after persist because setActiveCompany only accepts an id that is already stored.
        if (activeCompanyId() == null) setActiveCompany(normalized.id)
    }

    fun activeCompanyId(): String? = preferences.getString(KEY_ACTIVE_COMPANY_ID, null)

    fun activeCompany(): Company? {
        val activeId = activeCompanyId() ?: return null
        // Returns null when the stored active id no longer matches any company in the list.
        return list().firstOrNull { it.id == activeId }
    }

    fun setActiveCompany(companyId: String) {
        // An unknown id is ignored, so the previous selection stays.
        if (list().any { it.id == companyId }) {
            preferences.edit().putString(KEY_ACTIVE_COMPANY_ID, companyId).apply()
        }
    }

    private fun persist(companies: List<Company>) {
        val array = JSONArray().apply {
            companies.forEach { company ->
                put(JSONObject()
                    .put("id", company.id)
                    .put("name", company.name)
                    .putNullable("legalName", company.legalName)
                    .putNullable("cnpj", company.cnpj)
                    .putNullable("stateRegistration", company.stateRegistration)
                    .putNullable("phone", company.phone)
                    .putNullable("email", company.email)
                    .putNullable("postalCode", company.postalCode)
                    .putNullable("street", company.street)
                    .putNullable("number", company.number)
                    .putNullable("complement", company.complement)
                    .putNullable("district", company.district)
                    .putNullable("city", company.city)
                    .putNullable("state", company.state)
                    .put("createdAt", company.createdAt)
                    .put("updatedAt", company.updatedAt))
            }
        }
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // the list() call in save sees the new entry.
        preferences.edit().putString(KEY_COMPANIES, array.toString()).apply()
    }

    /**
     * Treats a missing key, a blank value and the literal text "null" as null, and trims
     * everything else.
     */
    private fun JSONObject.optionalString(name: String): String? = optString(name, "").trim().takeIf { it.isNotEmpty() && it != "null" }

    private fun JSONObject.putNullable(name: String, value: String?): JSONObject = apply {
        // Blank values are left out of the JSON, and optionalString reads them back as null.
        if (value.isNullOrBlank()) remove(name) else put(name, value)
    }

    /**
     * Trims the text, and an empty result becomes null.
     */
    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        private const val PREFERENCES_NAME = "datatag_companies"
        private const val KEY_COMPANIES = "companies"
        private const val KEY_ACTIVE_COMPANY_ID = "active_company_id"
    }
}
