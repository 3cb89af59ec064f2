/*
 * Checks that ProviderDnsResolver, following a DoH preset read back from DohPresetStore, answers
 * names through DohStandIn without calling the system lookup. It also checks that the resolver
 * falls back to the system lookup for an unknown name or under the SYSTEM preset. Robolectric
 * supplies the Context the preset store needs. The system lookup passed in records each host and
 * always throws, so systemLookups shows exactly when fallback happened.
 */
package com.evnovia.app.core.provider.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.BuildConfig
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.StandInResponse
import com.evnovia.app.stubs.StandInServer
import java.net.UnknownHostException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderDnsResolverTest {

    @Test
    fun storedPresetResolvesStandInNamesThroughDohForTheClient() = runBlocking<Unit> {
        // The presets' own resolvers are public hosts: this runs only with the stand-ins profile's DoH endpoint.
        assumeTrue(BuildConfig.DOH_ENDPOINT_URL.isNotEmpty())
        val context = ApplicationProvider.getApplicationContext<Context>()
        DohPresetStore(context).setPreset(DohPreset.GOOGLE)
        val systemLookups = mutableListOf<String>()
        val resolver = ProviderDnsResolver(ProviderUrlPolicy.PRODUCTION) { host -> systemLookups += host; throw UnknownHostException(host) }
        // As the app's view model does, the resolver follows the stored preset.
        resolver.activePreset = DohPresetStore(context).presetFlow.first()

        // Port 0 takes a free port, which the URL below reads back from source.port.
        StandInServer(0).use { source ->
            DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1", "::1"))).use { doh ->
                source.route("/catalog") { StandInResponse(200, "[1]") }
                // The production policy is used, so the name passes validation and is then
                // resolved by the DoH resolver.
                val client = ProviderHttpClient(ProviderUrlPolicy.PRODUCTION, resolver)
                assertEquals("[1]", client.getText("https://sources.stand-in.test:${source.port}/catalog").bodyText)
                // The resolver asks DoH both an A and an AAAA question. Compared as a set because
                // their order is not fixed.
                assertEquals(setOf("sources.stand-in.test A", "sources.stand-in.test AAAA"), doh.questions.toSet())
                assertEquals(emptyList<String>(), systemLookups)

                // An unknown name (NXDOMAIN) falls back to system DNS; SYSTEM asks no DoH at all.
                assertThrows(UnknownHostException::class.java) { resolver.lookup("missing.stand-in.test") }
                resolver.activePreset = DohPreset.SYSTEM
                // Cleared so the last assertion sees only questions sent under SYSTEM.
                doh.questions.clear()
                assertThrows(UnknownHostException::class.java) { resolver.lookup("sources.stand-in.test") }
                // The order shows the NXDOMAIN fallback came first and the SYSTEM lookup second.
                assertEquals(listOf("missing.stand-in.test", "sources.stand-in.test"), systemLookups)
                assertEquals(emptyList<String>(), doh.questions)
            }
        }
    }
}
