/*
 * Tests the settings area: preferences, company registration, moving data from before any company,
 * switching companies, and the subscription and about screens. Each test drives the UI, then reads
 * DataTagPreferences, CompanyStorage, LabelStorage, PrintQueueStorage or PrinterPreferences
 * directly to check what was stored. Storage is scoped by company id, and null is the scope used
 * before any company exists. printer builds a minimal ZPL network profile, and addCompany fills
 * and saves the company form.
 */
package br.com.valratix.datatag.ui

import android.content.Context
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import br.com.valratix.datatag.BuildConfig
import br.com.valratix.datatag.company.storage.CompanyStorage
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.storage.LabelStorage
import br.com.valratix.datatag.preferences.DataTagPreferences
import br.com.valratix.datatag.printing.model.PrinterMedia
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import br.com.valratix.datatag.printing.model.PrinterTransport
import br.com.valratix.datatag.printing.queue.PrintQueueStorage
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import br.com.valratix.datatag.field
import br.com.valratix.datatag.startApp
import br.com.valratix.datatag.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Id and name are the same string, so the assertions tell profiles apart by name.
     */
    private fun printer(name: String) =
        PrinterProfile(id = name, name = name, transport = PrinterTransport.NETWORK, protocol = PrinterProtocol.ZPL, media = PrinterMedia.LABEL, networkHost = "127.0.0.1")

    /** The four preference switches, in the screen's order. */
    private fun ComposeUiTest.switches() = onAllNodes(isToggleable())


    /**
     * Optional fields are skipped when empty, so by default only the name is typed.
     */
    private fun ComposeUiTest.addCompany(name: String, cnpj: String = "", city: String = "", state: String = "") {
        tap("Adicionar empresa")
        field("Nome fantasia").performTextInput(name)
        if (cnpj.isNotEmpty()) field("CNPJ").performTextInput(cnpj)
        if (city.isNotEmpty()) field("Cidade").performTextInput(city)
        if (state.isNotEmpty()) field("UF").performTextInput(state)
        tap("Salvar")
    }

    @Test
    fun preferencesAreSavedAtOnceAndReadAfterARestart() = runComposeUiTest {
        val restart = startApp()
        tap("Ajustes")
        tap("Preferências")
        // Switch 0 maps to confirmBeforePrint and switch 3 to rememberLastQuantity. One click each
        // leaves them false and true, so their starting values are true and false.
        switches()[0].performClick()
        switches()[3].performClick()
        // Storage is read right after the clicks, with no save button, so changes must be written
        // at once.
        waitForIdle()
        val saved = DataTagPreferences(app).load()
        assertFalse(saved.confirmBeforePrint)
        assertTrue(saved.rememberLastQuantity)
        // After the restart both switches must show the stored states.
        restart.value++
        tap("Ajustes")
        tap("Preferências")
        switches()[0].assert(androidx.compose.ui.test.isOff())
        switches()[3].assert(androidx.compose.ui.test.isOn())
    }

    @Test
    fun aCompanyWithAnInvalidCnpjCannotBeSavedUntilItIsValid() = runComposeUiTest {
        startApp()
        tap("Ajustes")
        tap("Empresa")
        tap("Adicionar empresa")
        field("Nome fantasia").performTextInput("Padaria Central")
        // Thirteen digits trigger the length message and keep Salvar disabled.
        field("CNPJ").performTextInput("1234567800019")
        onNodeWithText("CNPJ deve ter 14 dígitos.").assertExists()
        onNode(hasText("Salvar") and hasClickAction()).assertIsNotEnabled()
        // A fourteenth digit makes the CNPJ valid. The lowercase UF is expected to show as SP.
        field("CNPJ").performTextInput("5")
        field("Cidade").performTextInput("Campinas")
        field("UF").performTextInput("sp")
        onNode(hasText("Salvar") and hasClickAction()).assertIsEnabled()
        tap("Salvar")
        // The saved company shows the formatted CNPJ, its city and state, and the active-company
        // marker.
        onNodeWithText("CNPJ 12.345.678/0001-95").assertExists()
        onNodeWithText("Campinas / SP").assertExists()
        onNodeWithText("Empresa ativa").assertExists()
    }

    @Test
    fun dataFromBeforeAnyCompanyMovesOnceToTheFirstCompany() = runComposeUiTest {
        // A label, a queue entry and a printer are all stored in the null scope before startApp,
        // as data from before any company.
        LabelStorage(app, null).save(LabelDocument(id = "old", name = "Etiqueta antiga", widthMm = 50f, heightMm = 30f))
        PrintQueueStorage(app, null).create("old", "Etiqueta antiga", 2, "Balcão")
        PrinterPreferences(app, null).save(printer("Balcão"))
        startApp()
        onNodeWithText("Etiqueta antiga").assertExists()
        tap("Ajustes")
        tap("Empresa")
        addCompany("Primeira")
        addCompany("Segunda")
        val storage = CompanyStorage(app)
        val first = storage.list().first { it.name == "Primeira" }.id
        val second = storage.list().first { it.name == "Segunda" }.id
        // Only the first company receives the old data, and the null scope is emptied, so the
        // second company starts with nothing.
        assertEquals(listOf("old"), LabelStorage(app, first).list().map { it.id })
        assertEquals(2, PrintQueueStorage(app, first).list().single().quantity)
        assertEquals("Balcão", PrinterPreferences(app, first).load()?.name)
        assertTrue(LabelStorage(app, null).list().isEmpty())
        assertTrue(PrintQueueStorage(app, null).list().isEmpty())
        assertNull(PrinterPreferences(app, null).load())

        tap("Segunda")
        // Tapping the second company makes it active, and its label list no longer shows the moved
        // label.
        assertEquals(second, storage.activeCompanyId())
        assertTrue(LabelStorage(app, second).list().isEmpty())
        assertTrue(PrintQueueStorage(app, second).list().isEmpty())
        assertNull(PrinterPreferences(app, second).load())
        tap("Voltar")
        tap("Etiquetas")
        onNodeWithText("Etiqueta antiga").assertDoesNotExist()
    }

    @Test
    fun switchingCompaniesSwitchesLabelsAndPrinter() = runComposeUiTest {
        val storage = CompanyStorage(app)
        // Each company gets its own label and printer. The test expects company a to be active at
        // start.
        storage.save(br.com.valratix.datatag.company.model.Company(id = "a", name = "Loja A"))
        storage.save(br.com.valratix.datatag.company.model.Company(id = "b", name = "Loja B"))
        LabelStorage(app, "a").save(LabelDocument(id = "la", name = "Só da A", widthMm = 50f, heightMm = 30f))
        LabelStorage(app, "b").save(LabelDocument(id = "lb", name = "Só da B", widthMm = 50f, heightMm = 30f))
        PrinterPreferences(app, "a").save(printer("Impressora A"))
        PrinterPreferences(app, "b").save(printer("Impressora B"))
        startApp()
        onNodeWithText("Só da A").assertExists()
        tap("Impressoras")
        field("Nome").assert(hasText("Impressora A"))
        tap("Ajustes")
        tap("Empresa")
        // Choosing Loja B swaps both the label list and the printer form.
        tap("Loja B")
        tap("Voltar")
        tap("Etiquetas")
        onNodeWithText("Só da B").assertExists()
        onNodeWithText("Só da A").assertDoesNotExist()
        tap("Impressoras")
        field("Nome").assert(hasText("Impressora B"))
    }

    @Test
    fun subscriptionAndAboutOpenAndReturn() = runComposeUiTest {
        startApp()
        tap("Ajustes")
        tap("Assinatura")
        onNodeWithText("Assinatura e cobrança").assertExists()
        tap("Voltar")
        tap("Sobre")
        // The about screen shows BuildConfig's version name and code.
        onNodeWithText("Versão ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").assertExists()
        tap("Voltar")
        // Going back from about returns to the settings list, where Preferências is listed.
        onNodeWithText("Preferências").assertExists()
    }
}
