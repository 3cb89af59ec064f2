/*
 * Runs MediaDetailsRepository over a full ProviderRegistry wired to the SourcesStandIn, DohStandIn
 * and SupabaseStandIn servers. The fields build the provider stack for each test instance. start
 * loads the source list from the same supabase.json data file and forces a CS3 plugin sync; close
 * shuts the servers and empties APIHolder.allProviders. The test loads one movie by id alone and
 * one series found through unified search, and checks how the card, the bindings and each source
 * contribute to the result.
 */
package com.evnovia.app.core.catalog

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.AppProcess
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.SupabaseBindingRemoteGateway
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.StandInServer
import com.evnovia.app.stubs.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaDetailsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started as the test instance is built; JUnit creates one instance per test, so each test
     * gets its own server, closed in close.
     */
    private val sources = SourcesStandIn.start()
    private val doh = DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1")))
    private val supabase = SupabaseStandIn()
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val dns = ProviderDnsResolver(policy, DohPreset.CLOUDFLARE)
    private val http = ProviderHttpClient(policy, dns)
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    /**
     * breaker is also handed to the repository below, so the registry and the repository consult
     * one failure record.
     */
    private val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker,
        Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns), Cs3InMemoryCookieJar(),
    )
    private val supabaseProvider = SeemaSupabaseProvider()
    private val bindings = BindingCacheRepository(SupabaseBindingRemoteGateway(supabaseProvider))
    private val gateway = SupabaseCanonicalMediaRemoteGateway(supabaseProvider)
    /**
     * The memory cache starts empty, so the movie's card has to come from canonical_media through
     * the gateway.
     */
    private val repository = MediaDetailsRepository(registry, bindings, breaker, gateway, CatalogMemoryCache(), policy)

    @Before
    fun start() = runBlocking {
        AppProcess.start()
        // Takes the config of the first bootstrap_configs row straight from the data file, so the
        // registry gets its sources without BootstrapRepository.
        val config = seemaJson.decodeFromJsonElement(
            SeemaBootstrapConfig.serializer(),
            seemaJson.parseToJsonElement(StandInServer.dataFile("supabase.json").readText())
                .jsonObject["tables"]!!.jsonObject["bootstrap_configs"]!!.jsonArray[0].jsonObject["config"]!!,
        )
        registry.updateFromSources(config.sources)
        // Forces the CS3 plugin sync right after the sources are set, so the plugin source is
        // loaded before any loadDetails call.
        registry.forceResyncCs3Plugins()
    }

    @After
    fun close() {
        sources.close()
        doh.close()
        supabase.close()
        // APIHolder.allProviders outlives the test instance, so it is cleared under its own lock
        // to keep one test's plugins out of the next.
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    @Test
    fun detailsOfAMovieAndOfASeriesMergedFromTwoSources() = runBlocking {
        // A movie by its id alone (a deep link): the card from canonical_media, the source from its
        // saved binding, the cast and Arabic overview from the source; the TMDB poster wins.
        val movie = repository.loadDetails("tmdb:movie:1001")
        assertEquals("Desert Road" to "رحلة عبر الصحراء.", movie.card.displayTitleEn to movie.card.overviewAr)
        assertEquals(listOf("Layla Nour"), movie.card.castMembers.map { it.name })
        assertEquals("https://image.tmdb.org/t/p/w500/desert-road.jpg", movie.card.posterUrl)
        assertEquals(listOf("Stand-in REST"), movie.boundSourceNames)

        // The series that the add-on and the plugin both carry: seasons and episodes from both.
        val series = UnifiedCatalogClient(registry, bindings, breaker, rankCoalesceWindowMs = 30_000L)
            .searchUnified("northern").cards.single()
        val details = repository.loadDetails(series.canonicalId, series)
        // Both bound sources answered and none failed.
        assertEquals(2 to 0, details.loadedSourceCount to details.failedSourceCount)
        assertEquals(listOf(1, 2), details.seasons)
        // Episode 1:1 is offered by both sources and merged into one entry; each other episode
        // comes from one source, and the seasons are the union 1 and 2.
        assertEquals(
            listOf("1:1" to setOf("src-stremio", "src-cs3"), "1:2" to setOf("src-cs3"), "1:3" to setOf("src-cs3"), "2:1" to setOf("src-stremio")),
            details.episodes.map { "${it.seasonNumber}:${it.episodeNumber}" to it.sources.mapNotNull { s -> s.sourceId }.toSet() },
        )
        assertEquals("Commuters on a night train.", details.card.overviewEn)
    }
}
