// Stand-in for a network label printer behind its print server (no printer can be had here): it
// takes raw print jobs on a TCP port and writes each connection's bytes to a file, and, when given
// an identity, answers the print server's sysinfo request over HTTP on port 80 of the same address
// as an NP33x-Pro whose USB printer serves that port.
package standin

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class PrinterStandIn(
    host: String,
    port: Int,
    private val folder: File,
    private val identity: Identity? = null,
) : Closeable {
    /** What the USB printer reports in its IEEE 1284 id. */
    data class Identity(val manufacturer: String, val model: String, val commands: String)

    private val address = InetAddress.getByName(host)
    private val printSocket = ServerSocket(port, 50, address)
    private val webSocket = identity?.let { ServerSocket(80, 50, address) }
    private val jobs = AtomicInteger()

    val port: Int get() = printSocket.localPort

    init {
        folder.mkdirs()
        serve(printSocket) { client ->
            val bytes = client.getInputStream().readBytes()
            File(folder, "job-%03d.bin".format(jobs.incrementAndGet())).writeBytes(bytes)
        }
        webSocket?.let { serve(it, ::answerSysInfo) }
    }

    /** The files written so far, one per connection, oldest first. */
    fun received(): List<ByteArray> = folder.listFiles().orEmpty().filter { it.name.startsWith("job-") }.sortedBy { it.name }.map { it.readBytes() }

    private fun answerSysInfo(client: Socket) {
        val request = client.getInputStream().bufferedReader(Charsets.ISO_8859_1).readLine().orEmpty()
        val found = request.startsWith("GET /cgi-bin/config.cgi?action=getsysinfo")
        val mac = (byteArrayOf(0x02, 0x00) + address.address).joinToString(":") { "%02X".format(it) }
        val body = if (!found) "" else identity!!.let { id ->
            """{"hardware":"NP33x-Pro","software":"stand-in","eth0":{"mac":"$mac"},""" +
                """"usb0":{"port":"$port","dev":"${id.model}","info":"MFG:${id.manufacturer};MDL:${id.model};CMD:${id.commands};"}}"""
        }
        val status = if (found) "200 OK" else "404 Not Found"
        client.getOutputStream().write(
            "HTTP/1.0 $status\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray(Charsets.ISO_8859_1),
        )
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
        }
    }

    override fun close() {
        printSocket.close()
        webSocket?.close()
    }
}

/** Arguments: address port folder [manufacturer model commands]. Runs until stopped. */
fun main(args: Array<String>) {
    val identity = if (args.size >= 6) PrinterStandIn.Identity(args[3], args[4], args[5]) else null
    val printer = PrinterStandIn(args[0], args[1].toInt(), File(args[2]), identity)
    println("Impressora de teste em ${args[0]}:${printer.port}, trabalhos em ${args[2]}")
    Thread.currentThread().join()
}
