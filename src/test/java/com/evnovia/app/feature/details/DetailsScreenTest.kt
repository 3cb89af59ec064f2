/*
 * Drives DetailsScreen through Compose UI tests under Robolectric, with a DetailsViewModel built
 * from the same repositories, registry and catalog client the app wires together, fed by the
 * sources, DoH and Supabase objects each test instance starts. The fields build the network stack
 * first (URL policy, DNS resolver, HTTP client), then the registry, catalog client and library
 * that sit on it. start() bootstraps the config, loads its sources into the registry and only then
 * constructs the ViewModel. Each test opens the screen with open(), waits for text to appear, acts
 * on it, and checks either the playback requests gathered in launched or the library state.
 */
package com.evnovia.app.feature.details

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.util.UnstableApi
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.AppProcess
import com.evnovia.app.core.auth.GuestStateStore
import com.evnovia.app.core.bootstrap.BootstrapRepository
import com.evnovia.app.core.bootstrap.DataStoreBootstrapCacheStore
import com.evnovia.app.core.bootstrap.SupabaseBootstrapRemoteDataSource
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.catalog.MediaDetailsRepository
import com.evnovia.app.core.catalog.SupabaseCanonicalMediaRemoteGateway
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.downloads.SeemaDownloadStore
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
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
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.SeemaFormFactor
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import com.evnovia.app.stubs.SupabaseStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The details screen on the stand-ins, with the app's objects as its ViewModel is given them. */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class DetailsScreenTest {
    /**
     * Each test calls setContent once, through open(); a second call in the same test would throw.
     */
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for every test, so these field initializers start fresh objects
     * per test, and close() shuts them again.
     */
    private val sources = SourcesStandIn.start()
    /**
     * The only host entry given is the sources host, pointed at the loopback address.
     */
    private val doh = DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1")))
    private val supabase = SupabaseStandIn()
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val dns = ProviderDnsResolver(policy, DohPreset.CLOUDFLARE)
    /**
     * The policy and resolver built here are handed on to the plugin sync manager, download HTTP
     * factory and subtitle repository, so every part of the screen shares one network setup.
     */
    private val http = ProviderHttpClient(policy, dns)
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    /**
     * One breaker is shared by the registry, the catalog client and the details repository, so a
     * failure recorded through one is seen by the others.
     */
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    private val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker,
        Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns), Cs3InMemoryCookieJar(),
    )
    private val supabaseProvider = SeemaSupabaseProvider()
    private val bindings = BindingCacheRepository(SupabaseBindingRemoteGateway(supabaseProvider))
    private val cache = CatalogMemoryCache()
    private val client = UnifiedCatalogClient(registry, bindings, breaker, rankCoalesceWindowMs = 30_000L)
    private val library = UserLibraryRepository(GuestStateStore(context))
    private val bootstrap = BootstrapRepository(SupabaseBootstrapRemoteDataSource(supabaseProvider), DataStoreBootstrapCacheStore(context))
    /**
     * Every StreamPlaybackRequest the screen hands to its last callback is appended here in order;
     * the playback tests read its size and entries.
     */
    private val launched = mutableListOf<StreamPlaybackRequest>()
    /**
     * Assigned in start() after bootstrap; reading it before start() has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: DetailsViewModel

    @Before
    fun start() = runBlocking {
        AppProcess.start()
        bootstrap.initialize(isTv = false)
        registry.updateFromSources(bootstrap.uiState.value.config.sources)
        registry.forceResyncCs3Plugins()
        viewModel = DetailsViewModel(
            MediaDetailsRepository(registry, bindings, breaker, SupabaseCanonicalMediaRemoteGateway(supabaseProvider), cache, policy),
            client, library, cache,
            SeemaDownloadRepository(context, SeemaDownloadStore(context), SeemaPlayerHttpFactory(policy, dns), http, OnlineSubtitleRepository(http, policy)),
            bootstrap,
        )
    }

    @After
    fun close() {
        sources.close()
        doh.close()
        supabase.close()
        // APIHolder.allProviders is a process-wide list, so it is cleared under its own lock to
        // keep providers from this test out of the next one.
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    private fun open(target: DetailsLaunchTarget, tv: Boolean = false) {
        // The tv flag chooses the AndroidTv form factor; the layout tests pair it with a wider
        // screen qualifier.
        val device = if (tv) SeemaDeviceContext(SeemaFormFactor.AndroidTv, true) else SeemaDeviceContext(SeemaFormFactor.PhonePortrait, false)
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN, deviceContext = device) {
                // The first four callbacks do nothing; only the playback callback is recorded.
                DetailsScreen(target, viewModel, FocusMemoryRegistry(), {}, {}, {}, {}, { launched += it })
            }
        }
    }

    // Numbers in the screen's text stand in left-to-right isolates.
    private fun ltr(value: String) = "\u2066$value\u2069"

    /**
     * single() throws unless the query yields exactly one card, so each query here names one
     * title.
     */
    private fun search(query: String): UnifiedMediaCard = runBlocking { client.searchUnified(query).cards.single() }

    /**
     * Polls for up to 60 s; with substring a code such as "E03" is found inside a longer label.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForDescription(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aMovieOpensWithCastAndRecommendationsAndItsBookmarkToggles() {
        // The home rows put the cards they show in the cache; recommendations fall back on them.
        cache.put(search("falcon"))
        // Only the id is given, with no card, so the screen must load the details itself.
        open(DetailsLaunchTarget("tmdb:movie:1001"))
        waitFor("Layla Nour")
        compose.onNodeWithText("Desert Road").assertExists()

        compose.onNodeWithText("Recommendations").performClick()
        waitFor("Falcon City")

        // The button text changes from "Save" to "Saved"; the library must then hold exactly one
        // entry for the film, marked favourite.
        compose.onNodeWithText("Save").performClick()
        waitFor("Saved")
        assertTrue(runBlocking { library.stateFlow.first() }.libraryItems.single { it.canonicalId == "tmdb:movie:1001" }.isFavorite)
    }

    @Test
    fun watchNowOpensTheRankedSourcesAndPlaysTheChosenOneAndALongPressPlaysDirectly() {
        val movie = search("falcon")
        // The card from search goes with the id, so the screen starts from the catalog's own
        // bindings.
        open(DetailsLaunchTarget(movie.canonicalId, movie))
        waitFor("Watch Now")
        compose.onNodeWithText("Watch Now").performClick()
        // Both sources give the 1080p link: it stands once, ranked before the 720p one.
        waitFor("${ltr("2")} servers ready")
        // The 720p entry is the one labelled Backup, as the selected URL asserted below shows.
        compose.onNodeWithText("Backup", substring = true).performClick()
        compose.waitUntil(10_000) { launched.isNotEmpty() }
        val request = launched.single()
        assertEquals("$BASE/media/movie.m3u8?q=720", request.selectedLink?.url)
        // allResolvedLinks keeps the ranked order: the shared 1080p link first, the 720p one
        // second, with no duplicate.
        assertEquals(listOf("$BASE/media/movie.m3u8", "$BASE/media/movie.m3u8?q=720"), request.allResolvedLinks.map { it.url })

        // A long press skips the source sheet: the second request carries no chosen link, only the
        // movie's episode reference.
        compose.onNodeWithText("Watch Now").performTouchInput { longClick() }
        compose.waitUntil(10_000) { launched.size == 2 }
        assertNull(launched[1].selectedLink)
        assertEquals(movie.canonicalId, launched[1].episodeRef.canonicalId)
    }

    @Test
    fun aSeriesListsEpisodesBySeasonSortAndAudioAndMarksOneWatched() {
        val series = search("northern")
        open(DetailsLaunchTarget(series.canonicalId, series))
        waitFor("E03", substring = true)
        // Season 2 holds one episode, so after switching no E03 may remain on screen.
        compose.onNodeWithText("Season ${ltr("2")}").performClick()
        waitFor("E01", substring = true)
        assertTrue(compose.onAllNodesWithText("E03", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Season ${ltr("1")}").performClick()
        waitFor("E03", substring = true)

        // Newest first: E03 comes before E01 in the list.
        compose.onNodeWithText("Episode N → 1").performClick()
        // episodeCodes() reads the list top to bottom, so its first code shows the sort order.
        compose.waitUntil(10_000) { episodeCodes().firstOrNull() == "E03" }
        // No source dubs the series: the dubbed filter empties the list.
        compose.onNodeWithText("Dubbed").performClick()
        compose.waitUntil(10_000) { episodeCodes().isEmpty() }
        compose.onNodeWithText("All").performClick()
        // Back on All, the three season 1 episodes return.
        compose.waitUntil(10_000) { episodeCodes().size == 3 }

        // With the list sorted E03, E02, E01, index 2 is E01, which is why the history check below
        // looks for season 1, episode 1.
        compose.onAllNodesWithContentDescription("Mark Watched")[2].performClick()
        waitForDescription("Watched")
        val history = runBlocking { library.stateFlow.first() }.watchHistory.filter { it.canonicalId == series.canonicalId }
        assertEquals(listOf(true), history.filter { it.seasonNumber == 1 && it.episodeNumber == 1 }.map { it.isWatched })
    }

    @Test
    @Config(qualifiers = "w1280dp-h4000dp")
    fun theTvDrawerMarksAnEpisodeWatched() {
        val series = search("northern")
        open(DetailsLaunchTarget(series.canonicalId, series), tv = true)
        // Four episodes in total: three in season 1 and one in season 2.
        waitFor("Episodes (${ltr("4")})")
        compose.onNodeWithText("Episodes (${ltr("4")})").performClick()
        waitFor("1x2")
        // Season 2 holds one episode, unwatched: its check marks it watched (the drawer once
        // passed the new value where the current one is expected, and unmarked it).
        compose.onNodeWithText("Season ${ltr("2")}").performClick()
        waitFor("2x1")
        compose.onNodeWithContentDescription("Mark Watched").performClick()
        waitForDescription("Watched")
        val history = runBlocking { library.stateFlow.first() }.watchHistory.filter { it.canonicalId == series.canonicalId }
        assertEquals(listOf(true), history.filter { it.seasonNumber == 2 && it.episodeNumber == 1 }.map { it.isWatched })
    }

    @Test
    fun resumeStartsAtTheSavedEpisode() {
        val series = search("northern")
        // 600_000 of 2_700_000 ms is 10 of 45 minutes into 1x2, unfinished, so the screen should
        // offer to resume that episode.
        runBlocking { library.recordWatchProgress(series, 1, 2, positionMs = 600_000L, durationMs = 2_700_000L) }
        open(DetailsLaunchTarget(series.canonicalId, series))
        waitFor("S01E02", substring = true)
        // A long press on Resume launches without the source sheet; the request must point at 1x2.
        compose.onNodeWithText("Resume", substring = true).performTouchInput { longClick() }
        compose.waitUntil(10_000) { launched.isNotEmpty() }
        assertEquals(1 to 2, launched.single().episodeRef.seasonNumber to launched.single().episodeRef.episodeNumber)
    }

    @Test
    fun aDownloadUnderFreeEntitlementsShowsTheLockedDialog() {
        open(DetailsLaunchTarget("tmdb:movie:1001"))
        waitFor("Download")
        compose.onNodeWithText("Download").performClick()
        waitFor("VIP Feature")
        // The picker stays closed and only the locked dialog flag is set.
        assertTrue(viewModel.uiState.value.downloadPicker.let { it.showLockedDialog && !it.isOpen })
    }

    /**
     * Text is read from the unmerged tree; isolate marks, spaces and punctuation are stripped, and
     * only nodes whose remaining text is exactly E0 plus one digit are kept, so longer labels that
     * merely contain a code are not counted.
     */
    private fun episodeCodes(): List<String> = compose.onAllNodesWithText("E0", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
        .mapNotNull { node ->
            node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.joinToString()
                .filter { it.isLetterOrDigit() }?.takeIf { it.matches(Regex("E0\\d")) }
        }
}
