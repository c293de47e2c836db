/*
 * Fills placeholder elements on a label with the company name, the company's city and state, the
 * current date and time, and an expiry date. resolve works out every value once from the company
 * and `now`. It then returns a copy of the document in which resolveElement has rewritten each
 * element whose content starts with a known key before a colon. The key is kept in the new
 * content, so a resolved document can be passed through resolve again.
 */
package br.com.valratix.datatag.printing.resolver

import br.com.valratix.datatag.company.model.Company
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelElement
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object LabelPrintResolver {
    private val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    fun resolve(
        document: LabelDocument,
        company: Company?,
        now: LocalDateTime = LocalDateTime.now(),
    ): LabelDocument {
        val header = company?.name?.trim().orEmpty()
        val location = resolveLocation(company)
        val date = now.format(dateFormatter)
        val time = now.format(timeFormatter)
        // Expiry counts calendar days from today's date, so expiryDays 3 gives the date three days
        // after `now` in dd/MM/yyyy. A null, zero or negative value gives an empty string.
        val expiry = document.expiryDays
            ?.takeIf { it > 0 }
            ?.let { now.toLocalDate().plusDays(it.toLong()).format(dateFormatter) }.orEmpty()

        return document.copy(
            elements = document.elements.map { element ->
                resolveElement(
                    element = element,
                    header = header,
                    location = location,
                    date = date,
                    time = time,
                    expiry = expiry,
                )
            },
        )
    }

    private fun resolveElement(
        element: LabelElement,
        header: String,
        location: String,
        date: String,
        time: String,
        expiry: String,
    ): LabelElement {
        val separatorIndex = element.content.indexOf(':')
        // A missing colon (-1) or a colon at position 0 (empty key) means the element is not a
        // placeholder, and it is returned untouched.
        if (separatorIndex <= 0) return element

        val key = element.content.substring(0, separatorIndex).trim()
        // Everything after the colon is discarded, so "date:anything" becomes "date:" plus today's
        // date. An unknown key leaves the function through the non-local return with the original
        // element.
        val replacement = when (key) {
            "header" -> header
            "location" -> location
            "date" -> date
            "time" -> time
            "manufacturing" -> "Fab. $date"
            "expiry" -> if (expiry.isBlank()) "" else "Val. $expiry"
            else -> return element
        }

        return element.copy(content = "$key:$replacement")
    }

    private fun resolveLocation(company: Company?): String {
        if (company == null) return ""

        val city = company.city?.trim().orEmpty()
        val state = company.state?.trim()?.uppercase().orEmpty()

        // For example, city " Recife " with state "pe" gives "Recife/PE". If only one part is
        // present, it is used alone.
        return when {
            city.isNotBlank() && state.isNotBlank() -> "$city/$state"
            city.isNotBlank() -> city
            state.isNotBlank() -> state
            else -> ""
        }
    }
}
