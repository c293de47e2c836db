package br.com.valratix.datatag.company.model

/**
 * A company the labels are printed for. Optional fields are null when not informed; CompanyStorage
 * keeps document, phone and postal code as digits only.
 */
data class Company(
    val id: String,
    val name: String,
    val legalName: String? = null,
    val cnpj: String? = null,
    val stateRegistration: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val postalCode: String? = null,
    val street: String? = null,
    val number: String? = null,
    val complement: String? = null,
    val district: String? = null,
    val city: String? = null,
    val state: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
)
