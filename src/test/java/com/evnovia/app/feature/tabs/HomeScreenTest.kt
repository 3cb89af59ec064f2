package com.evnovia.app.feature.tabs

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.AppProcess
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestStateStore
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapRepository
import com.evnovia.app.core.bootstrap.DataStoreBootstrapCacheStore
import com.evnovia.app.core.bootstrap.SupabaseBootstrapRemoteDataSource
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.model.SeemaMediaType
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
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.home.QuickPreviewSheet
import com.evnovia.app.feature.home.SectionFeedState
import com.evnovia.app.stubs.Cs3PluginStandIn
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.StandInServer
import com.evnovia.app.stubs.SupabaseStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home tab on screen, its view model built from the app's objects on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2400dp")
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    // The sources' data, in a copy whose playlist a test can take away and put back.
    private val data = Files.createTempDirectory("sources").toFile().also { StandInServer.dataFile("sources").copyRecursively(it) }
    /**
     * Renamed away and back by the retry tests; while it is away, sec-live ends in Error.
     */
    private val playlist = File(data, "channels.m3u")
    private val sources = SourcesStandIn(data).also { Cs3PluginStandIn(it::route) }
    private val doh = DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1")))
    private val supabase = SupabaseStandIn()
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val dns = ProviderDnsResolver(policy, DohPreset.CLOUDFLARE)
    private val http = ProviderHttpClient(policy, dns)
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    private val cs3 = Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns)
    private val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker, cs3, Cs3InMemoryCookieJar(),
    )
    /**
     * Bootstrap is fetched through the Supabase data source and cached in DataStore; its config
     * supplies the sources registered in start().
     */
    private val bootstrap = BootstrapRepository(
        SupabaseBootstrapRemoteDataSource(SeemaSupabaseProvider()), DataStoreBootstrapCacheStore(context),
    )
    private val guestStore = GuestStateStore(context)
    /**
     * Library state lives in the guest store, which guest() snapshots for assertions.
     */
    private val library = UserLibraryRepository(guestStore)
    private val cache = CatalogMemoryCache()
    /**
     * opened collects details targets from the screen and the preview; searched collects the cards
     * sent to search other sources.
     */
    private val opened = mutableListOf<DetailsLaunchTarget>()
    private val searched = mutableListOf<UnifiedMediaCard>()
    private lateinit var home: HomeViewModel

    @Before
    fun start() = runBlocking {
        AppProcess.start()
        // The guest store is process-wide, so pending entries from earlier tests are cleared
        // first.
        guestStore.clearAllPending()
        bootstrap.initialize(isTv = false)
        // Sources come from the config loaded by initialize, so the registry can only be filled
        // after it returns.
        registry.updateFromSources(bootstrap.uiState.value.config.sources)
        registry.forceResyncCs3Plugins()
        // The catalog client keeps its default ranking window here, which until() waits out on the
        // compose clock.
        val client = UnifiedCatalogClient(registry, BindingCacheRepository(SupabaseBindingRemoteGateway(SeemaSupabaseProvider())), breaker)
        // The view model shares the registry, CS3 sync and memory cache built above.
        home = HomeViewModel(bootstrap, registry, cs3, client, library, cache)
    }

    @After
    fun close() {
        sources.close()
        doh.close()
        supabase.close()
        data.deleteRecursively()
        // Emptied under the list's own lock so the next test starts without this one's entries.
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    /** The home tab as the shell shows it, with the quick preview the shell opens on a long press. */
    private fun show() = compose.setContent {
        SeemaTheme(language = SeemaLanguage.EN) {
            val guest by library.stateFlow.collectAsState(GuestLocalState())
            val bootstrapState by bootstrap.uiState.collectAsState()
            // Null means no preview; the long-press callback fills it with the card and, for a
            // continue-watching entry, its history item.
            var preview by remember { mutableStateOf<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>(null) }
            Box {
                HomeScreen(
                    home, bootstrapState, SeemaAuthState.Guest("guest"), guest, rememberLazyListState(), remember { FocusRequester() },
                    remember { FocusMemoryRegistry() }, {}, {}, {}, { opened += it }, { card, history -> preview = card to history },
                )
                // Shown while preview is set. The sheet gets the guest's library item for this
                // card, if there is one. Its search action closes the sheet and records the card.
                // Its remove action exists only when the press carried a history item: it removes
                // that season and episode and closes the sheet, and otherwise it is null.
                preview?.let { (card, history) ->
                    QuickPreviewSheet(
                        card,
                        guest.libraryItems.firstOrNull { it.canonicalId == card.canonicalId },
                        { preview = null },
                        { opened += DetailsLaunchTarget(card.canonicalId, card) },
                        { home.toggleFavorite(card) },
                        { status -> home.setLibraryStatus(card, status) },
                        { preview = null; searched += card },
                        history?.let { item -> { home.removeFromContinueWatching(item.canonicalId, item.seasonNumber, item.episodeNumber); preview = null } },
                    )
                }
            }
        }
    }

    /**
     * The view model's work runs on the main thread, and its waits (the sources' ranking window) on
     * the compose clock: both are moved on until [done].
     */
    private fun until(done: () -> Boolean) {
        // A real-time limit of 30 s, checked only while done() is still false.
        val end = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "condition not reached" }
            // The compose clock moves 100 ms per round, so a 5 s wait, for example, needs about 50
            // rounds.
            compose.mainClock.advanceTimeBy(100)
            // waitForIdle runs the main thread's work after each step of the clock.
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Null until the section has loaded, including while it is loading or in error.
     */
    private fun loaded(sectionId: String) = home.sectionStates.value[sectionId] as? SectionFeedState.Loaded

    private fun guest() = runBlocking { guestStore.snapshot() }

    @Test
    fun feedShowsTheSectionsMergedFromTheSourcesTheBannerAndContinueWatching() {
        val film = UnifiedMediaCard("tmdb:movie:9001", SeemaMediaType.TV, titleEn = "Night Train", displayTitleAr = "Night Train", displayTitleEn = "Night Train")
        // Progress at season 1, episode 2, 600 000 of 1 800 000 ms (one third in), which is what
        // Continue Watching shows.
        runBlocking { library.recordWatchProgress(film, 1, 2, positionMs = 600_000, durationMs = 1_800_000) }
        show()
        waitFor("Falcon City")
        // Falcon City stands in the Arabic movies row too; trending, which waits out its ranking window, may come last.
        until { loaded("sec-live") != null && loaded("sec-trending") != null }
        // The bootstrap's banner leads the hero; the sections are filled from their sources.
        compose.onNodeWithText("Featured").assertExists()
        compose.onNodeWithText("Now streaming").assertExists()
        listOf("Trending", "Arabic movies", "Live TV").forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
        val falcon = loaded("sec-trending")!!.cards.single { it.titleEn == "Falcon City" }
        // Falcon City is one merged card bound to both src-rest and src-js.
        assertEquals(setOf("src-rest", "src-js"), falcon.sourceBindings.mapNotNull { it.sourceId }.toSet())
        compose.onAllNodesWithText(loaded("sec-live")!!.cards.first().displayTitleEn).onFirst().assertExists()
        // Continue watching from the stored history, at its episode; a click opens details there.
        compose.onNodeWithText("Continue Watching").assertExists()
        compose.onNodeWithText("S01E02", substring = true).assertExists()
        compose.onNodeWithText("Night Train").performClick()
        // The click opens details at the stored season and episode.
        assertEquals(listOf(Triple("tmdb:movie:9001", 1, 2)), opened.map { Triple(it.canonicalId, it.initialSeason, it.initialEpisode) })
    }

    @Test
    fun aFailedSectionRetries() {
        // While the playlist is away, the live section fails.
        playlist.renameTo(File(data, "away.m3u"))
        show()
        until { home.sectionStates.value["sec-live"] is SectionFeedState.Error }
        waitFor("Retry")
        // Put back before Retry, so the retry can succeed.
        File(data, "away.m3u").renameTo(playlist)
        compose.onNodeWithText("Retry").performClick()
        until { loaded("sec-live") != null }
        waitFor(loaded("sec-live")!!.cards.first().displayTitleEn)
    }

    @Test
    fun pullToRefreshReloadsTheFeed() {
        playlist.renameTo(File(data, "away.m3u"))
        show()
        until { home.sectionStates.value["sec-live"] is SectionFeedState.Error }
        File(data, "away.m3u").renameTo(playlist)
        // The swipe on the root reloads the feed now that the playlist is back.
        compose.onRoot().performTouchInput { swipeDown() }
        until { loaded("sec-live") != null }
        waitFor(loaded("sec-live")!!.cards.first().displayTitleEn)
    }

    @Test
    fun aLongPressOpensTheQuickPreviewThatSavesSetsAStatusSearchesAndRemovesFromHistory() {
        show()
        waitFor("Falcon City")
        compose.onAllNodesWithText("Falcon City").onFirst().performTouchInput { longClick() }
        waitFor("Quick Preview")
        compose.onNodeWithText("Save").performClick()
        // Save marks the card as a favourite, which the isFavorite check below relies on.
        waitFor("Saved")
        compose.onNodeWithText("Watching").performClick()
        // The status is written to the guest store, so it is polled there.
        until { guest().libraryItems.singleOrNull()?.watchType == "watching" }
        assertTrue(guest().libraryItems.single().isFavorite)
        compose.onNodeWithText("Search Other Sources").performClick()
        assertEquals(listOf("Falcon City"), searched.map { it.titleEn })

        // A continue-watching entry's preview removes it from history.
        val falcon = loaded("sec-trending")!!.cards.single { it.titleEn == "Falcon City" }
        // Recorded at season 0, episode 0, 60 000 of 600 000 ms, which puts Falcon City in
        // Continue Watching.
        runBlocking { library.recordWatchProgress(falcon, 0, 0, positionMs = 60_000, durationMs = 600_000) }
        waitFor("Continue Watching")
        compose.onNode(hasText("Continue Watching")).assertExists()
        // The card is found by the title the library stores for it.
        compose.onAllNodesWithText(library.let { UserLibraryRepository.resolveBestTitleSnapshot(falcon) }).onFirst()
            .performTouchInput { longClick() }
        waitFor("Remove from Continue Watching")
        compose.onNodeWithText("Remove from Continue Watching").performClick()
        // Removal empties the row, so its heading leaves the screen.
        waitGone("Continue Watching")
        assertTrue(guest().watchHistory.isEmpty())
    }

    @Test
    fun choosingThePluginSourceShowsItsRowsAndViewAllPagesInTheSheet() {
        show()
        waitFor("Stand-in Plugin")
        // Choosing the plugin source switches the feed to its Movies and Series rows.
        compose.onNodeWithText("Stand-in Plugin").performClick()
        waitFor("Movies")
        compose.onNodeWithText("Series").assertExists()
        compose.onNodeWithText("The Quiet Harbor").assertExists()
        compose.onNodeWithText("Northern Line").assertExists()
        // This title is not on the first page of its row.
        assertEquals(0, compose.onAllNodesWithText("Harbor Lights").fetchSemanticsNodes().size)
        // The row's second page arrives in the sheet.
        compose.onAllNodesWithText("See All").onFirst().performClick()
        // It appears only once See All loads the row's next page in the sheet.
        waitFor("Harbor Lights")
    }
}
