/*
 * Covers the printer settings screen: network discovery, Bluetooth listing and pairing, connection
 * and print tests, and saving and removing a profile. Printers are PrinterStandIn sockets that
 * record what they receive. Robolectric shadows supply the network link, the Bluetooth adapter and
 * the permissions. openPrinters is the common entry point; it creates the company "loja" first, so
 * saved profiles belong to that company.
 */
package br.com.valratix.datatag.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import br.com.valratix.datatag.company.model.Company
import br.com.valratix.datatag.company.storage.CompanyStorage
import br.com.valratix.datatag.printing.model.PrinterProtocol
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import br.com.valratix.datatag.field
import br.com.valratix.datatag.startApp
import br.com.valratix.datatag.tap
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PrinterStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PrinterSettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()


    /**
     * The company is saved before startApp so it already exists when the screen opens. The
     * returned id is the one the tests later read profiles under.
     */
    private fun ComposeUiTest.openPrinters(): String {
        CompanyStorage(app).save(Company(id = "loja", name = "Loja"))
        startApp()
        tap("Impressoras")
        return "loja"
    }

    @Test
    fun networkSearchFindsIdentifiesAndSavesThePrinter() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setLinkProperties(
            connectivity.activeNetwork,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 29)) },
        )
        val folder = Files.createTempDirectory("net").toFile()
        // Two printers on port 9100 report different identities: one is Zebra with ZPL, the other
        // Xprinter with TSPL2 and ZPL.
        PrinterStandIn("127.0.0.2", 9100, folder, PrinterStandIn.Identity("Zebra", "ZD220", "ZPL")).use {
            PrinterStandIn("127.0.0.3", 9100, folder, PrinterStandIn.Identity("Xprinter", "XP-420B", "TSPL2,ZPL")).use {
                runComposeUiTest {
                    val companyId = openPrinters()
                    tap("Buscar impressoras na rede")
                    // Both printers must be found before one is picked.
                    waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("2 equipamentos encontrados.")).fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("XP-420B", substring = true).assertExists()
                    // The clickable node holding address and port is scrolled into view before the
                    // click.
                    onNode(hasText("127.0.0.2:9100", substring = true) and hasClickAction()).performScrollTo().performClick()
                    waitForIdle()
                    onNodeWithText("Selecionada: 127.0.0.2:9100.").assertExists()
                    // Selecting a found printer fills the form from its address and identity:
                    // host, MAC, the ZPL protocol, the Zebra preset and a DPI of 203.
                    field("Endereço IP").assert(hasText("127.0.0.2"))
                    field("MAC").assert(hasText("02:00:7F:00:00:02"))
                    onNode(hasText("ZPL") and hasClickAction()).assertIsSelected()
                    onNode(hasText("Zebra") and hasClickAction()).assertIsSelected()
                    field("DPI").assert(hasText("203"))
                    tap("Salvar")
                    val saved = PrinterPreferences(app, companyId).load()!!
                    assertEquals("127.0.0.2", saved.networkHost)
                    assertEquals(PrinterProtocol.ZPL, saved.protocol)
                    assertEquals("zebra", saved.modelPresetId)
                    // The profile goes to the active company only, and the no-company scope stays
                    // empty.
                    assertNull(PrinterPreferences(app, null).load())
                }
            }
        }
    }

    @Test
    fun bluetoothListsPairedFindsAndPairsDevices() = runComposeUiTest {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Without the connect and scan permissions, the tab shows a permission prompt instead of
        // devices.
        adapter.enable()
        openPrinters()
        tap("Bluetooth")
        onNodeWithText("Permissão Bluetooth necessária.").assertExists()
        onNodeWithText("Permitir Bluetooth").assertExists()

        // Permissions are granted and a bonded device is registered before "Permitir Bluetooth" is
        // tapped, so the paired list shows that device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val paired = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Etiquetadora") }
        shadowOf(adapter).setBondedDevices(setOf(paired))
        tap("Permitir Bluetooth")
        tap("Etiquetadora · 00:11:22:33:44:55")
        onNodeWithText("✓ Etiquetadora · 00:11:22:33:44:55").assertExists()

        tap("Buscar impressoras Bluetooth")
        val found = adapter.getRemoteDevice("66:77:88:99:AA:BB").also { shadowOf(it).setName("Cupom BT") }
        // Broadcasts go out through the app context. Idling the main looper delivers them before
        // the UI is checked.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        // Once discovery has started the screen shows the searching state, and tapping the found
        // device requests pairing.
        onNodeWithText("Buscando...").assertExists()
        tap("Cupom BT · 66:77:88:99:AA:BB")
        onNodeWithText("Pareamento com Cupom BT solicitado.").assertExists()
    }

    @Test
    fun testConnectionTestPrintAndRemove() {
        val folder = Files.createTempDirectory("receipt").toFile()
        // Binding port 0 takes a free port and use closes it at once, so a later connection there
        // is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        PrinterStandIn("127.0.0.1", 0, folder).use { printer ->
            runComposeUiTest {
                val companyId = openPrinters()
                // ESC/POS is chosen so the test print goes out as bytes the printer records.
                tap("ESC/POS")
                field("Endereço IP").performTextReplacement("127.0.0.1")
                field("Porta").performTextReplacement(printer.port.toString())
                tap("Testar conexão")
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Conexão TCP estabelecida com 127.0.0.1:${printer.port}.")).fetchSemanticsNodes().isNotEmpty() }
                tap("Imprimir teste")
                // Bytes are decoded as ISO-8859-1 and matched only on the unaccented prefix.
                waitUntil(timeoutMillis = 10_000) { printer.received().any { String(it, Charsets.ISO_8859_1).contains("Teste de impress") } }
                tap("TSPL")
                tap("Imprimir teste")
                // With TSPL selected, the test print reports that the protocol is not implemented.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Protocolo TSPL ainda não implementado.")).fetchSemanticsNodes().isNotEmpty() }
                field("Porta").performTextReplacement(closedPort.toString())
                tap("Testar conexão")
                // The closed port makes the status show the socket's "Connection refused" text.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Connection refused", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                tap("Salvar")
                // Removing after saving clears the company's stored profile.
                tap("Remover")
                onNodeWithText("Impressora removida.").assertExists()
                assertNull(PrinterPreferences(app, companyId).load())
            }
        }
    }
}
