/*
 * Drives the connection screen end to end against a PanelStandIn that serves pairing, jobs and
 * update checks from a temporary folder. Each test opens a panel and points the app at it through
 * two system properties. It then runs the Compose UI and checks both the screen text and what
 * ConexaoValratix has stored. The panel is opened with use, so it is closed when the test body
 * ends, and clearProperties removes the URLs afterwards. Pairing, a printed job, a revoked key and
 * the update check each get their own test.
 */
package br.com.valratix.datatag.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import br.com.valratix.datatag.company.model.Company
import br.com.valratix.datatag.company.storage.CompanyStorage
import br.com.valratix.datatag.conexao.ConexaoValratix
import br.com.valratix.datatag.printing.model.PrinterMedia
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import br.com.valratix.datatag.printing.model.PrinterTransport
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import br.com.valratix.datatag.startApp
import br.com.valratix.datatag.tap
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PanelStandIn
import standin.PrinterStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConexaoTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own empty folder. The
     * panel is given this folder, and the job test drops its job file into it and reads the result
     * back from it.
     */
    private val folder: File = Files.createTempDirectory("painel").toFile()

    /**
     * Every call sets both properties to the new panel's URLs, so a test that opens two panels in
     * a row, like the update test, switches the app to the second one.
     */
    private fun panel(versionCode: Int = 10) =
        PanelStandIn(0, folder, "ABC123", "Balcão 1", "Padaria Central", versionCode, "0.5.0", "http://127.0.0.1/datatag.apk").also {
            System.setProperty("datatag.api.base.url", it.apiBaseUrl)
            System.setProperty("datatag.update.base.url", it.updateBaseUrl)
        }

    @After
    fun clearProperties() {
        // Cleared after each test so URLs from a closed panel never reach the next test's app.
        System.clearProperty("datatag.api.base.url")
        System.clearProperty("datatag.update.base.url")
    }

    private fun ComposeUiTest.connect(code: String) {
        tap("Ajustes")
        tap("Conexão")
        // The input is matched by being editable and showing "Código", which keeps it apart from
        // plain text with the same word.
        onNode(hasSetTextAction() and hasText("Código")).performTextInput(code)
        tap("Conectar")
    }

    /**
     * Polls the semantics tree for up to 15 seconds, since pairing, printing and update checks
     * finish some time after the tap.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pairsWithAGoodCodeAndShowsThePanelsErrorForAWrongOne() = panel().use {
        runComposeUiTest {
            startApp()
            connect("xyz999")
            waitForText("Código inválido ou expirado.")
            // A rejected code must leave no connection stored.
            assertNull(ConexaoValratix(app).atual())
            // Lowercase with a hyphen is expected to pair with the panel's "ABC123".
            onNode(hasSetTextAction() and hasText("Código")).performTextReplacement("abc-123")
            tap("Conectar")
            waitForText("✓ Conectado a Padaria Central")
            onNodeWithText("Nome desta impressora no painel: Balcão 1").assertExists()
            tap("Desconectar")
            // Disconnecting clears the stored connection at once, with no wait.
            assertNull(ConexaoValratix(app).atual())
            onNodeWithText("Conectar").assertExists()
        }
    }

    @Test
    fun aPanelJobIsPrintedQueuedAndReported() {
        val companyId = "padaria"
        // The company and its network printer profile are saved before start, with the profile's
        // port set to the printer's, so the job has a target.
        CompanyStorage(app).save(Company(id = companyId, name = "Padaria Central"))
        val printed = Files.createTempDirectory("impressora").toFile()
        PrinterStandIn("127.0.0.1", 0, printed).use { printer ->
            PrinterPreferences(app, companyId).save(
                PrinterProfile(id = "p", name = "Balcão", transport = PrinterTransport.NETWORK, protocol = PrinterProtocol.ZPL,
                    media = PrinterMedia.LABEL, networkHost = "127.0.0.1", networkPort = printer.port),
            )
            // The job asks for 3 copies of a label with one text element, and the app picks it up
            // once it is connected.
            File(folder, "t1.json").writeText(
                """{"quantidade":3,"documento":{"name":"Bolo de fubá","widthMm":40,"heightMm":30,""" +
                    """"elements":[{"type":"TEXT","xMm":2,"yMm":2,"widthMm":36,"heightMm":8,"content":"Bolo de fubá"}]}}""",
            )
            panel().use {
                runComposeUiTest {
                    startApp()
                    connect("ABC123")
                    waitForText("✓ Conectado a Padaria Central")
                    onNodeWithText("Nome desta impressora no painel: Balcão 1").assertExists()
                    // The result file appearing marks the job as done. By then the printer must
                    // have received 3 payloads and the result must report success.
                    waitUntil(timeoutMillis = 15_000) { File(folder, "t1.resultado").exists() }
                    assertEquals(3, printer.received().size)
                    assertTrue(File(folder, "t1.resultado").readText().contains("\"ok\":true"))
                    waitForText("Último trabalho impresso: Bolo de fubá.")
                    tap("Voltar")
                    // The same job also shows in the print queue, with its copy count, printer
                    // name and printed status.
                    tap("Fila")
                    onNodeWithText("Bolo de fubá").assertExists()
                    onNodeWithText("3 cópia(s) · Balcão").assertExists()
                    onNodeWithText("Impressa").assertExists()
                }
            }
        }
    }

    @Test
    fun aRevokedKeyLeavesTheAppDisconnected() = panel().use { panel ->
        PrinterPreferences(app, null).save(
            PrinterProfile(id = "p", name = "Balcão", transport = PrinterTransport.NETWORK, protocol = PrinterProtocol.ZPL,
                media = PrinterMedia.LABEL, networkHost = "127.0.0.1", networkPort = 9),
        )
        runComposeUiTest {
            startApp()
            connect("ABC123")
            waitForText("✓ Conectado a Padaria Central")
            // Revoking the stored key on the panel should make the app drop the connection by
            // itself. "Conectar" reappearing and a null connection confirm it.
            panel.revoke(ConexaoValratix(app).atual()!!.chave)
            waitForText("Conectar")
            assertNull(ConexaoValratix(app).atual())
        }
    }

    @Test
    fun aNewerVersionOffersTheUpdateAndAnEqualOneSaysUpToDate() {
        // The test expects panel version code 11 to be newer than the installed build, and 10 to
        // equal it.
        panel(versionCode = 11).use {
            runComposeUiTest {
                startApp()
                tap("Ajustes")
                tap("Conexão")
                waitForText("Há uma versão nova: 0.5.0")
                tap("Atualizar o app")
                // Robolectric records started activities, so the update button is checked through
                // the VIEW intent it fired at the panel's apk URL.
                val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("http://127.0.0.1/datatag.apk", intent.dataString)
            }
        }
        panel(versionCode = 10).use {
            runComposeUiTest {
                startApp()
                tap("Ajustes")
                tap("Conexão")
                waitForText("Você está na versão mais nova.")
            }
        }
    }
}
