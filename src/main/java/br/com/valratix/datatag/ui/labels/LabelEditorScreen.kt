/*
 * Provides a label editor screen that turns form fields into a laid-out label document. Each
 * field's text lives in remembered state keyed on the initial document's id and updatedAt. On
 * every recomposition, buildDocument combines that state with the company data into a fresh
 * LabelDocument whose elements are placed by buildCounterElements and addCounterElement. Each
 * element carries its field key as a "key:" prefix in its content; semanticContent reads that
 * prefix back when the screen opens, and displayContent strips it for drawing. PhysicalLabelCanvas
 * scales millimetre positions onto the preview, and saving rebuilds the document, checks that some
 * content exists and hands it to onSave.
 */
package br.com.valratix.datatag.ui.labels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.valratix.datatag.company.model.Company
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelElement
import br.com.valratix.datatag.labels.model.LabelElementType
import br.com.valratix.datatag.labels.model.LabelPurpose
import br.com.valratix.datatag.labels.model.LabelTextAlignment
import br.com.valratix.datatag.ui.components.DataTagBackButton

import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Editor for one label. It keeps one state per form field, rebuilds the preview document on each
 * recomposition, and calls onSave only after the Continuar button finds at least one piece of
 * content; onBack is only passed on to the back button.
 */
@Composable
fun LabelEditorScreen(
    initial: LabelDocument,
    company: Company?,
    onBack: () -> Unit,
    onSave: (LabelDocument) -> Unit
) {
    // Keying every remember on initial.id and initial.updatedAt resets all form state when a
    // different or newer document is passed in; with plain remember the form would keep showing
    // the earlier document's values.
    val labelDocument = remember(initial.id, initial.updatedAt) { mutableStateOf(initial) }
    val productText = remember(initial.id, initial.updatedAt) {
        // The product is recovered from the element whose content starts with "product:", so a
        // document without such an element opens with an empty field.
        mutableStateOf(semanticContent(initial, "product"))
    }
    val descriptionText = remember(initial.id, initial.updatedAt) {
        mutableStateOf(semanticContent(initial, "description"))
    }
    val priceText = remember(initial.id, initial.updatedAt) {
        // The stored price is reformatted from its digits alone, so "R$ 12,50" stays "R$ 12,50"
        // and "1250" also becomes "R$ 12,50".
        mutableStateOf(normalizeStoredPrice(semanticContent(initial, "price")))
    }
    val barcodeText = remember(initial.id, initial.updatedAt) {
        mutableStateOf(semanticContent(initial, "barcode"))
    }
    val barcodeModeState = remember(initial.id, initial.updatedAt) {
        // The mode always starts at TYPE, even when the stored code was generated earlier.
        mutableStateOf(BarcodeInputMode.TYPE)
    }
    // Every handler that edits the barcode keeps this draft equal to barcodeText; it is a separate
    // state so the GENERATE chip can reuse an existing draft instead of making a new code.
    val barcodeDraftText = remember(initial.id, initial.updatedAt) {
        mutableStateOf(semanticContent(initial, "barcode"))
    }
    val selectedExpiryDays = remember(initial.id, initial.updatedAt) {
        mutableStateOf(initial.expiryDays)
    }
    val customExpiryDays = remember(initial.id, initial.updatedAt) {
        // Only a stored value outside the preset chips 2, 3, 7 and 14 pre-fills the custom field,
        // so 30 gives "30", while 7 or null gives an empty string.
        mutableStateOf(initial.expiryDays?.takeIf { it !in listOf(2, 3, 7, 14) }?.toString().orEmpty())
    }
    // The custom entry stays open while its days are typed, even when they are empty or match a
    // preset chip.
    val customExpirySelected = remember(initial.id, initial.updatedAt) {
        // The custom chip therefore starts selected exactly when the stored days matched no
        // preset.
        mutableStateOf(customExpiryDays.value.isNotEmpty())
    }
    // The message is not keyed on the document, so it survives a document change; every edit
    // handler clears it.
    val message = remember {
        mutableStateOf<String?>(null)
    }
    // This is rebuilt on every recomposition, so the preview follows each keystroke and the
    // manufacturing time is read from the clock again each time.
    val currentDocument = buildDocument(
        company = company,
        selectedExpiryDays = selectedExpiryDays,
        labelDocument = labelDocument,
        productText = productText,
        descriptionText = descriptionText,
        priceText = priceText,
        barcodeText = barcodeText
    )
    // The column scrolls because the form together with the preview can be taller than the screen.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        DataTagBackButton(onBack)
        Text(
            text = "Editar etiqueta",
            style = MaterialTheme.typography.headlineMedium
        )
        // Whole millimetre sizes are shown without a trailing ".0" through clean(), so a 40 by 60
        // label reads "40 × 60 mm".
        Text(
            text = "${labelDocument.value.widthMm.clean()} × ${labelDocument.value.heightMm.clean()} mm",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // Any purpose other than PRODUCTION is labelled Comercial.
        Text(
            text = if (labelDocument.value.purpose == LabelPurpose.PRODUCTION) "Produção" else "Comercial",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            text = "Conteúdo",
            style = MaterialTheme.typography.titleMedium
        )
        OutlinedTextField(
            value = productText.value,
            onValueChange = {
                productText.value = it
                message.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Produto") },
            placeholder = { Text("Nome do produto") },
            singleLine = true
        )
        OutlinedTextField(
            value = descriptionText.value,
            onValueChange = {
                descriptionText.value = it
                message.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descrição") },
            placeholder = { Text("Detalhes opcionais") },
            maxLines = 2
        )
        // The price field appears only for commercial labels; for production labels priceText
        // keeps its value, but buildDocument passes an empty price.
        if (labelDocument.value.purpose == LabelPurpose.COMMERCIAL) {
            // Each keystroke is reduced to digits and reformatted, so the last two digits typed
            // are the cents: typing 1, 2 and 5 shows "R$ 0,01", then "R$ 0,12", then "R$ 1,25".
            OutlinedTextField(
                value = priceText.value,
                onValueChange = {
                    priceText.value = formatCurrencyInput(it)
                    message.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Preço") },
                placeholder = { Text("R$ 0,00") },
                supportingText = { Text("Digite apenas os números do valor.") },
                singleLine = true
            )
        }
        Text("Código de barras", style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Switching to TYPE keeps the current barcode and leaves the draft unchanged.
            FilterChip(
                selected = barcodeModeState.value == BarcodeInputMode.TYPE,
                onClick = {
                    barcodeModeState.value = BarcodeInputMode.TYPE
                    message.value = null
                },
                label = { Text("Digitar") }
            )
            FilterChip(
                selected = barcodeModeState.value == BarcodeInputMode.GENERATE,
                onClick = {
                    barcodeModeState.value = BarcodeInputMode.GENERATE
                    if (barcodeDraftText.value.isBlank()) {
                        // A new code is generated only when both the draft and the current barcode
                        // are blank; otherwise the existing barcode is carried into the draft.
                        barcodeDraftText.value = barcodeText.value.ifBlank { generateBarcode() }
                    }
                    barcodeText.value = barcodeDraftText.value
                    message.value = null
                },
                label = { Text("Gerar") }
            )
        }
        // Both modes write barcodeText and barcodeDraftText together, so switching modes does not
        // lose the code being edited.
        when (barcodeModeState.value) {
            BarcodeInputMode.TYPE -> {
                // Input goes through normalizeEan13Input together with the previous value, which
                // lets deletions shorten the field but completes the check digit once 12 digits
                // are present.
                OutlinedTextField(
                    value = barcodeText.value,
                    onValueChange = {
                        barcodeText.value = normalizeEan13Input(it, barcodeText.value)
                        barcodeDraftText.value = barcodeText.value
                        message.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código EAN-13") },
                    placeholder = { Text("0000000000000") },
                    supportingText = {
                        Text("Informe os 13 números do código EAN-13. A separação usada na etiqueta será gerada automaticamente.")
                    },
                    singleLine = true
                )
            }

            BarcodeInputMode.GENERATE -> {
                // In GENERATE mode the draft field is the editor, and each change is copied into
                // barcodeText so the preview and save use it.
                OutlinedTextField(
                    value = barcodeDraftText.value,
                    onValueChange = {
                        barcodeDraftText.value = normalizeEan13Input(it, barcodeDraftText.value)
                        barcodeText.value = barcodeDraftText.value
                        message.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código gerado") },
                    placeholder = { Text("0000000000000") },
                    supportingText = {
                        Text("O botão Anterior usa a base atual e recalcula automaticamente o dígito verificador EAN-13.")
                    },
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Anterior and Próximo step the 12-digit base by one and recompute the check
                    // digit; with fewer than 12 digits in the draft they return it unchanged.
                    OutlinedButton(
                        onClick = {
                            barcodeDraftText.value = previousBarcode(barcodeDraftText.value)
                            barcodeText.value = barcodeDraftText.value
                            message.value = null
                        },
                        enabled = barcodeDraftText.value.isNotBlank()
                    ) {
                        Text("Anterior")
                    }
                    Button(
                        onClick = {
                            barcodeDraftText.value = nextBarcode(barcodeDraftText.value)
                            barcodeText.value = barcodeDraftText.value
                            message.value = null
                        },
                        enabled = barcodeDraftText.value.isNotBlank()
                    ) {
                        Text("Próximo")
                    }
                }
                if (barcodeText.value.isNotBlank()) {
                    Text(
                        text = "Código atual: ${barcodeText.value}",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        Text("Validade automática", style = MaterialTheme.typography.titleSmall)
        Text(
            text = "O DataTag calcula a data de validade automaticamente a partir do dia de uso.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Choosing a preset clears the custom days and closes the custom field, so only one
            // source of days is active at a time.
            listOf(2, 3, 7, 14).forEach { days ->
                FilterChip(
                    selected = !customExpirySelected.value && selectedExpiryDays.value == days,
                    onClick = {
                        selectedExpiryDays.value = days
                        customExpiryDays.value = ""
                        customExpirySelected.value = false
                        message.value = null
                    },
                    label = { Text("$days dias") }
                )
            }
        }
        // Selecting Personalizado keeps a positive typed number or falls back to 1, so selecting
        // it always yields a valid day count; an empty field, for example, becomes 1 day.
        FilterChip(
            selected = customExpirySelected.value,
            onClick = {
                val nextValue = customExpiryDays.value.toIntOrNull()?.takeIf { it > 0 } ?: 1
                selectedExpiryDays.value = nextValue
                customExpiryDays.value = nextValue.toString()
                customExpirySelected.value = true
                message.value = null
            },
            label = { Text("Personalizado") }
        )
        if (customExpirySelected.value) {
            // Non-digits are dropped. An empty or zero entry sets selectedExpiryDays to null,
            // which hides the validity line and leaves expiryDays null in the built document,
            // while the custom field stays open.
            OutlinedTextField(
                value = customExpiryDays.value,
                onValueChange = { value ->
                    val digits = value.filter { it.isDigit() }
                    customExpiryDays.value = digits
                    selectedExpiryDays.value = digits.toIntOrNull()?.takeIf { it > 0 }
                    message.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Dias de validade") },
                placeholder = { Text("Ex.: 30") },
                singleLine = true
            )
        }
        // This line is shown only while a day count is selected, and its date is today's date plus
        // that many days.
        selectedExpiryDays.value?.let { days ->
            Text(
                text = "Validade: $days dias • ${calculateExpiryDate(days)}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text(
            text = "Prévia",
            style = MaterialTheme.typography.titleMedium
        )
        // The preview gets no selection and no-op callbacks, so taps and drags on it change
        // nothing here; its layout comes only from buildCounterElements.
        PhysicalLabelCanvas(
            document = currentDocument,
            selectedElementId = null,
            onSelect = {},
            onElementChange = {}
        )
        Text(
            text = "O DataTag organiza automaticamente os campos dentro do formato escolhido.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The message shows the save result or the validation error until the next edit clears it.
        message.value?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // The document is built again inside the click so that it uses the state and clock at the
        // moment of saving rather than those of the last composition.
        Button(
            onClick = {
                val currentDocument = buildDocument(
                    company = company,
                    selectedExpiryDays = selectedExpiryDays,
                    labelDocument = labelDocument,
                    productText = productText,
                    descriptionText = descriptionText,
                    priceText = priceText,
                    barcodeText = barcodeText
                )
                val hasAnyContent = if (labelDocument.value.purpose == LabelPurpose.PRODUCTION) {
                    // For production labels, price does not count as content, because buildDocument
                    // drops it for them.
                    productText.value.isNotBlank() || descriptionText.value.isNotBlank() || barcodeText.value.isNotBlank() || selectedExpiryDays.value != null
                } else {
                    // Commercial labels also count a non-blank price as content.
                    productText.value.isNotBlank() ||
                        descriptionText.value.isNotBlank() ||
                        priceText.value.isNotBlank() ||
                        barcodeText.value.isNotBlank() ||
                        selectedExpiryDays.value != null
                }
                if (!hasAnyContent) {
                    message.value = "Informe pelo menos um conteúdo para a etiqueta."
                } else {
                    // The saved document becomes the base for later builds, so its name and other
                    // fields carry into the next edit. Form state is not reset, because the
                    // remember keys come from initial, not from labelDocument.
                    labelDocument.value = currentDocument
                    onSave(currentDocument)
                    message.value = "Etiqueta salva."
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Continuar")
        }
    }
}

/**
 * Merges the form state into a copy of labelDocument's current value. The elements are replaced
 * entirely by the computed layout, and the states are only read, never written.
 */
private fun buildDocument(
    company: Company?,
    selectedExpiryDays: MutableState<Int?>,
    labelDocument: MutableState<LabelDocument>,
    productText: MutableState<String>,
    descriptionText: MutableState<String>,
    priceText: MutableState<String>,
    barcodeText: MutableState<String>
): LabelDocument {
    // Zero or negative days count as no expiry, giving an empty expiry date and a null expiryDays.
    val expiryDays = selectedExpiryDays.value?.takeIf { it > 0 }
    // The manufacturing time is always the current time; it is never read back from the stored
    // document.
    val manufacturingDateTime = calculateManufacturingDateTime()
    val expiryDate = expiryDays?.let(::calculateExpiryDate).orEmpty()
    // A null company or name gives an empty header, which addCounterElement then skips.
    val companyName = company?.name?.trim().orEmpty()
    val companyLocation = companyLocation(company)
    val baseDocument = labelDocument.value
    // The name is the trimmed product, so "  Pão " gives "Pão"; a blank product keeps the existing
    // name.
    val documentName = productText.value.trim().ifEmpty { baseDocument.name }
    return baseDocument.copy(
        name = documentName,
        elements = buildCounterElements(
            document = baseDocument,
            headerText = companyName,
            locationText = companyLocation,
            productValue = productText.value,
            descriptionValue = descriptionText.value,
            priceValue = if (baseDocument.purpose == LabelPurpose.COMMERCIAL) priceText.value else "",
            barcodeValue = barcodeText.value,
            manufacturingValue = manufacturingDateTime,
            expiryValue = expiryDate
        ),
        expiryDays = expiryDays
    )
}

/**
 * The base is the last 12 digits of the current epoch milliseconds, so two codes generated in the
 * same millisecond are equal; completeEan13 appends the check digit.
 */
private fun generateBarcode(): String {
    val seed = System.currentTimeMillis().toString().takeLast(12).padStart(12, '0')
    return completeEan13(seed)
}

private fun normalizeEan13Input(value: String, previous: String): String {
    // Fewer than 12 digits, or fewer than before (a deletion), are returned untouched so the field
    // stays editable. Otherwise, with 12 or 13 digits, only the first 12 are kept and the check
    // digit is recomputed, so a typed 13th digit is always replaced. For example, "000000000001"
    // becomes "0000000000017".
    val digits = value.filter(Char::isDigit).take(13)
    if (digits.length < 12 || digits.length < previous.length) {
        return digits
    }
    return completeEan13(digits.take(12))
}

/**
 * Keeps at most 12 digits, left-pads them with zeros and appends the check digit, so "123" becomes
 * "000000000123" with check digit 6, giving "0000000001236".
 */
private fun completeEan13(baseValue: String): String {
    val digits = baseValue.filter(Char::isDigit).take(12).padStart(12, '0')
    return digits + calculateEan13CheckDigit(digits)
}

private fun calculateEan13CheckDigit(base: String): Int {
    // require throws IllegalArgumentException unless exactly 12 digits are given; completeEan13
    // always passes that.
    require(base.length == 12 && base.all(Char::isDigit))
    // Weights alternate 1 and 3 from the left, and the check digit brings the weighted sum up to a
    // multiple of 10; the outer % 10 turns a remainder of 0 into 0 rather than 10. For example,
    // "000000000001" sums to 3, which gives 7.
    val sum = base
        .mapIndexed { index, char -> char.digitToInt() * if (index % 2 == 0) 1 else 3 }
        .sum()
    return (10 - (sum % 10)) % 10
}

/**
 * Returns the first 12 digits, which drops any check digit, or null when there are fewer than 12
 * digits.
 */
private fun ean13Base(value: String): String? {
    val digits = value.filter(Char::isDigit)
    return if (digits.length >= 12) digits.take(12) else null
}

/**
 * Adds one to the 12-digit base and stops at 999999999999; input without a full base is returned
 * as is. For example, "0000000000017" has base 000000000001 and becomes "0000000000024".
 */
private fun nextBarcode(value: String): String {
    val base = ean13Base(value) ?: return value
    val numeric = base.toLongOrNull() ?: return value
    if (numeric >= 999_999_999_999L) {
        return completeEan13(base)
    }
    return completeEan13((numeric + 1L).toString().padStart(12, '0'))
}

/**
 * Works like nextBarcode but subtracts one, stopping at a base of zero.
 */
private fun previousBarcode(value: String): String {
    val base = ean13Base(value) ?: return value
    val numeric = base.toLongOrNull() ?: return value
    if (numeric <= 0L) {
        return completeEan13(base)
    }
    return completeEan13((numeric - 1L).toString().padStart(12, '0'))
}

/**
 * Blank text and text without any digits both give an empty price.
 */
private fun normalizeStoredPrice(value: String): String {
    if (value.isBlank()) return ""
    val digits = value.filter(Char::isDigit)
    return if (digits.isBlank()) "" else formatCurrencyDigits(digits)
}

private fun formatCurrencyInput(value: String): String {
    val digits = value.filter(Char::isDigit)
    return if (digits.isBlank()) "" else formatCurrencyDigits(digits)
}

/**
 * Treats the digits as cents: the last two digits become the cents and the rest the reais, grouped
 * in threes with dots. For example, "123456" gives reais "1234", grouped as "1.234", so the result
 * is "R$ 1.234,56".
 */
private fun formatCurrencyDigits(rawDigits: String): String {
    // An all-zero input becomes "0". Padding to three digits guarantees two cent digits and at
    // least one reais digit, so "5" gives "R$ 0,05".
    val normalizedDigits = rawDigits.trimStart('0').ifEmpty { "0" }
    val cents = normalizedDigits.padStart(3, '0').takeLast(2)
    val reais = normalizedDigits.padStart(3, '0').dropLast(2).trimStart('0').ifEmpty { "0" }
    // Reversing before and after chunking makes the groups of three count from the right, so
    // "1234" becomes "1.234" rather than "123.4".
    val integerPart = reais.reversed().chunked(3).joinToString(".").reversed()
    return "R$ $integerPart,$cents"
}

private fun calculateManufacturingDateTime(): String {
    // LocalDateTime.now uses the system default time zone.
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
}

/**
 * Joins the city and the upper-cased state as "city/STATE", or uses whichever one is present. With
 * neither it returns an empty string, which makes addCounterElement skip the location element.
 */
private fun companyLocation(company: Company?): String {
    if (company == null) return ""
    val city = company.city?.trim().orEmpty()
    val state = company.state?.trim()?.uppercase(Locale.ROOT).orEmpty()
    return when {
        city.isNotBlank() && state.isNotBlank() -> "$city/$state"
        city.isNotBlank() -> city
        state.isNotBlank() -> state
        else -> ""
    }
}

private fun calculateExpiryDate(days: Int): String {
    // Adds the days to today's date in the system time zone and formats the result as
    // day/month/year.
    return LocalDate.now().plusDays(days.toLong()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
}

private fun semanticContent(document: LabelDocument, key: String): String {
    // Finds the first element whose content starts with the key and a colon, and returns
    // everything after the first colon, so values that contain colons, such as times, survive. A
    // missing element gives an empty string. This reverses the "$id:$content" form written by
    // addCounterElement.
    return document.elements.firstOrNull { it.content.startsWith("$key:") }?.content?.substringAfter(":").orEmpty()
}

/**
 * Lays out the elements top to bottom in millimetres, one full-width row per field between the
 * side margins, at fixed offsets multiplied by a height-based scale. Production labels get header,
 * location, product, description, barcode, manufacturing and expiry in that order; commercial
 * labels add a price after the description.
 */
private fun buildCounterElements(
    document: LabelDocument,
    headerText: String,
    locationText: String,
    productValue: String,
    descriptionValue: String,
    priceValue: String,
    barcodeValue: String,
    manufacturingValue: String,
    expiryValue: String
): List<LabelElement> {
    // The side margin is 2 mm, or 5% of the width on labels narrower than 40 mm, so a 30 mm label
    // gets 1.5 mm on each side and 27 mm of content width.
    val margin = minOf(2f, document.widthMm * 0.05f)
    val contentWidth = (document.widthMm - margin * 2f).coerceAtLeast(1f)
    val contentHeight = document.heightMm
    val elements = mutableListOf<LabelElement>()
    // The offsets are designed for a 40 mm height. A 40 mm label has scale 1 and a 60 mm label
    // 1.5; heights under 18 mm or over 88 mm are clamped to 0.45 or 2.2.
    val scale = (contentHeight / 40f).coerceIn(0.45f, 2.2f)
    // Only labels of exactly 40 by 40 mm drop the location row and use tighter offsets; any other
    // size, even 40.5 mm, uses the regular layout.
    val isSquareCompact = document.widthMm == 40f && document.heightMm == 40f

    if (document.purpose == LabelPurpose.PRODUCTION) {
        // The ids double as field keys, so semanticContent and displayContent depend on these
        // exact strings.
        addCounterElement(contentHeight, elements, margin, contentWidth, "header", headerText.trim(), LabelElementType.TEXT, scale * 0.5f, scale * 4f, 10f, true, LabelTextAlignment.CENTER)
        if (!isSquareCompact) {
            addCounterElement(contentHeight, elements, margin, contentWidth, "location", locationText.trim(), LabelElementType.TEXT, scale * 4.5f, scale * 3f, 6.5f, false, LabelTextAlignment.CENTER)
        }
        // The production product text is 14 pt and, on 40 by 40 mm labels, sits higher because
        // there is no location row above it.
        addCounterElement(contentHeight, elements, margin, contentWidth, "product", productValue.trim(), LabelElementType.TEXT, if (isSquareCompact) scale * 5f else scale * 8f, scale * 7f, 14f, true, LabelTextAlignment.CENTER)
        addCounterElement(contentHeight, elements, margin, contentWidth, "description", descriptionValue.trim(), LabelElementType.TEXT, scale * 12f, scale * 5f, 8f, false, LabelTextAlignment.CENTER)
        addCounterElement(contentHeight, elements, margin, contentWidth, "barcode", barcodeValue.trim(), LabelElementType.BARCODE, scale * 17f, scale * 9f, 8f, false, LabelTextAlignment.CENTER)
        // The manufacturing row is never blank because of its fixed prefix, so it is always added.
        // The expiry row gets its prefix only when a date exists, so without an expiry it is
        // skipped.
        addCounterElement(contentHeight, elements, margin, contentWidth, "manufacturing", "FABRICAÇÃO: ${manufacturingValue.trim()}", LabelElementType.TEXT, scale * 27f, scale * 5f, 8f, true, LabelTextAlignment.CENTER)
        addCounterElement(contentHeight, elements, margin, contentWidth, "expiry", expiryValue.trim().takeIf { it.isNotEmpty() }?.let { "VALIDADE: $it" }.orEmpty(), LabelElementType.TEXT, scale * 33f, scale * 6f, 9f, true, LabelTextAlignment.CENTER)
        return elements
    }

    // The commercial layout uses the same keys as the production layout, adds price, and uses
    // smaller fonts for most rows.
    addCounterElement(contentHeight, elements, margin, contentWidth, "header", headerText.trim(), LabelElementType.TEXT, scale * 0.5f, scale * 4f, 10f, true, LabelTextAlignment.CENTER)
    if (!isSquareCompact) {
        addCounterElement(contentHeight, elements, margin, contentWidth, "location", locationText.trim(), LabelElementType.TEXT, scale * 4.5f, scale * 3f, 6.5f, false, LabelTextAlignment.CENTER)
    }
    addCounterElement(contentHeight, elements, margin, contentWidth, "product", productValue.trim(), LabelElementType.TEXT, if (isSquareCompact) scale * 4.5f else scale * 7.5f, if (isSquareCompact) scale * 4f else scale * 5f, 12f, true, LabelTextAlignment.CENTER)
    addCounterElement(contentHeight, elements, margin, contentWidth, "description", descriptionValue.trim(), LabelElementType.TEXT, if (isSquareCompact) scale * 8.5f else scale * 12.5f, scale * 4f, 6.5f, false, LabelTextAlignment.CENTER)
    // The price uses the largest font, 20 pt, and is empty for production documents, so
    // addCounterElement skips it for them.
    addCounterElement(contentHeight, elements, margin, contentWidth, "price", priceValue.trim(), LabelElementType.TEXT, if (isSquareCompact) scale * 13f else scale * 16.5f, scale * 6f, 20f, true, LabelTextAlignment.CENTER)
    addCounterElement(contentHeight, elements, margin, contentWidth, "barcode", barcodeValue.trim(), LabelElementType.BARCODE, if (isSquareCompact) scale * 20f else scale * 22.5f, scale * 8.5f, 8f, false, LabelTextAlignment.CENTER)
    addCounterElement(contentHeight, elements, margin, contentWidth, "manufacturing", "Fab. ${manufacturingValue.trim()}", LabelElementType.TEXT, if (isSquareCompact) scale * 29f else scale * 31f, scale * 4.5f, 7.5f, false, LabelTextAlignment.CENTER)
    addCounterElement(contentHeight, elements, margin, contentWidth, "expiry", expiryValue.trim().takeIf { it.isNotEmpty() }?.let { "Val. $it" }.orEmpty(), LabelElementType.TEXT, if (isSquareCompact) scale * 34.5f else scale * 35.5f, scale * 4f, 7.5f, false, LabelTextAlignment.CENTER)
    return elements
}

/**
 * Appends one element unless its content is blank, storing the content as "id:content" under the
 * id "counter_id". The top is clamped to leave at least 1 mm of label below it, and the height is
 * clamped to fit what remains. For example, on a 20 mm label a y of 33 gives a top of 19 mm and a
 * height of 1 mm.
 */
private fun addCounterElement(
    documentHeight: Float,
    elements: MutableList<LabelElement>,
    margin: Float,
    contentWidth: Float,
    id: String,
    content: String,
    type: LabelElementType,
    y: Float,
    height: Float,
    fontSize: Float,
    bold: Boolean,
    alignment: LabelTextAlignment
) {
    if (content.isBlank()) return
    // The inner coerceAtLeast calls keep each range non-empty on labels under 1 mm tall, because
    // coerceIn throws IllegalArgumentException when its maximum is below its minimum.
    val safeY = y.coerceIn(0f, (documentHeight - 1f).coerceAtLeast(0f))
    val safeHeight = height.coerceIn(1f, (documentHeight - safeY).coerceAtLeast(1f))
    elements.add(
        LabelElement(
            id = "counter_$id",
            type = type,
            xMm = margin,
            yMm = safeY,
            widthMm = contentWidth,
            heightMm = safeHeight,
            content = "$id:$content",
            fontSizePt = fontSize,
            bold = bold,
            alignment = alignment
        )
    )
}

/**
 * Draws the label at its aspect ratio inside a fixed-height box and places each element by scaling
 * millimetres to dp. Elements are selected by tap or drag start, and are moved or resized by drag;
 * each change is reported through onElementChange rather than applied here.
 */
@Composable
private fun PhysicalLabelCanvas(
    document: LabelDocument,
    selectedElementId: String?,
    onSelect: (String) -> Unit,
    onElementChange: (LabelElement) -> Unit
) {
    val density = LocalDensity.current
    // The ratio is clamped to 0.25..5 so extreme labels still get a visible canvas. The box is
    // 220, 300 or 420 dp tall depending on the ratio, so wide labels take less vertical space.
    val ratio = (document.widthMm / document.heightMm).coerceIn(0.25f, 5f)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(
                when {
                    ratio >= 2f -> 220.dp
                    ratio >= 1f -> 300.dp
                    else -> 420.dp
                }
            )
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Fits the label into the available space. If the space is relatively wider than the
        // label, the height limits the canvas and the width is derived from it; otherwise the
        // width limits it. For example, 300 by 200 dp of space with ratio 1 gives a 200 by 200 dp
        // canvas.
        val canvasWidth = if (maxWidth / maxHeight > ratio) maxHeight * ratio else maxWidth
        val canvasHeight = if (maxWidth / maxHeight > ratio) maxHeight else maxWidth / ratio
        // xScale and yScale are dp per millimetre; they differ only when the ratio was clamped.
        val xScale = canvasWidth / document.widthMm
        val yScale = canvasHeight / document.heightMm
        Box(
            modifier = Modifier
                .size(canvasWidth, canvasHeight)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            document.elements.forEach { element ->
                val isSelected = element.id == selectedElementId
                // Positions and sizes are clamped for drawing only, keeping every drawn element at
                // least 1 mm in size and inside the label; the element itself is not changed.
                val elementX = element.xMm.coerceIn(0f, document.widthMm)
                val elementY = element.yMm.coerceIn(0f, document.heightMm)
                val elementWidth = element.widthMm
                    .coerceAtLeast(1f)
                    .coerceAtMost(document.widthMm - elementX)
                    .coerceAtLeast(1f)
                val elementHeight = element.heightMm
                    .coerceAtLeast(1f)
                    .coerceAtMost(document.heightMm - elementY)
                    .coerceAtLeast(1f)
                Box(
                    modifier = Modifier
                        .offset(
                            x = xScale * elementX,
                            y = yScale * elementY
                        )
                        .size(
                            width = xScale * elementWidth,
                            height = yScale * elementHeight
                        )
                        .then(
                            if (isSelected) {
                                Modifier.border(2.dp, MaterialTheme.colorScheme.primary)
                            } else {
                                Modifier
                            }
                        )
                        .pointerInput(
                            element.id,
                            element.xMm,
                            element.yMm,
                            element.widthMm,
                            element.heightMm,
                            canvasWidth,
                            canvasHeight
                        ) {
                            // Dragging moves the element; pixel offsets are converted to millimetres.
                            detectDragGestures(onDragStart = { onSelect(element.id) }) { change, dragAmount ->
                                change.consume()
                                // dragAmount is in pixels, so converting it to dp and dividing by
                                // the dp-per-millimetre scale gives millimetres. The pointerInput
                                // keys restart the detector when the element or canvas size
                                // changes, so the lambda does not keep an outdated element.
                                val deltaX = with(density) { dragAmount.x.toDp() } / xScale
                                val deltaY = with(density) { dragAmount.y.toDp() } / yScale
                                // Each drag event sends a copy based on the element as it was when
                                // composed, so movement accumulates only if the parent feeds the
                                // changed element back. The position is clamped so the element
                                // stays fully on the label.
                                onElementChange(
                                    element.copy(
                                        xMm = (element.xMm + deltaX)
                                            .coerceIn(0f, (document.widthMm - element.widthMm).coerceAtLeast(0f)),
                                        yMm = (element.yMm + deltaY)
                                            .coerceIn(0f, (document.heightMm - element.heightMm).coerceAtLeast(0f))
                                    )
                                )
                            }
                        }
                        .clickable { onSelect(element.id) }
                        .padding(2.dp),
                    contentAlignment = alignmentFor(element.alignment)
                ) {
                    // Barcode elements are drawn as bars, and other types as text with the font
                    // clamped to 5..72 sp and at most three lines.
                    if (element.type == LabelElementType.BARCODE) {
                        BarcodeElementPreview(
                            modifier = Modifier.rotate(element.rotationDegrees.toFloat()),
                            content = displayContent(element)
                        )
                    } else {
                        Text(
                            text = displayContent(element),
                            modifier = Modifier.rotate(element.rotationDegrees.toFloat()),
                            fontSize = element.fontSizePt.coerceIn(5f, 72f).sp,
                            fontWeight = if (element.bold) FontWeight.Bold else FontWeight.Normal,
                            textAlign = textAlignFor(element.alignment),
                            maxLines = 3
                        )
                    }
                    // The resize handle appears only on the selected element, at its bottom-right
                    // corner.
                    if (isSelected) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .size(18.dp)
                                .background(MaterialTheme.colorScheme.primary)
                                .border(2.dp, MaterialTheme.colorScheme.surface)
                                .pointerInput(
                                    element.id,
                                    element.widthMm,
                                    element.heightMm,
                                    element.xMm,
                                    element.yMm,
                                    canvasWidth,
                                    canvasHeight
                                ) {
                                    // Dragging the corner handle resizes the element within the label bounds.
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // Resizing keeps x and y fixed and clamps the width and
                                        // height between 1 mm and the space left to the label's
                                        // edge.
                                        val deltaWidth = with(density) { dragAmount.x.toDp() } / xScale
                                        val deltaHeight = with(density) { dragAmount.y.toDp() } / yScale
                                        onElementChange(
                                            element.copy(
                                                widthMm = (element.widthMm + deltaWidth)
                                                    .coerceIn(1f, (document.widthMm - element.xMm).coerceAtLeast(1f)),
                                                heightMm = (element.heightMm + deltaHeight)
                                                    .coerceIn(1f, (document.heightMm - element.yMm).coerceAtLeast(1f))
                                            )
                                        )
                                    }
                                }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A form for one element's content, position, size, font, weight, alignment and rotation. Every
 * control reports a modified copy through onChange, and the form keeps no state of its own.
 */
@Composable
private fun ElementProperties(
    element: LabelElement,
    document: LabelDocument,
    onChange: (LabelElement) -> Unit,
    onRemove: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Propriedades", style = MaterialTheme.typography.titleMedium)
            // Types other than TEXT and VARIABLE show their enum name.
            Text(
                when (element.type) {
                    LabelElementType.TEXT -> "Texto"
                    LabelElementType.VARIABLE -> "Campo variável"
                    else -> element.type.name
                }
            )
            // The content is edited raw, including any "key:" prefix that displayContent would
            // hide.
            OutlinedTextField(
                value = element.content,
                onValueChange = { onChange(element.copy(content = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Conteúdo") }
            )
            // Positions are clamped to 0 through the label size, sizes to 1 mm through the label
            // size, and the font to 5..72 pt, the same range the canvas draws with.
            PropertyNumberField("X (mm)", element.xMm) { onChange(element.copy(xMm = it.coerceIn(0f, document.widthMm))) }
            PropertyNumberField("Y (mm)", element.yMm) { onChange(element.copy(yMm = it.coerceIn(0f, document.heightMm))) }
            PropertyNumberField("Largura (mm)", element.widthMm) { onChange(element.copy(widthMm = it.coerceIn(1f, document.widthMm))) }
            PropertyNumberField("Altura (mm)", element.heightMm) { onChange(element.copy(heightMm = it.coerceIn(1f, document.heightMm))) }
            PropertyNumberField("Fonte (pt)", element.fontSizePt) { onChange(element.copy(fontSizePt = it.coerceIn(5f, 72f))) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = element.bold, onCheckedChange = { onChange(element.copy(bold = it)) })
                Text("Negrito")
            }
            Text("Alinhamento")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                LabelTextAlignment.entries.forEach { alignment ->
                    FilterChip(
                        selected = element.alignment == alignment,
                        onClick = { onChange(element.copy(alignment = alignment)) },
                        label = {
                            Text(
                                when (alignment) {
                                    LabelTextAlignment.LEFT -> "Esquerda"
                                    LabelTextAlignment.CENTER -> "Centro"
                                    LabelTextAlignment.RIGHT -> "Direita"
                                }
                            )
                        }
                    )
                }
            }
            Text("Rotação")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Only right-angle rotations are offered.
                listOf(0, 90, 180, 270).forEach { rotation ->
                    FilterChip(
                        selected = element.rotationDegrees == rotation,
                        onClick = { onChange(element.copy(rotationDegrees = rotation)) },
                        label = {
                            Text(
                                when (rotation) {
                                    0 -> "0°"
                                    90 -> "90°"
                                    180 -> "180°"
                                    else -> "270°"
                                }
                            )
                        }
                    )
                }
            }
            OutlinedButton(onClick = onRemove, modifier = Modifier.fillMaxWidth()) {
                Text("Remover elemento")
            }
        }
    }
}

/**
 * Accepts a comma or a dot as the decimal separator, so "12,5" reports 12.5. Input that does not
 * parse is ignored, and because the shown text is derived from value, the field keeps its last
 * valid number.
 */
@Composable
private fun PropertyNumberField(label: String, value: Float, onValueChange: (Float) -> Unit) {
    OutlinedTextField(
        value = value.clean(),
        onValueChange = { input ->
            input.replace(",", ".").toFloatOrNull()?.let(onValueChange)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true
    )
}

/**
 * Creates an element with a random UUID id, placed 2 mm in, or a tenth of the label on small
 * labels. Its size is capped at 30 by 8 mm and at the label size minus 4 mm, but never below 1 mm.
 * For example, a 20 by 10 mm label gives x 2, y 1, width 16 and height 6.
 */
private fun defaultElement(type: LabelElementType, content: String, document: LabelDocument): LabelElement {
    val elementWidth = minOf(30f, (document.widthMm - 4f).coerceAtLeast(1f))
    val elementHeight = minOf(8f, (document.heightMm - 4f).coerceAtLeast(1f))
    return LabelElement(
        id = UUID.randomUUID().toString(),
        type = type,
        xMm = minOf(2f, document.widthMm / 10f),
        yMm = minOf(2f, document.heightMm / 10f),
        widthMm = elementWidth,
        heightMm = elementHeight,
        content = content
    )
}

/**
 * Encodes the content as EAN-13 with ZXing and draws the bars with a caption. Blank content draws
 * nothing, and content the writer rejects is shown as plain text instead.
 */
@Composable
private fun BarcodeElementPreview(modifier: Modifier = Modifier, content: String) {
    if (content.isBlank()) return
    // The encoding is remembered per content string, so it reruns only when the code changes;
    // runCatching turns the writer's exception into null.
    val matrix = remember(content) {
        runCatching {
            // Width and height of 1 request the smallest matrix the writer allows, one row high,
            // so the Canvas does its own horizontal scaling.
            EAN13Writer().encode(content, BarcodeFormat.EAN_13, 1, 1)
        }.getOrNull()
    }
    if (matrix == null) {
        Text(
            text = content,
            modifier = modifier,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
        return
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
        ) {
            // Each matrix column gets an equal share of the canvas width, and only row 0 is read
            // because the matrix is one row high.
            val moduleWidth = size.width / matrix.width.toFloat()
            repeat(matrix.width) { index ->
                if (matrix.get(index, 0)) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(index * moduleWidth, 0f),
                        size = Size(moduleWidth, size.height)
                    )
                }
            }
        }
        Text(
            text = content,
            fontSize = 8.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Strips one of the field-key prefixes that addCounterElement writes, and wraps VARIABLE elements
 * in braces. Content with any other prefix, or none, is shown whole, so "price:R$ 1,00" shows "R$
 * 1,00" while "note:x" stays "note:x".
 */
private fun displayContent(element: LabelElement): String {
    val raw = if (
        element.content.startsWith("header:") ||
        element.content.startsWith("location:") ||
        element.content.startsWith("product:") ||
        element.content.startsWith("description:") ||
        element.content.startsWith("price:") ||
        element.content.startsWith("barcode:") ||
        element.content.startsWith("manufacturing:") ||
        element.content.startsWith("expiry:")
    ) {
        element.content.substringAfter(":")
    } else {
        element.content
    }
    return if (element.type == LabelElementType.VARIABLE) "{$raw}" else raw
}

/**
 * Maps the alignment to where the content sits inside its element box, always vertically centred.
 */
private fun alignmentFor(alignment: LabelTextAlignment): Alignment = when (alignment) {
    LabelTextAlignment.LEFT -> Alignment.CenterStart
    LabelTextAlignment.CENTER -> Alignment.Center
    LabelTextAlignment.RIGHT -> Alignment.CenterEnd
}

/**
 * Left and Right are absolute directions, not start and end, so they do not flip in right-to-left
 * layouts.
 */
private fun textAlignFor(alignment: LabelTextAlignment): TextAlign = when (alignment) {
    LabelTextAlignment.LEFT -> TextAlign.Left
    LabelTextAlignment.CENTER -> TextAlign.Center
    LabelTextAlignment.RIGHT -> TextAlign.Right
}

/**
 * Whole values print without a decimal part, so 40f gives "40", while other values use
 * Float.toString, so 40.5f gives "40.5".
 */
private fun Float.clean(): String = if (this % 1f == 0f) toInt().toString() else toString()
