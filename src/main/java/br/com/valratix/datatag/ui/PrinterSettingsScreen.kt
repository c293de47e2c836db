/*
 * A Compose form for the active company's printer profile. Each field lives in its own
 * MutableState, seeded from the saved profile and keyed on companyId, so switching company reloads
 * the form. profile() gathers these states into a PrinterProfile whenever the user tests, prints
 * or saves. The chosen transport decides whether the Bluetooth or the network section is shown:
 * paired and scanned devices fill bluetoothAddress, while network discovery runs in an IO
 * coroutine and a picked candidate fills host, MAC, protocol and model through
 * onCandidateSelected. Test, print and save all use the current form, not what is stored.
 */
package br.com.valratix.datatag.ui

import android.Manifest
import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.valratix.datatag.printing.PrintEngine
import br.com.valratix.datatag.printing.discovery.BluetoothDeviceProvider
import br.com.valratix.datatag.printing.discovery.BluetoothDiscoveryDevice
import br.com.valratix.datatag.printing.discovery.BluetoothDiscoveryManager
import br.com.valratix.datatag.printing.discovery.NetworkPrinterCandidate
import br.com.valratix.datatag.printing.discovery.NetworkPrinterDiscovery
import br.com.valratix.datatag.printing.discovery.NetworkPrinterIdentity
import br.com.valratix.datatag.printing.model.PrinterMedia
import br.com.valratix.datatag.printing.model.PrinterProfile
import br.com.valratix.datatag.printing.model.PrinterProtocol
import br.com.valratix.datatag.printing.model.PrinterTransport
import br.com.valratix.datatag.printing.presets.PrinterPresets
import br.com.valratix.datatag.printing.protocol.PrintDocument
import br.com.valratix.datatag.printing.storage.PrinterPreferences
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Impressoras: the printer of the active company, found, tested and saved here. */
@Composable
fun PrinterSettingsScreen(companyId: String) {
    val context = LocalContext.current
    // Keyed on companyId, so changing company builds a new preferences object and reloads the
    // saved profile.
    val preferences = remember(companyId) { PrinterPreferences(context, companyId) }
    // Read once per company. Null means nothing is saved, and each field below then falls back to
    // its default.
    val saved = remember(companyId) { preferences.load() }
    // The engine and the discovery helpers are kept for the screen's lifetime, whatever the
    // company.
    val printEngine = remember { PrintEngine(context) }
    val bluetoothProvider = remember { BluetoothDeviceProvider(context) }
    val bluetoothManager = remember { BluetoothDiscoveryManager(context) }
    val networkDiscovery = remember { NetworkPrinterDiscovery(context) }
    val scope = rememberCoroutineScope()

    // Local shorthand for mutableStateOf; the remember around each call keeps the state across
    // recompositions.
    fun <T> state(value: T) = mutableStateOf(value)
    val name = remember(companyId) { state(saved?.name ?: "Impressora") }
    val transport = remember(companyId) { state(saved?.transport ?: PrinterTransport.NETWORK) }
    val media = remember(companyId) { state(saved?.media ?: PrinterMedia.LABEL) }
    val protocol = remember(companyId) { state(saved?.protocol ?: PrinterProtocol.TSPL) }
    val modelPresetId = remember(companyId) { state(saved?.modelPresetId ?: PrinterPresets.MANUAL_ID) }
    // Defaults to 203 dpi when nothing is saved.
    val dpi = remember(companyId) { state(saved?.dpi ?: 203) }
    // Width and height are kept as digit strings. An empty string means not informed, and
    // profile() turns it into null.
    val width = remember(companyId) { state(saved?.widthMm?.toString().orEmpty()) }
    val height = remember(companyId) { state(saved?.heightMm?.toString().orEmpty()) }
    val autoCut = remember(companyId) { state(saved?.autoCut ?: false) }
    val bluetoothAddress = remember(companyId) { state(saved?.bluetoothAddress.orEmpty()) }
    val host = remember(companyId) { state(saved?.networkHost.orEmpty()) }
    // The port is kept as text and defaults to "9100"; profile() turns a blank field into 0.
    val port = remember(companyId) { state((saved?.networkPort ?: 9100).toString()) }
    val mac = remember(companyId) { state(saved?.networkMac.orEmpty()) }
    val preview = remember(companyId) { state(false) }
    val discoveredNetworkPrinters = remember(companyId) { state(emptyList<NetworkPrinterCandidate>()) }
    val discoveryMessage = remember(companyId) { state("") }
    // Not keyed on companyId, so a running search and the found Bluetooth list survive a company
    // switch.
    val discoveringNetwork = remember { state(false) }
    val discoveringBluetooth = remember { state(false) }
    val foundBluetooth = remember { state(emptyList<BluetoothDiscoveryDevice>()) }
    // Paired devices are read here, and again after a permission request or a completed bond.
    val paired = remember { state(bluetoothProvider.pairedDevices()) }
    val message = remember(companyId) { state<String?>(null) }

    // Stops any Bluetooth scan when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { bluetoothManager.stopDiscovery() } }

    // Builds a profile from the current fields on each call. The saved id is kept so Salvar
    // overwrites the same printer; with no saved profile, every call creates a new random id.
    // Example: a port field of "" gives networkPort 0, and a width of "58" gives widthMm 58.
    // isDefault is always true.
    fun profile() = PrinterProfile(
        id = saved?.id ?: UUID.randomUUID().toString(),
        name = name.value.trim().ifEmpty { "Impressora" },
        transport = transport.value,
        protocol = protocol.value,
        media = media.value,
        bluetoothAddress = bluetoothAddress.value.trim().ifEmpty { null },
        networkHost = host.value.trim().ifEmpty { null },
        networkPort = port.value.toIntOrNull() ?: 0,
        networkMac = mac.value.trim().ifEmpty { null },
        widthMm = width.value.toIntOrNull(),
        heightMm = height.value.toIntOrNull(),
        dpi = dpi.value,
        autoCut = autoCut.value,
        modelPresetId = modelPresetId.value,
        isDefault = true,
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Impressora", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
        // Choices binds its chips directly to the state, so picking Bluetooth switches the section
        // shown below at once.
        Choices("Conexão", listOf(PrinterTransport.BLUETOOTH to "Bluetooth", PrinterTransport.NETWORK to "Rede"), transport)
        Choices("Mídia", listOf(PrinterMedia.LABEL to "Etiqueta", PrinterMedia.RECEIPT to "Cupom"), media)
        // Chip labels are enum names with underscores replaced by slashes; for example, a name A_B
        // shows as A/B.
        Choices("Protocolo", PrinterProtocol.entries.map { it to it.name.replace('_', '/') }, protocol)
        // Manual comes first, presets with blank ids are left out, and the chips are laid out in
        // rows of three.
        Text("Modelo", style = MaterialTheme.typography.titleSmall)
        (listOf(PrinterPresets.MANUAL_ID to "Manual") + PrinterPresets.all.filter { it.id.isNotBlank() }.map { it.id to it.title.trim() })
            .chunked(3)
            .forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // When find returns a preset, its protocol and dpi replace the current values.
                    // Those fields can still be edited afterwards without changing the selected
                    // chip.
                    row.forEach { (id, title) ->
                        FilterChip(
                            selected = modelPresetId.value == id,
                            onClick = {
                                modelPresetId.value = id
                                PrinterPresets.find(id)?.let { preset -> protocol.value = preset.protocol; dpi.value = preset.dpi }
                            },
                            label = { Text(title) },
                        )
                    }
                }
            }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Non-digits are stripped out. An empty field, or one too long to fit in an Int, sets
            // dpi to 0, which then shows as "0".
            OutlinedTextField(dpi.value.toString(), { dpi.value = it.filter(Char::isDigit).toIntOrNull() ?: 0 }, Modifier.weight(1f), label = { Text("DPI") }, singleLine = true)
            // Only digits are kept, so decimals cannot be typed; profile() does the parsing.
            OutlinedTextField(width.value, { width.value = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("Largura (mm)") }, singleLine = true)
            OutlinedTextField(height.value, { height.value = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("Altura (mm)") }, singleLine = true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Corte automático", modifier = Modifier.weight(1f))
            Switch(checked = autoCut.value, onCheckedChange = { autoCut.value = it })
        }

        // Only the chosen transport's fields are shown, but both sets stay in state and all of
        // them go into profile().
        if (transport.value == PrinterTransport.BLUETOOTH) {
            Text("Bluetooth", style = MaterialTheme.typography.titleSmall)
            paired.value.message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (paired.value.permissionRequired) {
                // Asks for both Bluetooth permissions only when the context is an Activity, then
                // reads the paired devices again.
                OutlinedButton(onClick = {
                    (context as? Activity)?.requestPermissions(
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                        BLUETOOTH_PERMISSION_REQUEST,
                    )
                    paired.value = bluetoothProvider.pairedDevices()
                }) { Text("Permitir Bluetooth") }
            }
            // Tapping a paired device only selects its address; the check mark shows which device
            // is chosen.
            paired.value.devices.forEach { device ->
                Card(Modifier.fillMaxWidth().clickable { bluetoothAddress.value = device.address }) {
                    Text(
                        (if (bluetoothAddress.value == device.address) "✓ " else "") + "${device.name} · ${device.address}",
                        Modifier.padding(14.dp),
                    )
                }
            }
            // Starts a fresh scan. Found devices are deduplicated by address, with the newest
            // report replacing the older one. Bond changes update the entry in place, and once a
            // device is bonded the paired list is read again. If the scan cannot start, its
            // failure message is shown.
            Button(onClick = {
                foundBluetooth.value = emptyList()
                bluetoothManager.startDiscovery(
                    onDeviceFound = { device -> foundBluetooth.value = foundBluetooth.value.filterNot { it.address == device.address } + device },
                    onDiscoveryStarted = { discoveringBluetooth.value = true },
                    onDiscoveryFinished = { discoveringBluetooth.value = false },
                    onBondStateChanged = { device ->
                        foundBluetooth.value = foundBluetooth.value.map { if (it.address == device.address) device else it }
                        if (device.bonded) paired.value = bluetoothProvider.pairedDevices()
                    },
                ).onFailure { message.value = it.message }
            }) { PrinterSettingsBluetoothRefreshLabel(discoveringBluetooth) }
            foundBluetooth.value.forEach { device ->
                Card(Modifier.fillMaxWidth().clickable {
                    // Tapping a found device both selects it and asks to pair; the outcome only
                    // changes the message.
                    bluetoothAddress.value = device.address
                    bluetoothManager.requestPairing(device.address)
                        .onSuccess { message.value = "Pareamento com ${device.name} solicitado." }
                        .onFailure { message.value = it.message }
                }) {
                    Text(
                        "${device.name} · ${device.address}" + when {
                            device.bonded -> " · pareada"
                            device.bonding -> " · pareando"
                            else -> ""
                        },
                        Modifier.padding(14.dp),
                    )
                }
            }
        } else {
            Text("Rede", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(host.value, { host.value = it }, Modifier.fillMaxWidth(), label = { Text("Endereço IP") }, singleLine = true)
            OutlinedTextField(port.value, { port.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Porta") }, singleLine = true)
            OutlinedTextField(mac.value, { mac.value = it }, Modifier.fillMaxWidth(), label = { Text("MAC") }, singleLine = true)
            // The button stays disabled while discoveringNetwork is true. The flag is set before
            // the launch and passed to discoverNetworkPrinters together with the states it may
            // update.
            Button(
                onClick = {
                    discoveringNetwork.value = true
                    scope.launch(Dispatchers.IO) {
                        // A blank or invalid port field means the search uses 9100.
                        discoverNetworkPrinters(
                            port.value.toIntOrNull() ?: 9100, networkDiscovery, host, mac, protocol, modelPresetId, dpi,
                            discoveredNetworkPrinters, discoveryMessage, discoveringNetwork,
                        )
                    }
                },
                enabled = !discoveringNetwork.value,
            ) { PrinterSettingsNetworkSearchLabel(discoveringNetwork) }
            if (discoveryMessage.value.isNotEmpty()) Text(discoveryMessage.value)
            // Tapping a card fills the form through PrinterSettingsCandidateAction. A card is
            // highlighted only while preview is on and the host field still matches it, so editing
            // the host removes the highlight.
            discoveredNetworkPrinters.value.forEach { candidate ->
                Card(
                    Modifier.fillMaxWidth().clickable(
                        onClick = PrinterSettingsCandidateAction(candidate, host, mac, preview, protocol, modelPresetId, dpi, discoveryMessage),
                    ),
                ) { PrinterSettingsCandidateCard(preview.value && host.value == candidate.host, candidate) }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The test uses profile() built from the current fields, so unsaved edits are what
            // gets tested.
            OutlinedButton(onClick = { scope.launch { message.value = printEngine.testConnection(profile()).message } }) { Text("Testar conexão") }
            OutlinedButton(onClick = {
                scope.launch {
                    // The test page is titled DataTag and has the trimmed printer name as its
                    // second line.
                    val document = PrintDocument(title = "DataTag", lines = listOf("Teste de impressão", name.value.trim()))
                    message.value = printEngine.print(profile(), document).message
                }
            }) { Text("Imprimir teste") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Remover clears the stored profile but leaves the fields filled, so pressing Salvar
            // again stores it back.
            Button(onClick = { preferences.save(profile()); message.value = "Impressora salva." }) { Text("Salvar") }
            OutlinedButton(onClick = { preferences.clear(); message.value = "Impressora removida." }) { Text("Remover") }
        }
        message.value?.let { Text(it, fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * One row of filter chips, one chip per option. The chip whose value equals the state is shown as
 * selected, and clicking a chip writes its value into the state.
 */
@Composable
private fun <T> Choices(title: String, options: List<Pair<T, String>>, selected: MutableState<T>) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = selected.value == value, onClick = { selected.value = value }, label = { Text(label) })
        }
    }
}

/** Fills the form from a found printer and marks it as the pick. */
internal fun onCandidateSelected(
    candidate: NetworkPrinterCandidate,
    host: MutableState<String>,
    mac: MutableState<String>,
    preview: MutableState<Boolean>,
    protocol: MutableState<PrinterProtocol>,
    modelPresetId: MutableState<String>,
    dpi: MutableState<Int>,
    discoveryMessage: MutableState<String>,
) {
    host.value = candidate.host
    // MAC and protocol are overwritten only when the candidate provides them; otherwise the
    // earlier values stay.
    candidate.mac?.let { mac.value = it }
    candidate.identity?.protocol?.let { protocol.value = it }
    applyIdentifiedModel(modelPresetId, dpi, candidate.identity)
    // preview, together with a matching host, marks this candidate's card as picked.
    preview.value = true
    discoveryMessage.value = "Selecionada: ${candidate.host}:${candidate.port}."
}

/** The preset that matches the identified printer, with its dpi; nothing changes without a match. */
internal fun applyIdentifiedModel(modelPresetId: MutableState<String>, dpi: MutableState<Int>, identity: NetworkPrinterIdentity?) {
    val preset = PrinterPresets.match(identity) ?: return
    // The preset's dpi replaces any dpi typed in the form.
    modelPresetId.value = preset.id
    dpi.value = preset.dpi
}

/**
 * Request code for the Bluetooth permission request made above.
 */
private const val BLUETOOTH_PERMISSION_REQUEST = 42
