/*
 * Checks the shell's pushDetails, popDetails and handleTvBack on plain Compose state holders for
 * the preview, quick search and details stack. A DetailsViewModel built from the real
 * repositories, over a SeemaSupabaseProvider with no sign-in, goes along with them. The holders
 * are fields, fresh for each test because JUnit builds a new instance per test method. One test
 * covers how the stack grows, trims and resets details state. The other walks the order in which
 * TV Back closes layers before it reaches the exit prompt.
 */
package com.evnovia.app.core.ui.shell

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.util.UnstableApi
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.auth.GuestHistoryItemDto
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
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.downloads.SeemaDownloadStore
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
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
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.SeemaFormFactor
import com.evnovia.app.core.ui.focus.TvBackExitController
import com.evnovia.app.feature.details.DetailsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell's details stack and back rules, on the holders and the DetailsViewModel the shell keeps. */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
class ShellNavigationRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val dns = ProviderDnsResolver(policy, DohPreset.SYSTEM)
    private val http = ProviderHttpClient(policy, dns)
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    /**
     * Shares the URL policy, DNS resolver, safe mode and breaker with the parts built above.
     */
    private val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker,
        Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns), Cs3InMemoryCookieJar(),
    )
    private val supabase = SeemaSupabaseProvider()
    private val bindings = BindingCacheRepository(SupabaseBindingRemoteGateway(supabase))
    private val cache = CatalogMemoryCache()
    /**
     * Built from real repositories; the tests touch only selectSeason and uiState, directly and
     * through popDetails.
     */
    private val detailsViewModel = DetailsViewModel(
        MediaDetailsRepository(registry, bindings, breaker, SupabaseCanonicalMediaRemoteGateway(supabase), cache, policy),
        UnifiedCatalogClient(registry, bindings, breaker), UserLibraryRepository(GuestStateStore(context)), cache,
        SeemaDownloadRepository(context, SeemaDownloadStore(context), SeemaPlayerHttpFactory(policy, dns), http, OnlineSubtitleRepository(http, policy)),
        BootstrapRepository(SupabaseBootstrapRemoteDataSource(supabase), DataStoreBootstrapCacheStore(context)),
    )
    private val card = UnifiedMediaCard("tmdb:movie:7", SeemaMediaType.MOVIE, displayTitleAr = "Dune", displayTitleEn = "Dune")
    /**
     * The preview card with an optional history entry; the tests treat null as no preview open.
     */
    private val preview = mutableStateOf<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>(null)
    private val search = mutableStateOf<QuickSearchRequest?>(null)
    /**
     * Details targets, oldest first, as the pushes below append.
     */
    private val stack = mutableStateOf(emptyList<DetailsLaunchTarget>())

    @Test
    fun detailsStackReplacesTheSameTitleKeepsTenAndResetsDetailsOnlyWhenItEmpties() {
        preview.value = card to null
        search.value = QuickSearchRequest("Dune")
        // Opening details closes both the preview and the quick search.
        pushDetails(preview, search, stack, DetailsLaunchTarget("a"))
        assertNull(preview.value)
        assertNull(search.value)
        // Pushing the same canonical id again replaces the top entry instead of adding one, and
        // the newer target's flag is kept.
        pushDetails(preview, search, stack, DetailsLaunchTarget("a", autoOpenStreamResolver = true))
        assertEquals(listOf(true), stack.value.map { it.autoOpenStreamResolver })
        (1..11).forEach { pushDetails(preview, search, stack, DetailsLaunchTarget("t$it")) }
        assertEquals((2..11).map { "t$it" }, stack.value.map { it.canonicalId })

        detailsViewModel.selectSeason(2)
        // Nine pops leave one entry, and the chosen season survives while the stack is not empty.
        repeat(9) { popDetails(detailsViewModel, stack) }
        assertEquals(2, detailsViewModel.uiState.value.selectedSeason)
        popDetails(detailsViewModel, stack)
        assertTrue(stack.value.isEmpty())
        // The pop that empties the stack also clears the selected season.
        assertNull(detailsViewModel.uiState.value.selectedSeason)
    }

    @Test
    fun backClosesTheTopLayerFirstThenTvGoesHomeToTheRailAndExitsOnTheSecondPress() {
        val auth = mutableStateOf(AuthOverlayMode.None)
        val tab = mutableStateOf(SeemaTab.Library)
        val railFocused = mutableStateOf(false)
        val banner = mutableStateOf(false)
        // Counts the calls of the exit callback passed to handleTvBack.
        var exits = 0
        val controller = TvBackExitController()
        val tv = SeemaDeviceContext(SeemaFormFactor.AndroidTv, isTv = true)
        // Each call runs one Back through handleTvBack with every holder, a fresh FocusRequester
        // per tab and the banner flag.
        val back = {
            handleTvBack(
                controller, tv, { exits++ }, preview, search, stack, detailsViewModel, auth, tab, railFocused,
                SeemaTab.entries.associateWith { FocusRequester() }, banner,
            )
        }
        stack.value = listOf(DetailsLaunchTarget("a"))
        auth.value = AuthOverlayMode.TvQr
        search.value = QuickSearchRequest("Dune")
        preview.value = card to null
        // With every layer open, Back closes the preview first, then the search, then the auth
        // overlay, one per press.
        back()
        assertNull(preview.value)
        back()
        assertNull(search.value)
        back()
        assertEquals(AuthOverlayMode.None, auth.value)
        assertEquals(1, stack.value.size)
        // Only after the overlays does Back pop the single details entry.
        back()
        assertTrue(stack.value.isEmpty())
        // With nothing open, Back moves from the Library tab to Home.
        back()
        assertEquals(SeemaTab.Home, tab.value)
        // On Home with the rail unfocused, Back neither exits nor shows the exit banner.
        back()
        assertEquals(0, exits)
        assertTrue(!banner.value)
        // Set by the test directly, which puts the next press in the rail-focused case.
        railFocused.value = true
        back()
        // The first rail-focused press shows the exit banner.
        assertTrue(banner.value)
        assertEquals(0, exits)
        // The second press, right after the first, calls the exit callback once.
        back()
        assertEquals(1, exits)
    }
}
