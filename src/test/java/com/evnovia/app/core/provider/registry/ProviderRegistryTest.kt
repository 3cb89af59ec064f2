package com.evnovia.app.core.provider.registry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.AppProcess
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3MainApiAdapter
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.QuickJsSandboxProvider
import com.evnovia.app.core.provider.adapters.RestJsonProvider
import com.evnovia.app.core.provider.adapters.StremioAddonProvider
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHealthStatus
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import com.evnovia.app.stubs.StandInServer
import com.evnovia.app.stubs.SupabaseStandIn
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderRegistryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sources = SourcesStandIn.start()
    /**
     * The DoH server answers the sources host with loopback only.
     */
    private val doh = DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1")))
    private val supabase = SupabaseStandIn()
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val dns = ProviderDnsResolver(policy, DohPreset.CLOUDFLARE)
    private val http = ProviderHttpClient(policy, dns)
    /**
     * Safe mode and the breaker are shared by the registry, the plugin sync and the catalog
     * client, so what one records the others read.
     */
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    /**
     * The registry turns each bootstrap source into a provider by its type, as the first test's
     * list of classes shows.
     */
    private val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker,
        Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns), Cs3InMemoryCookieJar(),
    )
    /**
     * The same path into supabase.json as StandInSources.source, but the whole config is kept so
     * the sections can be used too.
     */
    private val config = seemaJson.decodeFromJsonElement(
        SeemaBootstrapConfig.serializer(),
        seemaJson.parseToJsonElement(StandInServer.dataFile("supabase.json").readText())
            .jsonObject["tables"]!!.jsonObject["bootstrap_configs"]!!.jsonArray[0].jsonObject["config"]!!,
    )

    /**
     * The set of source ids a merged card is bound to. Bindings with a null id are skipped.
     */
    private fun bound(card: UnifiedMediaCard) = card.sourceBindings.mapNotNull { it.sourceId }.toSet()

    // The ranking window is wide so that the order does not hang on how fast this machine is; it
    // closes as soon as every source has answered.
    private fun client() = UnifiedCatalogClient(
        registry, BindingCacheRepository(SupabaseBindingRemoteGateway(SeemaSupabaseProvider())), breaker,
        rankCoalesceWindowMs = 30_000L,
    )

    @Before
    fun start() = runBlocking {
        // AppProcess.start runs before any registry call.
        AppProcess.start()
        registry.updateFromSources(config.sources)
        // The sync is forced so the CS3 source has a provider before a test reads activeProviders.
        registry.forceResyncCs3Plugins()
    }

    @After
    fun close() {
        sources.close()
        doh.close()
        supabase.close()
        // Plugins register in APIHolder.allProviders. Clearing it under its own lock keeps one
        // test's plugins out of the next.
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    @Test
    fun theBootstrapSourcesBecomeOneProviderEachAndOnlyAChangedOneIsRebuilt() {
        val active = registry.activeProviders.value
        // Active providers keep the order of the config's sources.
        assertEquals(listOf("src-rest", "src-m3u", "src-stremio", "src-js", "src-cs3"), active.map { it.id })
        assertEquals(
            listOf(RestJsonProvider::class, RestJsonProvider::class, StremioAddonProvider::class, QuickJsSandboxProvider::class, Cs3MainApiAdapter::class),
            active.map { it::class },
        )
        val revision = registry.registryRevision.value
        // Only src-stremio's priority weight changes.
        registry.updateFromSources(config.sources.map { if (it.id == "src-stremio") it.copy(priorityWeight = 0.5) else it })
        val rebuilt = registry.activeProviders.value
        // An unchanged source keeps its instance, the changed one is rebuilt, and the revision
        // rises by exactly one.
        assertSame(active[0], rebuilt[0])
        assertNotSame(active[2], registry.getProvider("src-stremio"))
        assertEquals(revision + 1, registry.registryRevision.value)
    }

    @Test
    fun homeSectionsMergeOneTitleFromTwoSourcesAndSearchFindsTitlesAcrossSources() = runBlocking {
        val client = client()
        val sections = config.sections.associateBy { it.slug }
        // The film that the REST source and the script's site both list is one card.
        val trending = client.fetchUnifiedHomeSection(sections.getValue("trending"))
        // The message prints every diagnostic when any source failed.
        assertTrue(trending.diagnostics.toString(), trending.diagnostics.all { it.succeeded })
        assertEquals(setOf("src-rest", "src-js"), bound(trending.cards.single { it.titleEn == "Falcon City" }))
        // The REST title under its Arabic name and the add-on's English one share an IMDb id: one card.
        assertEquals(setOf("src-rest", "src-stremio"), bound(trending.cards.single { it.titleEn == "Paper Moon River" }))
        // Arabic movies come from the Arabic sources only; live TV from the playlist.
        val arabic = client.fetchUnifiedHomeSection(sections.getValue("arabic-movies"))
        // Diagnostics list only the sources the section asks, in order.
        assertEquals(listOf("src-rest", "src-js"), arabic.diagnostics.map { it.sourceId })
        assertEquals(listOf(SeemaMediaType.MOVIE), arabic.cards.map { it.mediaType }.distinct())
        // sourceCount matches the two sources bound to the card.
        assertEquals(2, arabic.cards.single { it.titleEn == "Falcon City" }.sourceCount)
        assertEquals(listOf("src-m3u"), client.fetchUnifiedHomeSection(sections.getValue("live")).diagnostics.map { it.sourceId })

        // The series that the add-on and the plugin both carry is one result; other hits come from each.
        assertEquals(setOf("src-stremio", "src-cs3"), bound(client.searchUnified("northern").cards.single()))
        val harbor = client.searchUnified("harbor").cards
        assertEquals(setOf("src-stremio", "src-cs3"), harbor.flatMap { bound(it) }.toSet())
    }

    @Test
    fun streamsResolveForAMovieAndAnEpisodeAndAMatchIsSavedForNextTime() = runBlocking<Unit> {
        // The viewer signs in first, and the saved binding is then read from the
        // media_source_bindings rows.
        SeemaSupabaseProvider().client!!.auth.signInWith(Email) {
            email = "viewer@stand-in.test"
            password = "stand-in-password"
        }
        // Found on the REST source only; the script source is searched and matched by its Arabic title.
        val movie = client().searchUnified("falcon").cards.single()
        // With an empty externalUrl, the client must find each source's own URL for the card.
        val ref = ProviderEpisodeRef(movie.canonicalId, SeemaMediaType.MOVIE, externalUrl = "")
        val links = client().resolveAndLoadStreams(movie, ref).toList()
        // Two distinct links survive, and the one given by both sources appears once.
        assertEquals(listOf("$BASE/media/movie.m3u8", "$BASE/media/movie.m3u8?q=720"), links.map { it.url })
        // The link both sources give is one, with the script source's subtitles.
        assertEquals(listOf("ar"), links[0].subtitles.map { it.language })
        val saved = supabase.rows("media_source_bindings").single { it["canonical_id"] == JsonPrimitive(movie.canonicalId) }
        assertEquals(JsonPrimitive("src-js"), saved["source_id"])

        // An episode from two sources: the add-on's episode URL comes with the episode, the plugin's
        // from its details.
        val series = client().searchUnified("northern").cards.single()
        // The add-on's details supply the episode URL passed in sourceExternalUrls below.
        val stremio = registry.getProvider("src-stremio")!!
        val details = stremio.getDetails(series.sourceBindings.single { it.sourceId == "src-stremio" }.externalUrl)!!
        val episode = ProviderEpisodeRef(
            series.canonicalId, SeemaMediaType.TV, "", seasonNumber = 1, episodeNumber = 1,
            sourceExternalUrls = mapOf("src-stremio" to details.seasons[0].episodes[0].externalUrl),
        )
        val episodeLinks = client().resolveAndLoadStreams(series, episode).toList()
        // Links come back in source order, the add-on's before the plugin's.
        assertEquals(listOf("$BASE/media/movie.m3u8?q=720", "$BASE/media/s1/e1.m3u8"), episodeLinks.map { it.url })
        assertEquals(listOf("src-stremio", "src-cs3"), episodeLinks.map { it.sourceId })
    }

    @Test
    fun theHealthTestReportsEachSourceByStage() = runBlocking {
        val tester = ProviderHealthTester(registry, breaker)
        val reports = tester.testAllActiveProviders()
        // One report per active provider, in registry order.
        assertEquals(registry.activeProviders.value.map { it.id }, reports.map { it.sourceId })
        assertTrue(reports.all { r -> r.stages.map { it.stageName } == listOf("getHome", "search", "getDetails", "getStreams") })
        // Every stage passes on every stand-in source (OK, or SLOW on a loaded machine).
        assertTrue(reports.toString(), reports.all { r -> r.stages.all { it.passed } && r.overallStatus != ProviderHealthStatus.DOWN })

        // A source whose server is gone is down, and the breaker hears of it.
        registry.updateFromSources(config.sources.map { if (it.id == "src-stremio") it.copy(manifestUrl = "$BASE/gone/manifest.json") else it })
        val down = tester.probeProvider(registry.getProvider("src-stremio")!!)
        assertEquals(ProviderHealthStatus.DOWN, down.overallStatus)
        assertTrue(down.stages.none { it.passed })
        // The probe counts as one failure: the streak is 1 even though all four stages failed.
        assertEquals(1, breaker.getSnapshot("src-stremio").failureStreak)
    }
}
