// Stand-in plumbing for the outside hosts that the app reaches (stubs/ holds every replacement): one
// HTTPS server on loopback with the build's test certificate (target/stubs-tls.p12, trusted by the
// test JVM), routing each request to the handler of the first matching path prefix.
package com.evnovia.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInRequest(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val bodyBytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val body: String by lazy { bodyBytes.toString(Charsets.UTF_8) }

    /** Query parameters in order, decoded; a name may repeat. */
    val query: List<Pair<String, String>> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { part ->
            val name = part.substringBefore('=')
            decode(name) to decode(part.substringAfter('=', ""))
        }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
}

class StandInResponse(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    constructor(status: Int, text: String, contentType: String = "application/json") :
        this(status, text.toByteArray(), contentType)
}

class StandInServer(port: Int) : AutoCloseable {
    private val routes = mutableListOf<Pair<String, (StandInRequest) -> StandInResponse>>()
    private val server: HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.httpsConfigurator = HttpsConfigurator(loopbackSslContext())
        server.createContext("/") { exchange ->
            val request = StandInRequest(exchange)
            val response = runCatching {
                // Prefixes are tried in the order route() added them, so an earlier, shorter
                // prefix takes requests meant for a later one; an exception from a handler becomes
                // a 500.
                routes.firstOrNull { request.path.startsWith(it.first) }?.second?.invoke(request)
                    ?: StandInResponse(404, """{"message":"no route"}""")
            }.getOrElse { StandInResponse(500, """{"message":"${it.message}"}""") }
            response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.responseHeaders.add("Content-Type", response.contentType)
            // A length of -1 tells HttpExchange that no body follows; 0 would mean a chunked body
            // instead.
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
            exchange.close()
        }
        server.start()
    }

    fun route(prefix: String, handler: (StandInRequest) -> StandInResponse) {
        routes += prefix to handler
    }

    override fun close() = server.stop(0)

    companion object {
        fun loopbackSslContext(): SSLContext {
            val file = File(System.getProperty("seema.stubs.keystore", "target/stubs-tls.p12"))
            val password = "changeit".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        /** The data files the stand-ins serve from (stubs/data). */
        fun dataFile(name: String): File = File(System.getProperty("seema.stubs.data", "stubs/data"), name)
    }
}
