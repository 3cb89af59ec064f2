/*
 * Tests ProviderHttpClient against local StandInServer instances on free ports. It covers GET and
 * POST, the body size cap, redirects followed one hop at a time, header filtering across origins,
 * and DomainOverrideRewriter. The routes echo back the method, headers, path or query they
 * received, so each assertion reads what actually reached the server. Failing suspend calls sit in
 * a nested runBlocking because assertThrows takes a plain lambda.
 */
package com.evnovia.app.core.provider.net

import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.stubs.StandInResponse
import com.evnovia.app.stubs.StandInServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProviderHttpClientTest {

    // Loopback is allowed here as with the build setting PROVIDER_ALLOW_LOOPBACK on.
    private val policy = ProviderUrlPolicy(allowLoopbackForTesting = true)
    /**
     * Built with the loopback-allowing policy and no resolver argument.
     */
    private val client = ProviderHttpClient(policy)

    /**
     * A redirect with an empty body and a Location header. The status defaults to 302.
     */
    private fun redirect(location: String, status: Int = 302) = StandInResponse(status, ByteArray(0), "text/plain", mapOf("Location" to location))

    @Test
    fun fetchesTextAndPostsFromAStandIn() = runBlocking<Unit> {
        StandInServer(0).use { server ->
            server.route("/items") { StandInResponse(200, """{"items":[]}""") }
            server.route("/echo") { StandInResponse(200, "${it.method} ${it.header("Content-Type")} ${it.body}", "text/plain") }
            val response = client.getText("https://localhost:${server.port}/items")
            assertEquals(200, response.statusCode)
            assertEquals("""{"items":[]}""", response.bodyText)
            // Response header names are read back in lower case.
            assertEquals("application/json", response.headers["content-type"])
            val posted = client.postText("https://localhost:${server.port}/echo", bodyText = "{}")
            // The echo shows that postText sends the body as JSON with a UTF-8 charset when no
            // content type is given.
            assertEquals("POST application/json; charset=utf-8 {}", posted.bodyText)
            // The body cap holds.
            assertThrows(IOException::class.java) { runBlocking { client.getText("https://localhost:${server.port}/items", maxBytes = 4) } }
        }
    }

    @Test
    fun redirectsAreFollowedByHandWithinLimitsAndStripCredentialsAcrossOrigins() = runBlocking<Unit> {
        StandInServer(0).use { other ->
            StandInServer(0).use { server ->
                var loopHits = 0
                // Each hop redirects back to /loop, and loopHits counts the requests that arrive.
                server.route("/loop") { loopHits++; redirect("/loop") }
                // A redirect to another server on a different host and port, so the origin
                // changes.
                server.route("/away") { redirect("https://127.0.0.1:${other.port}/land") }
                server.route("/see-other") { redirect("/land", 303) }
                server.route("/land") { StandInResponse(200, "${it.method} ${it.header("Authorization")}", "text/plain") }
                // A redirect to a private address, which the policy refuses.
                server.route("/private") { redirect("https://10.0.0.7/x") }
                other.route("/land") {
                    // Echoes the five named headers joined by comma and space, printing null for
                    // any header that is absent.
                    StandInResponse(200, listOf("Authorization", "Cookie", "X-Token", "X-Bad", "User-Agent").joinToString { h -> "${it.header(h)}" }, "text/plain")
                }
                val base = "https://localhost:${server.port}"
                // X-Bad holds CR and LF, X-Title a non-ASCII value, and Bad Key a space in its
                // name. Only Authorization, Cookie and X-Token are well formed.
                val headers = mapOf("Authorization" to "Bearer t", "Cookie" to "c=1", "X-Token" to "v", "X-Bad" to "a\r\nb", "X-Title" to "فيلم", "Bad Key" to "x")

                // One request and at most MAX_REDIRECT_HOPS redirects.
                assertThrows(ProviderSecurityException::class.java) { runBlocking { client.getText("$base/loop") } }
                // If MAX_REDIRECT_HOPS is N, the server sees the first request plus N redirected
                // ones, N + 1 in all, before the client throws.
                assertEquals(ProviderHttpClient.MAX_REDIRECT_HOPS + 1, loopHits)

                // Leaving the origin drops Authorization and Cookie; bad headers (a non-ASCII value too) never leave.
                val away = client.getText("$base/away", headers = headers)
                // finalUrl is the URL of the last hop, not the one first requested.
                assertEquals("https://127.0.0.1:${other.port}/land", away.finalUrl)
                // X-Token survives the change of origin while Authorization and Cookie do not.
                // User-Agent is the client's default because the map sets none.
                assertEquals("null, null, v, null, ${ProviderHttpClient.DEFAULT_USER_AGENT}", away.bodyText)

                // Same origin keeps them; 303 after a POST continues as a GET.
                assertEquals("GET Bearer t", client.postText("$base/see-other", "{}", headers = headers).bodyText)

                // Every hop passes the policy.
                assertThrows(ProviderSecurityException::class.java) { runBlocking { client.getText("$base/private") } }
            }
        }
    }

    @Test
    fun domainOverrideRewritesEveryHopOfTheConfiguredOrigin() = runBlocking<Unit> {
        StandInServer(0).use { server ->
            server.route("/mirror/start") { redirect("https://origin.example/mirror/next?page=2") }
            // Echoes the path and raw query it received, showing that the query of the redirect
            // target survives the rewrite.
            server.route("/mirror/next") { StandInResponse(200, "${it.path}?${it.exchange.requestURI.rawQuery}", "text/plain") }
            val rewriter = DomainOverrideRewriter("https://origin.example", "https://localhost:${server.port}/mirror", policy)
            assertTrue(rewriter.isActive)
            // Both the first URL and the redirect target name origin.example. Each is rewritten,
            // so both requests land on the local server.
            val response = client.getText("https://origin.example/start", rewriter = rewriter)
            assertEquals("/mirror/next?page=2", response.bodyText)
            // Other hosts are left alone; an http override allows http for its own host only.
            assertEquals("https://other.example/a", rewriter.rewrite("https://other.example/a"))
            val httpOverride = DomainOverrideRewriter("https://origin.example", "http://mirror.example:8080", ProviderUrlPolicy())
            // The rewrite swaps scheme, host and port, and keeps path and query.
            assertEquals("http://mirror.example:8080/a?b=1", httpOverride.rewrite("https://origin.example/a?b=1"))
            assertTrue(httpOverride.allowsHttpForUrl("http://mirror.example:8080/a"))
            // Same port on a different host: http stays refused.
            assertFalse(httpOverride.allowsHttpForUrl("http://other.example:8080/a"))
        }
    }
}
