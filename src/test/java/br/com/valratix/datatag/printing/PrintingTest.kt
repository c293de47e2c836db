/*
 * Tests printing at three levels. Whole-app tests compose the app, tap Imprimir and wait for
 * payloads at a PrinterStandIn on a free local port. Encoder and resolver tests check the bytes
 * and text directly. Engine tests cover a closed port, Bluetooth and a blank host. The raster
 * helper pulls the bitmap out of any of the four protocols, so one check on dark dots per
 * millimetre band fits every protocol. Shared state runs through the Robolectric application's
 * storages: the active company, its labels, printer and queue.
 */
package br.com.valratix.datatag.printing

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import br.com.valratix.datatag.company.model.Company
import br.com.valratix.datatag.company.storage.CompanyStorage
import br.com.valratix.datatag.labels.model.LabelDocument
import br.com.valratix.datatag.labels.model.LabelElement
import br.com.valratix.datatag.labels.model.LabelElementType
import br.com.valratix.datatag.labels.storage.LabelStorage
import br.com.valratix.datatag.preferences.DataTagPreferenceState
import br.com.valratix.datatag.preferences.DataTagPreferences
import br.com.valratix.datatag.printing.model.PrinterMedia
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import br.com.valratix.datatag.printing.model.PrinterTransport
import br.com.valratix.datatag.printing.protocol.EscPosLabelEncoder
import br.com.valratix.datatag.printing.protocol.PrintDocument
import br.com.valratix.datatag.printing.protocol.TsplLabelEncoder
import br.com.valratix.datatag.printing.queue.PrintJob
import br.com.valratix.datatag.printing.queue.PrintJobStatus
import br.com.valratix.datatag.printing.queue.PrintQueueStorage
import br.com.valratix.datatag.printing.resolver.LabelPrintResolver
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import br.com.valratix.datatag.startApp
import br.com.valratix.datatag.tap
import br.com.valratix.datatag.ui.app.runPrintJob
import com.google.zxing.common.BitArray
import com.google.zxing.oned.Code128Reader
import java.net.ServerSocket
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PrinterStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Saves one company and returns the id that CompanyStorage reports as active, so the storages
     * and the app below use the same company.
     */
    private fun company(): String {
        val storage = CompanyStorage(app)
        storage.save(Company(id = "padaria", name = "Padaria Central", city = "Campinas", state = "SP"))
        return storage.activeCompanyId()!!
    }

    /**
     * The media follows the protocol: receipt for ESC/POS and label for the others.
     */
    private fun networkPrinter(protocol: PrinterProtocol, port: Int) = PrinterProfile(
        id = "p1", name = "Balcão", transport = PrinterTransport.NETWORK, protocol = protocol,
        media = if (protocol == PrinterProtocol.ESC_POS) PrinterMedia.RECEIPT else PrinterMedia.LABEL,
        networkHost = "127.0.0.1", networkPort = port,
    )

    /** A 60 × 40 mm commercial label: text from 5 to 15 mm, bars from 20 to 32 mm, nothing between. */
    private fun label() = LabelDocument(
        id = "l1", name = "Pão", widthMm = 60f, heightMm = 40f, expiryDays = 3,
        elements = listOf(
            LabelElement("h", LabelElementType.TEXT, 2f, 0f, 56f, 4f, "header:"),
            LabelElement("p", LabelElementType.TEXT, 2f, 5f, 56f, 10f, "product:PÃO FRANCÊS", fontSizePt = 20f, bold = true),
            LabelElement("b", LabelElementType.BARCODE, 2f, 20f, 56f, 12f, "barcode:7891234567895"),
            LabelElement("e", LabelElementType.TEXT, 2f, 34f, 56f, 5f, "expiry:"),
        ),
    )

    /** The raster of one payload as rows of dark (true) dots, whatever the protocol. */
    private fun raster(protocol: PrinterProtocol, payload: ByteArray): List<BooleanArray> {
        // ISO-8859-1 maps each byte to exactly one char, so an index found in text is also the
        // byte offset into payload.
        val text = String(payload, Charsets.ISO_8859_1)
        // Reads the first two comma-separated integers after marker, which are width in bytes and
        // height in rows for TSPL and PPLB.
        fun dims(marker: String) = text.substringAfter(marker).split(',').take(2).map { it.trim().toInt() }
        val (widthBytes, height, bits) = when (protocol) {
            PrinterProtocol.TSPL -> dims("BITMAP 0,0,").let { (w, h) ->
                val start = text.indexOf("BITMAP 0,0,$w,$h,0,") + "BITMAP 0,0,$w,$h,0,".length
                // The TSPL bitmap uses a clear bit for a dark dot, so each byte is inverted to
                // make a set bit mean dark, as the other protocols do.
                Triple(w, h, payload.copyOfRange(start, start + w * h).map { it.toInt().inv() })
            }
            PrinterProtocol.PPLB -> dims("GW0,0,").let { (w, h) ->
                val start = text.indexOf("GW0,0,$w,$h,") + "GW0,0,$w,$h,".length
                Triple(w, h, payload.copyOfRange(start, start + w * h).map { it.toInt().inv() })
            }
            PrinterProtocol.ZPL -> {
                // The fields after ^GFA, are read as total bytes, then bytes per row, then hex
                // data ending at ^FS; height is total divided by row width. For example, 480 dots
                // make 60 bytes per row, and 19200 bytes give 320 rows.
                val fields = text.substringAfter("^GFA,").split(',')
                val w = fields[2].toInt()
                val hex = fields[3].substringBefore("^FS")
                Triple(w, fields[0].toInt() / w, hex.chunked(2).map { it.toInt(16) })
            }
            PrinterProtocol.ESC_POS -> {
                // The four chars searched for are skipped, then width in bytes and height each
                // take two bytes, low byte first. For example, 0x3C 0x00 gives a width of 60.
                val start = text.indexOf("\u001Dv0\u0000") + 4
                val w = (payload[start].toInt() and 0xFF) or ((payload[start + 1].toInt() and 0xFF) shl 8)
                val h = (payload[start + 2].toInt() and 0xFF) or ((payload[start + 3].toInt() and 0xFF) shl 8)
                Triple(w, h, payload.copyOfRange(start + 4, start + 4 + w * h).map { it.toInt() })
            }
        }
        // Bits are read most significant first: dot x of row y is in byte y*widthBytes + x/8 under
        // mask 0x80 shr (x%8), so x = 10 reads byte 1 with mask 0x20.
        return List(height) { y -> BooleanArray(widthBytes * 8) { x -> bits[y * widthBytes + x / 8] and (0x80 shr (x % 8)) != 0 } }
    }

    /**
     * Assumes 8 dots per millimetre, so 5 to 15 mm covers rows 40 up to but not including 120.
     */
    private fun darkDotsBetween(rows: List<BooleanArray>, fromMm: Float, toMm: Float): Int =
        rows.subList((fromMm * 8).toInt(), (toMm * 8).toInt()).sumOf { row -> row.count { it } }

    @Test
    fun aLabelPrintedFromTheListReachesThePrinterInEachProtocol() {
        // Each protocol's payload must begin with the first string and end with the second. The
        // PPLB pair carries the 60 × 40 mm size as 480 by 320 dots.
        val expected = mapOf(
            PrinterProtocol.TSPL to ("SIZE 60.0 mm,40.0 mm" to "PRINT 1,1\r\n"),
            PrinterProtocol.ZPL to ("^XA" to "^XZ\r\n"),
            PrinterProtocol.PPLB to ("\r\nN\r\nq480\r\nQ320,16\r\n" to "P1\r\n"),
            PrinterProtocol.ESC_POS to ("\u001B@" to "\u001Bd\u0003"),
        )
        val companyId = company()
        // Confirmation is turned off so that tapping Imprimir sends at once.
        DataTagPreferences(app).save(DataTagPreferenceState(confirmBeforePrint = false))
        LabelStorage(app, companyId).save(label())
        expected.forEach { (protocol, commands) ->
            val folder = Files.createTempDirectory(protocol.name).toFile()
            // Port 0 lets the PrinterStandIn bind a free port, and the printer saved for the
            // company points at that port.
            PrinterStandIn("127.0.0.1", 0, folder).use { printer ->
                PrinterPreferences(app, companyId).save(networkPrinter(protocol, printer.port))
                runComposeUiTest {
                    startApp()
                    onNode(hasSetTextAction() and hasText("Quantidade")).performTextReplacement("2")
                    tap("Imprimir")
                    // A quantity of 2 must arrive as two separate payloads, since one payload is
                    // sent per copy.
                    waitUntil(timeoutMillis = 10_000) { printer.received().size == 2 }
                    // The job must also reach PRINTED before the composition ends, so the final
                    // status write is not lost.
                    waitUntil(timeoutMillis = 10_000) { PrintQueueStorage(app, companyId).list().first().status == PrintJobStatus.PRINTED }
                }
                printer.received().forEach { payload ->
                    val text = String(payload, Charsets.ISO_8859_1)
                    assertTrue(protocol.name, text.startsWith(commands.first) && text.endsWith(commands.second))
                    val rows = raster(protocol, payload)
                    // The text band and the bar band must both hold dark dots, and the gap between
                    // them, 16 to 19 mm, must hold none.
                    assertTrue(darkDotsBetween(rows, 5f, 15f) > 200)
                    assertTrue(darkDotsBetween(rows, 20f, 32f) > 1000)
                    assertEquals(0, darkDotsBetween(rows, 16f, 19f))
                }
            }
        }
    }

    @Test
    fun aCodeWiderThanItsBoxAndThirteenDigitsWithAWrongCheckDigitPrintReadable() {
        val document = LabelDocument(
            id = "w", name = "Lote", widthMm = 60f, heightMm = 40f,
            elements = listOf(
                LabelElement("c", LabelElementType.BARCODE, 2f, 2f, 20f, 12f, "barcode:LOTE-2026-12-17-PADARIA"),
                LabelElement("e", LabelElementType.BARCODE, 2f, 22f, 56f, 12f, "barcode:7891234567890"),
            ),
        )
        // Only the encoders are used here and nothing is sent, so port 9100 is never opened.
        listOf(PrinterProtocol.TSPL, PrinterProtocol.ESC_POS).forEach { protocol ->
            val printer = networkPrinter(protocol, 9100)
            val payload = if (protocol == PrinterProtocol.TSPL) TsplLabelEncoder().encode(printer, document) else EscPosLabelEncoder().encode(printer, document)
            val rows = raster(protocol, payload)
            // Decodes one raster row at a height in millimetres with the Code 128 reader, so both
            // values must come out as Code 128.
            fun read(yMm: Float): String {
                val row = rows[(yMm * 8).toInt()]
                val bits = BitArray(row.size).apply { row.forEachIndexed { x, dark -> if (dark) set(x) } }
                return Code128Reader().decodeRow(0, bits, null).text
            }
            // At 6 mm the row crosses the first code, whose text is far wider than its 20 mm box,
            // and it must still decode in full.
            assertEquals(protocol.name, "LOTE-2026-12-17-PADARIA", read(6f))
            // The thirteen digits must be read back unchanged, even though their check digit is
            // wrong.
            assertEquals(protocol.name, "7891234567890", read(26f))
        }
    }

    @Test
    fun theHeaderLocationAndDatesComeFromTheCompanyAndThePrintDay() {
        val company = Company(id = "c", name = "Padaria Central", city = "Campinas", state = "sp")
        // The date and time are fixed, so the manufacturing and expiry texts are known in advance;
        // expiry is three days after the print day because expiryDays is 3.
        val now = LocalDateTime.of(2026, 12, 17, 9, 30)
        val document = label().copy(elements = label().elements + LabelElement("l", LabelElementType.TEXT, 0f, 0f, 1f, 1f, "location:") +
            LabelElement("m", LabelElementType.TEXT, 0f, 0f, 1f, 1f, "manufacturing:"))
        val contents = LabelPrintResolver.resolve(document, company, now).elements.map { it.content }
        // The company name fills the header, and the city and the state, in upper case, fill the
        // location.
        assertTrue(contents.containsAll(listOf("header:Padaria Central", "location:Campinas/SP", "manufacturing:Fab. 17/12/2026", "expiry:Val. 20/12/2026")))
        // With expiryDays 0 and no company, the expiry element keeps its bare prefix and gets no
        // date.
        assertTrue(LabelPrintResolver.resolve(document.copy(expiryDays = 0), null, now).elements.any { it.content == "expiry:" })
    }

    /** Records each status the queue list shows. */
    private class Recorder(private val statuses: MutableList<PrintJobStatus>) : MutableState<List<PrintJob>> {
        /**
         * Every assignment appends the first job's status, so the list records one entry per
         * refresh of the queue.
         */
        override var value: List<PrintJob> = emptyList()
            set(jobs) { field = jobs; statuses += jobs.first().status }
        override fun component1() = value
        override fun component2(): (List<PrintJob>) -> Unit = { value = it }
    }

    @Test
    fun aPrinterThatIsDownFailsAfterReconnecting() = runBlocking {
        // The socket is bound and then closed at once, which leaves a port with nothing listening
        // on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        val queue = PrintQueueStorage(app, null)
        val printer = networkPrinter(PrinterProtocol.TSPL, closedPort)
        val job = queue.create("l1", "Pão", 2, printer.name)
        val statuses = mutableListOf<PrintJobStatus>()
        // The active-company state is never changed, so each mark refreshes the list and the
        // Recorder sees every status.
        val printed = runPrintJob(printer, queue, job, app, 2, queue, Recorder(statuses), mutableStateOf(""), PrintEngine(app), label())
        assertEquals(false, printed)
        // Both attempts fail, so the job passes through exactly these three statuses in this
        // order.
        assertEquals(listOf(PrintJobStatus.SENDING, PrintJobStatus.RECONNECTING, PrintJobStatus.FAILED), statuses)
        assertTrue(queue.list().single().message!!.contains("Connection refused"))
    }

    @Test
    fun bluetoothSendsToTheSocketAndReportsItOff() = runBlocking {
        // The Bluetooth permission is granted and the adapter enabled before the device is paired,
        // so the engine can reach the socket.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        adapter.enable()
        val address = "00:11:22:33:44:55"
        val device = adapter.getRemoteDevice(address)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        var received = ByteArray(0)
        // The sink is read on its own thread so the send can go ahead while its bytes are
        // collected; join waits at most five seconds.
        val reader = Thread { received = sink.readBytes() }.apply { start() }
        val printer = PrinterProfile(
            id = "bt", name = "Cupom", transport = PrinterTransport.BLUETOOTH, protocol = PrinterProtocol.ESC_POS,
            media = PrinterMedia.RECEIPT, bluetoothAddress = address,
        )
        val engine = PrintEngine(app)
        assertTrue(engine.print(printer, PrintDocument(title = "DataTag", lines = listOf("Teste"))).success)
        reader.join(5_000)
        assertTrue(String(received, Charsets.ISO_8859_1).contains("Teste\n"))

        adapter.disable()
        // Once the adapter is off, the engine returns this message instead of sending.
        assertEquals("Bluetooth está desativado.", engine.print(printer, PrintDocument(lines = listOf("x"))).message)
    }

    @Test
    fun withoutAPrinterNothingIsQueuedAndConfirmationComesFirst() {
        val companyId = company()
        LabelStorage(app, companyId).save(label())
        val folder = Files.createTempDirectory("confirm").toFile()
        runComposeUiTest {
            startApp()
            tap("Imprimir")
            tap("Confirmar")
            assertTrue(PrintQueueStorage(app, companyId).list().isEmpty())
        }
        PrinterStandIn("127.0.0.1", 0, folder).use { printer ->
            PrinterPreferences(app, companyId).save(networkPrinter(PrinterProtocol.ZPL, printer.port))
            runComposeUiTest {
                startApp()
                tap("Imprimir")
                // The dialog must show the default quantity of one copy and the label's name.
                onNodeWithText("Imprimir 1 cópia(s) de Pão?").assertExists()
                assertTrue(PrintQueueStorage(app, companyId).list().isEmpty())
                tap("Confirmar")
                waitUntil(timeoutMillis = 10_000) { printer.received().size == 1 }
            }
        }
    }

    @Test
    fun thePrintPreferencesDecideTheTabAndTheNextQuantity() {
        val companyId = company()
        LabelStorage(app, companyId).save(label())
        val quantity = hasSetTextAction() and hasText("Quantidade")
        PrinterStandIn("127.0.0.1", 0, Files.createTempDirectory("prefs").toFile()).use { printer ->
            PrinterPreferences(app, companyId).save(networkPrinter(PrinterProtocol.ZPL, printer.port))
            // All four preferences are set so the first run leaves the list for the queue and
            // keeps the last quantity.
            DataTagPreferences(app).save(DataTagPreferenceState(confirmBeforePrint = false, returnToLabelAfterPrint = false, clearQuantityAfterPrint = false, rememberLastQuantity = true))
            runComposeUiTest {
                startApp()
                onNode(quantity).performTextReplacement("4")
                tap("Imprimir")
                onNodeWithText("Fila de impressão").assertExists()
                onNodeWithText("4 cópia(s) · Balcão").assertExists()
                tap("Etiquetas")
                // Switching tabs drops the typed quantities, so the 4 shown here comes from the
                // newest job through rememberLastQuantity.
                onNode(quantity).assert(hasText("4"))
            }
            // Only confirmation is set here; the rest take the state's defaults, under which the
            // app stays on the list and the field goes back to 1.
            DataTagPreferences(app).save(DataTagPreferenceState(confirmBeforePrint = false))
            runComposeUiTest {
                startApp()
                onNode(quantity).performTextReplacement("3")
                tap("Imprimir")
                onNodeWithText("Fila de impressão").assertDoesNotExist()
                onNode(quantity).assert(hasText("1"))
            }
        }
    }

    @Test
    fun anUnconfiguredPrinterIsRefusedBeforeAnySend() = runBlocking {
        // A blank host counts as unconfigured, and the engine refuses it before sending anything.
        val printer = networkPrinter(PrinterProtocol.ZPL, 9100).copy(networkHost = " ")
        assertEquals("A impressora não está configurada.", PrintEngine(app).printLabel(printer, label()).message)
    }
}
