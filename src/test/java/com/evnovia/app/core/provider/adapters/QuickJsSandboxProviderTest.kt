/*
 * Drives QuickJsSandboxProvider and QuickJsRuntimeEngine against the SourcesStandIn server. A
 * provider script is fetched, checked against its SHA-256, stored by VerifiedScriptCache and run
 * in QuickJS, and its results become home rows, search results, details and stream bundles. The
 * tests also check several sandbox rules: repeated failures switch SafeModeManager off the
 * sandbox, deadlines and sub-request budgets surface as their own exception kinds, and the HTML
 * helpers cap and shape their output. Within a test instance all providers share one temp cache
 * directory, one engine and one safe-mode state.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderSafeModeBlockedException
import com.evnovia.app.core.provider.model.ProviderScriptVerificationException
import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.ProviderTimeoutException
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.provider.net.SafeModeStorage
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class QuickJsSandboxProviderTest {

    private val client = StandInSources.httpClient()
    private val cacheDir: File = Files.createTempDirectory("scripts").toFile()
    /**
     * In-memory storage, so failure counts and the safe-mode switch carry across calls within one
     * test.
     */
    private val safeMode = SafeModeManager(object : SafeModeStorage {
        var stored = SafeModeState()
        override suspend fun read() = stored
        override suspend fun write(state: SafeModeState) { stored = state }
    })
    private val engine = QuickJsRuntimeEngine(client)

    /**
     * Each call builds a fresh provider and cache over the shared cacheDir, so files cached by one
     * provider are seen by the next.
     */
    private fun provider(source: com.evnovia.app.core.bootstrap.PublicManagedSourceDto = StandInSources.source("src-js")) =
        QuickJsSandboxProvider(source, VerifiedScriptCache(cacheDir, client), engine, safeMode, client)

    /**
     * Wraps a body into a script that defines SeemaProvider, calls its getHome with no arguments
     * under a 1 s deadline, and returns the result as JSON text: numbers come back as their digits
     * and strings keep their quotes.
     */
    private fun run(body: String, engine: QuickJsRuntimeEngine = this.engine, maxSubRequests: Int = 10) = runBlocking {
        engine.invokeProviderMethod("globalThis.SeemaProvider = { $body };", "t.js", "getHome", "[]", timeoutMs = 1_000, maxSubRequests = maxSubRequests)
    }

    @Test
    fun scriptSourceServesHomeSearchDetailsAndStreams() = runBlocking<Unit> {
        SourcesStandIn().use { server ->
            val provider = provider()
            val items = provider.getHome(1, null).rows.single().items
            assertEquals(listOf("مدينة الصقر" to SeemaMediaType.MOVIE, "سوق الملح" to SeemaMediaType.TV), items.map { it.title to it.mediaType })
            assertEquals(listOf("src-js", 2020), listOf(items[0].sourceId, items[0].releaseYear))
            assertEquals(listOf("سوق الملح"), provider.search("الملح", 1).items.map { it.title })

            // The details URL is the home item's externalUrl, and the details supply the episode
            // ref that getStreams needs.
            val details = provider.getDetails(items[0].externalUrl)!!
            assertEquals("مطاردة على أسطح المدينة.", details.overviewAr)
            val bundle = provider.getStreams(details.playableEpisodeRef!!)
            val link = bundle.links.single()
            assertEquals(listOf("$BASE/media/movie.m3u8", ProviderStreamQuality.FHD_1080P, "Main", "src-js"), listOf(link.url, link.quality, link.serverName, link.sourceId))
            assertEquals(listOf("ar"), bundle.subtitles.map { it.language })
            // Fetched once, then served from the verified cache.
            assertEquals(1, server.requests.count { it == "GET /scripts/provider.js" })

            // A script's subtitle tracks, on the bundle and on a link, pass the URL policy as its links do.
            val subs = "[{ url: '$BASE/media/subs.vtt', language: 'ar', label: 'AR' }, { url: 'http://192.168.1.10/subs.vtt', language: 'en', label: 'EN' }]"
            val script = "globalThis.SeemaProvider = { getStreams() { return { links: [{ url: '$BASE/media/movie.m3u8', subtitles: $subs }], subtitles: $subs }; } };"
            // Naming the file after the script's own hash lets the cache accept it for a source
            // whose scriptSha256 is set to that hash.
            val sha = VerifiedScriptCache.sha256Hex(script.toByteArray())
            File(cacheDir, "provider_scripts/$sha.js").writeText(script)
            val tracks = provider(StandInSources.source("src-js").copy(scriptSha256 = sha)).getStreams(details.playableEpisodeRef!!)
            // Each copy of the list holds an Arabic track under BASE and an English one on a
            // private http address; only the Arabic track remains, both on the bundle and on the
            // link.
            assertEquals(listOf("ar", "ar"), tracks.subtitles.map { it.language } + tracks.links.single().subtitles.map { it.language })
        }
    }

    @Test
    fun scriptHashIsCheckedBeforeUseAndSandboxFailuresLeadToSafeMode() = runBlocking<Unit> {
        SourcesStandIn().use { server ->
            val source = StandInSources.source("src-js")
            // A well-formed hash that the served script does not match: the script is fetched,
            // fails the check and is not stored.
            val wrong = provider(source.copy(scriptSha256 = "0".repeat(64)))
            assertThrows(ProviderScriptVerificationException::class.java) { runBlocking { wrong.getHome(1, null) } }
            // abc is not a full-length hex hash, so it is refused without a request, as the count
            // below shows.
            assertThrows(ProviderScriptVerificationException::class.java) { runBlocking { provider(source.copy(scriptSha256 = "abc")).getHome(1, null) } }
            // Only the mismatch went to the network, and nothing unverified was cached.
            assertEquals(1, server.requests.count { it == "GET /scripts/provider.js" })
            assertEquals(0, File(cacheDir, "provider_scripts").listFiles().orEmpty().size)

            // A cached script that no longer matches its hash is fetched again.
            val cache = VerifiedScriptCache(cacheDir, client)
            // This fetch is the second request; after the cached file is overwritten, the stored
            // bytes fail the hash, which forces a third.
            cache.getVerifiedScript(source.scriptUrl, source.scriptSha256)
            File(cacheDir, "provider_scripts/${source.scriptSha256}.js").writeText("tampered")
            assertTrue(cache.getVerifiedScript(source.scriptUrl, source.scriptSha256).contains("SeemaProvider"))
            assertEquals(3, server.requests.count { it == "GET /scripts/provider.js" })

            // Three sandbox failures in a minute turn safe mode on; then the sandbox is not run.
            val provider = provider()
            // missing.html makes getDetails fail inside the sandbox each time, and the third
            // failure turns safe mode on.
            repeat(3) { assertThrows(ProviderException::class.java) { runBlocking { provider.getDetails("$BASE/site/titles/missing.html") } } }
            assertFalse(safeMode.isJsSandboxAllowed())
            // With safe mode on, even a call that worked earlier is refused.
            assertThrows(ProviderSafeModeBlockedException::class.java) { runBlocking { provider.getHome(1, null) } }
        }
    }

    @Test
    fun sandboxDeadlineAndRequestRulesKeepTheirErrorKinds() {
        SourcesStandIn().use { server ->
            // A loop that never ends is stopped by the injected deadline check.
            assertThrows(ProviderTimeoutException::class.java) { run("getHome() { while (true) {} }") }
            // The guard keeps an unbraced for-of body whole: past a trailing comment, with its if's else, and
            // without an enclosing if's else.
            assertEquals("4", run("getHome() { let n = 0; for (const x of [1, -2, 3]) // count\n if (x > 0) n += x; else n -= 1;\n if (n) for (const x of [1]) n += x; else n = 99; return n; }"))
            // A regular expression's `)` does not close the loop header.
            assertEquals("3", run("getHome() { let n = 0; for (const part of 'a)b)c'.split(/\\)/)) n++; return n; }"))
            // Errors thrown in the host bindings keep their kind through the script's promise.
            val fetch11 = "async getHome() { for (let i = 0; i < 11; i++) { await seemaHttpGet('$BASE/media/subs.vtt'); } return 'done'; }"
            // maxSubRequests defaults to 10, so the eleventh fetch fails with a security error.
            val budget = assertThrows(ProviderSecurityException::class.java) { run(fetch11) }
            assertTrue(budget.message!!.contains("sub-requests"))
            // Ten requests reached the server before the budget stopped the eleventh.
            assertEquals(10, server.requests.count { it == "GET /media/subs.vtt" })
            assertEquals("\"done\"", run(fetch11, maxSubRequests = 11))
            // Unlike the shared client, this one uses the default URL policy, which rejects plain
            // http and localhost.
            val strict = QuickJsRuntimeEngine(ProviderHttpClient(ProviderUrlPolicy()))
            assertThrows(ProviderSecurityException::class.java) { run("async getHome() { return await seemaHttpGet('http://sources.stand-in.test/a'); }", strict) }
            assertThrows(ProviderSecurityException::class.java) { run("async getHome() { return await seemaHttpPost('https://localhost/a', 'x'); }", strict) }
            // A script's own error stays a plain provider error.
            val plain = assertThrows(ProviderException::class.java) { run("getHome() { throw new Error('boom'); }") }
            // A thrown Error is none of the special kinds and keeps its message.
            assertTrue(plain !is ProviderSecurityException && plain !is ProviderTimeoutException && plain.message!!.contains("boom"))
        }
    }

    @Test
    fun htmlSelectReturnsNodesCappedAndNullWhenNothingMatches() {
        // 250 list items, more than the node cap, each with a class, a data attribute and bold
        // text.
        val html = (0 until 250).joinToString("", "<ul>", "</ul>") { "<li class=\"n\" data-i=\"$it\"><b>n$it</b></li>" }
        val out = Json.parseToJsonElement(run(
            """getHome() {
                const html = ${kotlinx.serialization.json.JsonPrimitive(html)};
                const all = seemaHtml.select(html, 'li.n');
                return { count: all.length, first: seemaHtml.selectFirst(html, 'li'), none: seemaHtml.selectFirst(html, 'h1'), raw: seemaHtmlSelectFirst(html, 'h1') };
            }""",
        )).jsonObject
        assertEquals(QuickJsRuntimeEngine.MAX_HTML_NODES, out["count"]!!.jsonPrimitive.int)
        // A node is given as its text, its inner html and its attributes.
        assertEquals("""{"text":"n0","html":"<b>n0</b>","attrs":{"class":"n","data-i":"0"}}""", out["first"].toString())
        assertEquals("null", out["none"].toString())
        // The raw binding returns text, so a missing match comes back as the string null, whereas
        // seemaHtml.selectFirst gives a real null.
        assertEquals("\"null\"", out["raw"].toString())
    }
}
