// Stand-in for the public DNS-over-HTTPS resolvers that the DoH presets name (DohPreset: Cloudflare,
// Google, AdGuard), which no run may call: an RFC 8484 endpoint (GET ?dns=<base64url> or POST
// application/dns-message) answering A and AAAA questions from the table of host names it is given
// (unknown names get NXDOMAIN), over HTTPS on loopback. The app reaches it through the build setting
// of the stand-ins profile (BuildConfig.DOH_ENDPOINT_URL), which every DoH preset then uses.
package com.evnovia.app.stubs

import com.evnovia.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class DohStandIn(
    /** Host name (lower case) to its addresses, IPv4 and IPv6 literals, e.g. sources.stand-in.test to 127.0.0.1. */
    private val hosts: Map<String, List<String>>,
    endpoint: URI = URI(BuildConfig.DOH_ENDPOINT_URL),
) : AutoCloseable {
    /** The questions answered so far, as "<name> A" or "<name> AAAA". */
    val questions: MutableList<String> = CopyOnWriteArrayList()

    private val server = StandInServer(endpoint.port).apply {
        route(endpoint.path) { request ->
            val query = when (request.method) {
                "GET" -> request.query.firstOrNull { it.first == "dns" }?.let { Base64.getUrlDecoder().decode(it.second) }
                "POST" -> request.bodyBytes.takeIf { request.header("Content-Type") == "application/dns-message" }
                else -> null
            } ?: return@route StandInResponse(400, "expected an RFC 8484 query", "text/plain")
            StandInResponse(200, answer(query), "application/dns-message")
        }
    }

    /** The response message: the query's id and question, then one answer record per matching address. */
    private fun answer(query: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(query).position(12)
        val labels = mutableListOf<String>()
        while (true) {
            val length = input.get().toInt() and 0xFF
            if (length == 0) break
            labels += String(ByteArray(length).also { input.get(it) }, Charsets.US_ASCII)
        }
        val type = input.short.toInt() and 0xFFFF
        val questionEnd = input.position() + 2
        val name = labels.joinToString(".").lowercase()
        val addresses = hosts[name]
        questions += "$name ${if (type == 28) "AAAA" else if (type == 1) "A" else type.toString()}"
        val size = if (type == 1) 4 else if (type == 28) 16 else -1
        val records = addresses.orEmpty().map { InetAddress.getByName(it).address }.filter { it.size == size }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(query, 0, 2)
            // A response to a recursive query; rcode 3 (NXDOMAIN) for a name not in the table.
            writeShort(0x8180 or if (addresses == null) 3 else 0)
            writeShort(1)
            writeShort(records.size)
            writeInt(0)
            write(query, 12, questionEnd - 12)
            records.forEach { address ->
                writeShort(0xC00C) // the name: a pointer to the question's
                writeShort(type)
                writeShort(1)
                writeInt(60)
                writeShort(address.size)
                write(address)
            }
        }
        return out.toByteArray()
    }

    override fun close() = server.close()
}
