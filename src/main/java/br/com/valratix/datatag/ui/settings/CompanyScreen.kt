/*
 * Shows a settings screen that lists the stored companies, lets the user pick which one is active,
 * and opens a dialog to add or edit a company. CompanyScreen loads the list and the active id from
 * CompanyStorage into remembered state. Every change, whether selecting a card or saving from the
 * dialog, is written to storage first and then reloaded through refresh, so the UI always shows
 * what storage returns. The editor dialog keeps its own state for each field, strips non-digits or
 * non-letters as the user types, and builds a Company only when its validation flags enable the
 * save button. After each select or save, onSelect receives the id that storage then reports as
 * active, which can be null.
 */
package br.com.valratix.datatag.ui.settings

import android.util.Patterns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.valratix.datatag.company.model.Company
import br.com.valratix.datatag.company.storage.CompanyStorage
import br.com.valratix.datatag.ui.components.DataTagBackButton
import java.util.Locale
import java.util.UUID

@Composable
fun CompanyScreen(
    storage: CompanyStorage,
    onBack: () -> Unit,
    onSelect: (String?) -> Unit = {}
) {
    // These values are read from storage only on the first composition; after that they change
    // only through refresh.
    val companies = remember { mutableStateOf(storage.list()) }
    val activeId = remember { mutableStateOf<String?>(storage.activeCompanyId()) }
    // The two flags act as a pair: showEditor true with editing null opens the dialog in add mode,
    // and a non-null editing opens it in edit mode for that company. Dismissing and saving both
    // clear the pair.
    val editing = remember { mutableStateOf<Company?>(null) }
    val showEditor = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        DataTagBackButton(onBack = onBack)

        Text("Empresa", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Gerencie os dados das empresas vinculadas e escolha qual está ativa no DataTag.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        if (companies.value.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
            ) {
                Text("Nenhuma empresa cadastrada.", modifier = Modifier.padding(16.dp))
            }
        } else {
            // A card counts as active only when its id equals the loaded active id, so no card is
            // highlighted while activeId is null.
            companies.value.forEach { company ->
                val isActive = company.id == activeId.value
                // Selection first writes to storage, then reloads, then reports storage's active
                // id rather than company.id. The caller therefore sees whatever storage actually
                // recorded.
                CompanyCard(
                    company = company,
                    active = isActive,
                    onSelect = {
                        storage.setActiveCompany(company.id)
                        refresh(storage, companies, activeId)
                        onSelect(storage.activeCompanyId())
                    },
                    onEdit = {
                        editing.value = company
                        showEditor.value = true
                    }
                )
            }
        }

        // Setting editing to null here makes the dialog open in add mode even if an earlier edit
        // left a company behind.
        Button(
            onClick = {
                editing.value = null
                showEditor.value = true
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Adicionar empresa")
        }
    }

    // The dialog is composed outside the scrolling Column and only while showEditor is true.
    // Hiding it drops its remembered field state, so each opening starts from the company's stored
    // values.
    if (showEditor.value) {
        // Saving closes the dialog, reloads from storage and calls onSelect again, even when the
        // active company did not change.
        CompanyEditorDialog(
            company = editing.value,
            onDismiss = {
                showEditor.value = false
                editing.value = null
            },
            onSave = { company ->
                storage.save(company)
                showEditor.value = false
                editing.value = null
                refresh(storage, companies, activeId)
                onSelect(storage.activeCompanyId())
            }
        )
    }
}

/**
 * Reloads both the list and the active id from storage, so a save or a selection shows up on
 * screen without being tracked locally.
 */
private fun refresh(
    storage: CompanyStorage,
    companies: MutableState<List<Company>>,
    activeId: MutableState<String?>
) {
    companies.value = storage.list()
    activeId.value = storage.activeCompanyId()
}

