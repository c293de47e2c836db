package br.com.valratix.datatag.printing.discovery

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Procura impressoras na sub-rede IPv4 do próprio aparelho: cada endereço é testado na porta de
 * impressão, em paralelo e com tempo curto, e os que aceitam são identificados.
 */
class NetworkPrinterDiscovery(context: Context) {
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    suspend fun discover(port: Int): List<NetworkPrinterCandidate> = coroutineScope {
        subnetHosts().map { host ->
            async(Dispatchers.IO) {
                if (!accepts(host, port)) return@async null
                val identity = NetworkPrinterIdentifier().identify(host, port)
                NetworkPrinterCandidate(host = host, port = port, mac = normalizeMac(identity?.mac), identity = identity)
            }
        }.awaitAll().filterNotNull()
    }

    /** "aa-bb-cc-dd-ee-ff" and the like become "AA:BB:CC:DD:EE:FF"; anything else is null. */
    fun normalizeMac(mac: String?): String? {
        val hex = mac?.filterNot { it == ':' || it == '-' || it == '.' || it.isWhitespace() }?.uppercase() ?: return null
        if (hex.length != 12 || !hex.all { it in '0'..'9' || it in 'A'..'F' }) return null
        return hex.chunked(2).joinToString(":")
    }

    /**
     * Every host address of the active network's IPv4 subnet, without the network and broadcast
     * addresses. Subnets larger than a /24 are searched only in the device's own /24.
     */
    private fun subnetHosts(): List<String> {
        val network = connectivityManager.activeNetwork ?: return emptyList()
        val link = connectivityManager.getLinkProperties(network)?.linkAddresses
            ?.firstOrNull { it.address is Inet4Address } ?: return emptyList()
        val prefix = link.prefixLength.coerceIn(MIN_PREFIX, 32)
        val address = link.address.address.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }
        val size = 1L shl (32 - prefix)
        val base = address and (size - 1).inv() and 0xFFFFFFFFL
        val range = if (size <= 2) 0 until size else 1 until size - 1
        return range.map { offset ->
            val value = base + offset
            InetAddress.getByAddress(ByteArray(4) { ((value shr (24 - it * 8)) and 0xFF).toByte() }).hostAddress!!
        }
    }

    private fun accepts(host: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        true
    } catch (_: Exception) {
        false
    }

    private companion object {
        const val MIN_PREFIX = 24
        const val CONNECT_TIMEOUT_MS = 400
    }
}
