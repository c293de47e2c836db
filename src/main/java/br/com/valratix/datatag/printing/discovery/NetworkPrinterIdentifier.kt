/*
 * Asks a host for a system-info JSON reply over HTTP on port 80 and turns it into a
 * NetworkPrinterIdentity, but only when its hardware field equals one expected value. identify
 * calls requestSysInfo first, then reads fields with regexes through jsonString instead of a JSON
 * parser. The USB entry whose port equals the print port supplies a semicolon-separated info
 * string, which infoField reads and whose command list picks the protocol. A failure at any step
 * yields null rather than an exception.
 */
package br.com.valratix.datatag.printing.discovery

import br.com.valratix.datatag.printing.model.PrinterProtocol
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

internal class NetworkPrinterIdentifier {
    fun identify(host: String, printPort: Int): NetworkPrinterIdentity? {
        // A missing or different hardware value also returns null, so no identity is built for
        // other devices.
        val json = requestSysInfo(host) ?: return null
        val hardware = jsonString(json, "hardware")
        if (!hardware.equals("NP33x-Pro", ignoreCase = true)) return null

        val software = jsonString(json, "software")
        // The capture ends at the first closing brace and holds no braces, so it is wrapped in
        // braces again before jsonString reads it.
        val mac = Regex("\"eth0\"\\s*:\\s*\\{([^}]*)\\}", RegexOption.IGNORE_CASE)
            .find(json)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { jsonString("{$it}", "mac") }

        // With no USB entry whose port text equals printPort (for example "9100" for 9100), only
        // the server fields and mac are returned.
        val port = Regex("\"usb\\d+\"\\s*:\\s*\\{([^}]*)\\}", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(json)
            .map { it.groupValues[1] }
            .firstOrNull { jsonString("{$it}", "port") == printPort.toString() }
            ?: return NetworkPrinterIdentity(serverHardware = hardware, serverSoftware = software, mac = mac)

        val info = jsonString("{$port}", "info").orEmpty()
        val manufacturer = infoField(info, "MFG")
        val model = infoField(info, "MDL")
        val commandLanguage = infoField(info, "CMD")
        val usbDevice = jsonString("{$port}", "dev")
        // Branch order decides ties: for example, CMD "TSPL2,EPL" splits into {TSPL2, EPL}, and
        // because the TSPL check runs first the result is TSPL. An unrecognised list gives a null
        // protocol.
        val protocol = commandLanguage.orEmpty()
            .uppercase()
            .split(',', ';', ' ', '/')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
            .let { commands ->
                when {
                    "TSPL2" in commands || "TSPL" in commands -> PrinterProtocol.TSPL
                    "PPLB" in commands || "EPL" in commands || "EPL2" in commands -> PrinterProtocol.PPLB
                    "ZPL" in commands || "ZPL2" in commands || "PPLZ" in commands -> PrinterProtocol.ZPL
                    "PPLA" in commands -> PrinterProtocol.PPLB
                    "ESC" in commands || "POS" in commands || "ESC_POS" in commands ||
                        commandLanguage.equals("ESC/POS", ignoreCase = true) -> PrinterProtocol.ESC_POS
                    else -> null
                }
            }
        return NetworkPrinterIdentity(
            serverHardware = hardware,
            serverSoftware = software,
            manufacturer = manufacturer,
            model = model,
            commandLanguage = commandLanguage,
            usbDevice = usbDevice,
            protocol = protocol,
            mac = mac,
        )
    }

    /**
     * runCatching turns a failed connect, a 1 s connect timeout or a 1.5 s read timeout into null.
     */
    private fun requestSysInfo(host: String): String? = runCatching {
        Socket().use { socket ->
            socket.soTimeout = 1_500
            socket.connect(InetSocketAddress(host, 80), 1_000)
            val request = buildString {
                // HTTP/1.0 with Connection: close makes the server end the stream after its reply,
                // which lets readText return.
                append("GET /cgi-bin/config.cgi?action=getsysinfo HTTP/1.0\r\n")
                append("Host: $host\r\n")
                append("Connection: close\r\n\r\n")
            }
            socket.getOutputStream().write(request.toByteArray(Charsets.US_ASCII))
            socket.getOutputStream().flush()
            val response = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1)).readText()
            // Keep only the JSON object from the raw HTTP response
            val start = response.indexOf('{')
            val end = response.lastIndexOf('}')
            if (start >= 0 && end > start) response.substring(start, end + 1) else null
        }
    }.getOrNull()

    /**
     * Takes the first case-insensitive "key":"value" match. A blank value becomes null, and a
     * value containing a quote is cut off at that quote.
     */
    private fun jsonString(json: String, key: String): String? =
        Regex("\"${Regex.escape(key)}\"\\s*:\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
            .find(json)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * The key must start the string or follow a ';'. For example, in "MFG:A;MDL:B" the key MDL
     * gives "B".
     */
    private fun infoField(info: String, key: String): String? =
        Regex("(?:^|;)${Regex.escape(key)}:([^;]*)", RegexOption.IGNORE_CASE)
            .find(info)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
}
