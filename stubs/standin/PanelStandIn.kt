// Stand-in for the central panel that commands the stations (it can't be had here): an HTTP server on
// a loopback port serving the four calls the app makes. It pairs one station with the code it was
// started with, hands out the jobs dropped in a folder, records their results beside them, and
// publishes the version it was started with.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

class PanelStandIn(
    port: Int,
    private val jobsFolder: File,
    private val pairingCode: String,
    private val station: String,
    private val company: String,
    private val versionCode: Int,
    private val versionName: String,
    private val versionUrl: String,
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val keys = mutableSetOf<String>()
    private var codeUsed = false

    val port: Int get() = server.address.port

    /** Base addresses for the app's datatag.api.base.url and datatag.update.base.url. */
    val apiBaseUrl: String get() = "http://127.0.0.1:$port/api/"
    val updateBaseUrl: String get() = "http://127.0.0.1:$port/pagar/"

    init {
        jobsFolder.mkdirs()
        server.createContext("/") { exchange -> exchange.use { route(it) } }
        server.start()
    }

    @Synchronized
    fun revoke(key: String) {
        keys.remove(key)
    }

    @Synchronized
    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val key = exchange.requestHeaders.getFirst("X-DataTag-Chave")
        when {
            path == "/api/datatag/estacao/conectar" -> {
                val code = Regex("\"codigo\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)
                if (code != pairingCode || codeUsed) return reply(exchange, 400, """{"ok":false,"error":"Código inválido ou expirado."}""")
                codeUsed = true
                val newKey = UUID.randomUUID().toString()
                keys += newKey
                reply(exchange, 200, """{"ok":true,"chave":"$newKey","estacao":{"nome":"$station"},"empresa":{"nome":"$company"}}""")
            }
            path == "/pagar/apps/datatag/latest" ->
                reply(exchange, 200, """{"ok":true,"version_code":$versionCode,"version_name":"$versionName","url":"$versionUrl"}""")
            key == null || key !in keys -> reply(exchange, 401, """{"ok":false,"error":"Esta estação foi desconectada do painel."}""")
            path == "/api/datatag/estacao/trabalhos" -> {
                // Each waiting <id>.json holds quantidade and documento; it is handed out once.
                val waiting = jobsFolder.listFiles().orEmpty().filter { it.name.endsWith(".json") }.sortedBy { it.name }
                val jobs = waiting.joinToString(",") { file ->
                    val id = file.nameWithoutExtension
                    val job = file.readText().trim().removePrefix("{")
                    file.renameTo(File(jobsFolder, "$id.entregue"))
                    """{"id":"$id",$job"""
                }
                reply(exchange, 200, """{"ok":true,"trabalhos":[$jobs]}""")
            }
            path.startsWith("/api/datatag/estacao/trabalhos/") && path.endsWith("/resultado") -> {
                val id = path.removePrefix("/api/datatag/estacao/trabalhos/").removeSuffix("/resultado")
                File(jobsFolder, "$id.resultado").writeText(body)
                reply(exchange, 200, """{"ok":true}""")
            }
            else -> reply(exchange, 404, """{"ok":false,"error":"Não encontrado."}""")
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}

/**
 * Arguments: port folder code station company versionCode versionName url. Each line typed on
 * standard input names a key to revoke.
 */
fun main(args: Array<String>) {
    val panel = PanelStandIn(args[0].toInt(), File(args[1]), args[2], args[3], args[4], args[5].toInt(), args[6], args[7])
    println("Painel em ${panel.apiBaseUrl} (atualizações em ${panel.updateBaseUrl}), trabalhos em ${args[1]}")
    generateSequence(::readLine).forEach { panel.revoke(it.trim()) }
}