@Composable
private fun CompanyCard(
    company: Company,
    active: Boolean,
    onSelect: () -> Unit,
    onEdit: () -> Unit
) {
    // The whole card and the radio button both call onSelect. Only the edit icon opens the editor.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        colors = CardDefaults.cardColors(
            containerColor = if (active) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainer
            }
        )
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Business, null)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(company.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // The legal name gets its own line only when it is non-blank and differs from the
                // trade name, so the same text is not shown twice.
                if (!company.legalName.isNullOrBlank() && company.legalName != company.name) {
                    Text(company.legalName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // formatCnpj adds punctuation only to 14-digit values. Any other length is shown
                // as bare digits.
                if (company.cnpj != null) {
                    Text("CNPJ ${formatCnpj(company.cnpj)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The location line needs a non-null city. With city "Campinas" and state "SP" it
                // reads "Campinas / SP". With a blank city and state "SP" it reads "SP". With a
                // null city nothing is shown, whatever the state.
                company.city?.let { city ->
                    val location = listOfNotNull(city.takeIf { it.isNotBlank() }, company.state?.takeIf { it.isNotBlank() })
                        .joinToString(" / ")
                    if (location.isNotBlank()) {
                        Text(
                            location,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                if (active) {
                    Text("Empresa ativa", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                }
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Default.Edit, contentDescription = "Editar")
            }
            RadioButton(selected = active, onClick = onSelect)
        }
    }
}

@Composable
private fun CompanyEditorDialog(
    company: Company?,
    onDismiss: () -> Unit,
    onSave: (Company) -> Unit
) {
    // Each field is keyed by company?.id, so pointing the dialog at a different company, or
    // switching to add mode, resets every field to that company's values, or to empty ones.
    val name = remember(company?.id) { mutableStateOf(company?.name.orEmpty()) }
    val legalName = remember(company?.id) { mutableStateOf(company?.legalName.orEmpty()) }
    val cnpj = remember(company?.id) { mutableStateOf(company?.cnpj.orEmpty()) }
    val stateRegistration = remember(company?.id) { mutableStateOf(company?.stateRegistration.orEmpty()) }
    val phone = remember(company?.id) { mutableStateOf(company?.phone.orEmpty()) }
    val email = remember(company?.id) { mutableStateOf(company?.email.orEmpty()) }
    val postalCode = remember(company?.id) { mutableStateOf(company?.postalCode.orEmpty()) }
    val street = remember(company?.id) { mutableStateOf(company?.street.orEmpty()) }
    val number = remember(company?.id) { mutableStateOf(company?.number.orEmpty()) }
    val complement = remember(company?.id) { mutableStateOf(company?.complement.orEmpty()) }
    val district = remember(company?.id) { mutableStateOf(company?.district.orEmpty()) }
    val city = remember(company?.id) { mutableStateOf(company?.city.orEmpty()) }
    val state = remember(company?.id) { mutableStateOf(company?.state.orEmpty()) }
    // These normalized copies are recomputed on every recomposition. The input filters already
    // strip most characters, but this also cleans the initial values loaded from an existing
    // company, which never passed through those filters.
    val normalizedCnpj = cnpj.value.filter { it.isDigit() }
    val normalizedPhone = phone.value.filter { it.isDigit() }
    val normalizedPostalCode = postalCode.value.filter { it.isDigit() }
    // Only letters are kept, the first two are taken and they are uppercased. For example, "s.p."
    // becomes "SP".
    val normalizedState = state.value.filter { it.isLetter() }.take(2).uppercase()
    // An empty CNPJ is allowed; otherwise it must be exactly 14 digits. With 12 digits, cnpjValid
    // is false, the save button is disabled and the field shows its error text.
    val cnpjValid = normalizedCnpj.isEmpty() || normalizedCnpj.length == 14
    val postalCodeValid = normalizedPostalCode.isEmpty() || normalizedPostalCode.length == 8
    // The email is trimmed before it is matched against Android's EMAIL_ADDRESS pattern, and a
    // blank email counts as valid.
    val emailValid = email.value.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()
    // A single letter, such as "S", fails this check. Zero or two letters pass.
    val stateValid = normalizedState.isEmpty() || normalizedState.length == 2
    // Only the trade name is required. The phone is never validated beyond the digit filter in its
    // input.
    val canSave = name.value.isNotBlank() && cnpjValid && postalCodeValid && emailValid && stateValid

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = canSave,
                onClick = {
                    val now = System.currentTimeMillis()
                    onSave(
                        Company(
                            id = company?.id ?: UUID.randomUUID().toString(),
                            name = name.value.trim(),
                            legalName = legalName.value.nullIfBlank(),
                            cnpj = normalizedCnpj.nullIfBlank(),
                            stateRegistration = stateRegistration.value.nullIfBlank(),
                            phone = normalizedPhone.nullIfBlank(),
                            email = email.value.trim().lowercase(Locale.ROOT).nullIfBlank(),
                            postalCode = normalizedPostalCode.nullIfBlank(),
                            street = street.value.nullIfBlank(),
                            number = number.value.nullIfBlank(),
                            complement = complement.value.nullIfBlank(),
                            district = district.value.nullIfBlank(),
                            city = city.value.nullIfBlank(),
                            state = normalizedState.nullIfBlank(),
                            createdAt = company?.createdAt ?: now,
                            updatedAt = now
                        )
                    )
                }
            ) {
                Text("Salvar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancelar")
            }
        },
        title = {
            Text(if (company == null) "Adicionar empresa" else "Editar empresa")
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Identificação", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nome fantasia") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = legalName.value,
                    onValueChange = { legalName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Razão social") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = cnpj.value,
                    onValueChange = { cnpj.value = it.filter { char -> char.isDigit() }.take(14) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("CNPJ") },
                    supportingText = {
                        if (!cnpjValid) Text("CNPJ deve ter 14 dígitos.")
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    singleLine = true
                )
                OutlinedTextField(
                    value = stateRegistration.value,
                    onValueChange = { stateRegistration.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Inscrição estadual") },
                    singleLine = true
                )

                Text("Contato", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it.filter { char -> char.isDigit() }.take(13) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Telefone") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("E-mail") },
                    supportingText = {
                        if (!emailValid) Text("Informe um e-mail válido.")
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )

                Text("Endereço", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    value = postalCode.value,
                    onValueChange = { postalCode.value = it.filter { char -> char.isDigit() }.take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("CEP") },
                    supportingText = {
                        if (!postalCodeValid) Text("CEP deve ter 8 dígitos.")
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                OutlinedTextField(
                    value = street.value,
                    onValueChange = { street.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Logradouro") },
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedTextField(
                        value = number.value,
                        onValueChange = { number.value = it },
                        modifier = Modifier.weight(0.35f),
                        label = { Text("Número") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = complement.value,
                        onValueChange = { complement.value = it },
                        modifier = Modifier.weight(0.65f),
                        label = { Text("Complemento") },
                        singleLine = true
                    )
                }
                OutlinedTextField(
                    value = district.value,
                    onValueChange = { district.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Bairro") },
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedTextField(
                        value = city.value,
                        onValueChange = { city.value = it },
                        modifier = Modifier.weight(0.75f),
                        label = { Text("Cidade") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = state.value,
                        onValueChange = { state.value = it.filter { char -> char.isLetter() }.take(2).uppercase() },
                        modifier = Modifier.weight(0.25f),
                        label = { Text("UF") },
                        supportingText = {
                            if (!stateValid) Text("UF inválida.")
                        },
                        singleLine = true
                    )
                }
            }
        }
    )
}

/**
 * Because it trims before the empty check, non-blank values come back trimmed too. For example, "
 * Centro " is saved as "Centro", and "   " as null.
 */
private fun String.nullIfBlank(): String? = trim().ifEmpty { null }

/**
 * Only digits are kept. An input that then has exactly 14 digits is split 2-3-3-4-2, so
 * "12345678000190" becomes "12.345.678/0001-90". Any other length is returned as bare digits, with
 * no error.
 */
private fun formatCnpj(value: String): String {
    val digits = value.filter { it.isDigit() }
    if (digits.length != 14) return digits
    return "${digits.substring(0, 2)}.${digits.substring(2, 5)}.${digits.substring(5, 8)}/${digits.substring(8, 12)}-${digits.substring(12, 14)}"
}
