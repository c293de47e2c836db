/*
 * Exercises label creation, editing, duplication, deletion and persistence through the Compose UI,
 * then checks the outcome in LabelStorage. Tests start the app, drive it with tap and field, and
 * read storage in the null company scope, where labels land when no company exists. createLabel is
 * the shared path into the editor: it picks a purpose, then a preset or a custom size, then
 * creates the label. Restart tests bump the value startApp returns and then read the screen again.
 */
package br.com.valratix.datatag.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelPurpose
import br.com.valratix.datatag.labels.storage.LabelStorage
import br.com.valratix.datatag.field
import br.com.valratix.datatag.startApp
import br.com.valratix.datatag.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LabelsTest {
    /**
     * A getter, so each use builds a fresh LabelStorage for the null company scope.
     */
    private val storage get() = LabelStorage(RuntimeEnvironment.getApplication(), null)


    private fun androidx.compose.ui.test.ComposeUiTest.createLabel(production: Boolean, preset: String?) {
        tap("Nova etiqueta")
        if (production) tap("Produção")
        tap("Selecione um formato")
        tap(preset ?: "Personalizado")
        if (preset == null) {
            // Custom sizes are typed with a comma decimal, so 62,5 later shows as "62.5 × 30 mm".
            field("Largura (mm)").performTextInput("62,5")
            field("Altura (mm)").performTextInput("30")
        }
        tap("Criar etiqueta")
    }

    @Test
    fun newLabelFromPresetOpensTheEditorAndCustomSizesWork() = runComposeUiTest {
        startApp()
        createLabel(production = true, preset = "Produção 40 × 40")
        onNodeWithText("40 × 40 mm").assertExists()
        onNodeWithText("Produção").assertExists()
        // The preset label is the only one stored, and it carries the production purpose.
        assertEquals(LabelPurpose.PRODUCTION, storage.list().single().purpose)

        tap("Voltar")
        createLabel(production = false, preset = null)
        onNodeWithText("62.5 × 30 mm").assertExists()
        assertEquals(2, storage.list().size)
    }

    @Test
    fun createWithoutFormatOrWithZeroSizeSavesNothing() = runComposeUiTest {
        startApp()
        tap("Nova etiqueta")
        tap("Criar etiqueta")
        // With no format chosen, creating fails with the validation message.
        onNodeWithText("Escolha um formato ou informe dimensões válidas.").assertExists()
        tap("Selecione um formato")
        tap("Personalizado")
        // A zero width is rejected the same way, and neither attempt stores anything.
        field("Largura (mm)").performTextInput("0")
        field("Altura (mm)").performTextInput("30")
        tap("Criar etiqueta")
        onNodeWithText("Escolha um formato ou informe dimensões válidas.").assertExists()
        assertTrue(storage.list().isEmpty())
    }

    @Test
    fun editingFillsPriceBarcodeAndExpiryAndSavesToTheList() = runComposeUiTest {
        startApp()
        createLabel(production = false, preset = "Gôndola 60 × 40")
        tap("Continuar")
        // A fresh label with no content cannot continue.
        onNodeWithText("Informe pelo menos um conteúdo para a etiqueta.").assertExists()

        field("Produto").performTextInput("Pão de queijo")
        field("Descrição").performTextInput("Assado na hora")
        // Digits fill in from the cents, so 123456 becomes R$ 1.234,56.
        field("Preço").performTextInput("123456")
        field("Preço").assert(hasText("R$ 1.234,56"))
        // Twelve digits get the EAN-13 check digit added. Weighting 7,8,9,1,2,3,4,5,6,7,8,9 by 1
        // and 3 in turn sums to 135, so the check digit is 5.
        field("Código EAN-13").performTextInput("789123456789")
        field("Código EAN-13").assert(hasText("7891234567895"))
        // A backspace at the end shortens the code; typing the 13th digit again completes it.
        field("Código EAN-13").performTextReplacement("789123456789")
        field("Código EAN-13").assert(hasText("789123456789"))
        field("Código EAN-13").performTextInput("0")
        field("Código EAN-13").assert(hasText("7891234567895"))
        tap("Gerar")
        // Próximo steps the 12-digit base to 789123456790, whose check digit is 1, and Anterior
        // steps back to the typed code.
        tap("Próximo")
        onNodeWithText("Código atual: 7891234567901").assertExists()
        tap("Anterior")
        onNodeWithText("Código atual: 7891234567895").assertExists()
        tap("Personalizado")
        // Typed digit by digit after clearing: neither the empty field nor "3" leaves the custom entry.
        field("Dias de validade").performTextReplacement("")
        field("Dias de validade").performTextInput("3")
        field("Dias de validade").performTextInput("0")
        onNodeWithText("Validade: 30 dias", substring = true).assertExists()
        // Picking the 7-day preset afterwards replaces the custom 30, as the saved expiryDays of 7
        // shows.
        tap("7 dias")
        tap("Continuar")

        onNodeWithText("Pão de queijo").assertExists()
        val saved = storage.list().single()
        assertEquals("Pão de queijo", saved.name)
        assertEquals(7, saved.expiryDays)
        val contents = saved.elements.map { it.content }
        // Contents are stored with a kind prefix such as product:, price: and barcode:, followed
        // by the formatted values.
        assertTrue(contents.containsAll(listOf("product:Pão de queijo", "price:R$ 1.234,56", "barcode:7891234567895")))
    }

    @Test
    fun duplicateDeleteAndAMissingLabel() = runComposeUiTest {
        storage.save(LabelDocument(id = "a", name = "Bolo", widthMm = 50f, heightMm = 30f))
        startApp()
        tap("Duplicar")
        // Duplicating opens the copy in the editor, and going back shows it in the list with the "
        // - cópia" suffix.
        onNodeWithText("Editar etiqueta").assertExists()
        tap("Voltar")
        onNodeWithText("Bolo - cópia").assertExists()
        // Removed behind the list's back: its "Editar" leads to the missing-label screen.
        storage.delete(storage.list().first { it.name == "Bolo - cópia" }.id)
        tap("Editar", 0)
        onNodeWithText("Etiqueta não encontrada").assertExists()
        tap("Voltar")
        // After the missing-label screen, the list no longer shows the deleted copy.
        onNodeWithText("Bolo - cópia").assertDoesNotExist()
        tap("Excluir")
        onNodeWithText("Bolo").assertDoesNotExist()
        assertTrue(storage.list().isEmpty())
    }

    @Test
    fun labelsSurviveARestart() = runComposeUiTest {
        val restart = startApp()
        createLabel(production = false, preset = "Gôndola 60 × 40")
        field("Produto").performTextInput("Café")
        tap("Continuar")
        // The value returned by startApp is bumped to restart the app, and the saved label must
        // still be listed afterwards.
        restart.value++
        waitForIdle()
        onNodeWithText("Café").assertExists()
    }

    @Test
    fun generatedCodesStopAtTheEndsOfTheRange() = runComposeUiTest {
        startApp()
        createLabel(production = false, preset = "Gôndola 60 × 40")
        tap("Gerar")
        val generated = onNode(hasSetTextAction() and hasText("Código gerado"))
        // At the top of the range Próximo stays at 999999999999. Its weighted sum is 9 × 24 = 216,
        // so its check digit is 4.
        generated.performTextReplacement("999999999999")
        tap("Próximo")
        onNodeWithText("Código atual: 9999999999994").assertExists()
        // At the bottom of the range Anterior stays at 000000000000, whose check digit is 0.
        generated.performTextReplacement("000000000000")
        tap("Anterior")
        onNodeWithText("Código atual: 0000000000000").assertExists()
    }

    @Test
    fun productionAndCompactLayoutsLeaveOutTheirFields() = runComposeUiTest {
        val restart = startApp()
        createLabel(production = true, preset = "Produção 40 × 40")
        field("Produto").performTextInput("Molho")
        // Production labels have no price field in the editor.
        field("Preço").assertDoesNotExist()
        tap("Continuar")
        // On a 40 × 40 label the compact layout leaves out the location and price elements and
        // places the product at 5 mm.
        val compact = storage.list().single().elements.associateBy { it.id }
        assertNull(compact["counter_location"])
        assertNull(compact["counter_price"])
        assertEquals(5f, compact.getValue("counter_product").yMm)

        // A 60 × 40 copy saved under id b gets the product at 8 mm once it passes through the
        // editor again.
        storage.save(storage.list().single().copy(id = "b", widthMm = 60f, heightMm = 40f))
        restart.value++
        tap("Editar", 0)
        tap("Continuar")
        val wide = storage.find("b")!!.elements.associateBy { it.id }
        assertEquals(8f, wide.getValue("counter_product").yMm)
    }

    @Test
    fun storageDuplicateOfAMissingIdGivesNullAndDeleteKeepsTheRest() {
        val labels = storage
        labels.save(LabelDocument(id = "x", name = "X", widthMm = 40f, heightMm = 40f))
        // Duplicating an unknown id returns null, and deleting one leaves the stored label
        // untouched.
        assertNull(labels.duplicate("missing", "y", "Y"))
        labels.delete("missing")
        assertEquals(listOf("x"), labels.list().map { it.id })
    }
}
