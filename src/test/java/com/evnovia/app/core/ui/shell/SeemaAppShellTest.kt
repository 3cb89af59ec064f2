package com.evnovia.app.core.ui.shell

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.util.UnstableApi
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.AppProcess
import com.evnovia.app.core.auth.AccountDevice
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.catalog.MediaDetailsRepository
import com.evnovia.app.core.catalog.SupabaseCanonicalMediaRemoteGateway
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.player.engine.SeemaMediaSourceBuilder
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.service.SeemaBackgroundAudioBridge
import com.evnovia.app.core.player.service.SeemaPipController
import com.evnovia.app.core.player.state.SkipSegmentRepository
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
import com.evnovia.app.core.player.subtitles.SubtitleStylePreferences
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.SupabaseBindingRemoteGateway
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.SeemaFormFactor
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.core.updater.SeemaReleaseUpdater
import com.evnovia.app.feature.auth.AuthViewModel
import com.evnovia.app.feature.details.DetailsViewModel
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.player.PlayerViewModel
import com.evnovia.app.feature.search.SearchViewModel
import com.evnovia.app.feature.tabs.AppDevice
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell with the app's view models on the stand-ins (built by hand as Hilt will give them). */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class SeemaAppShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val sources = SourcesStandIn.start()
    private val supabase = SupabaseStandIn()
    private val en = SeemaStrings.forLanguage(SeemaLanguage.EN)
    private lateinit var device: AppDevice
    private var exits = 0

    @Before
    fun start() {
        AppProcess.start()
        device = AppDevice(compose.activity)
    }

    @After
    fun close() {
        sources.close()
        supabase.close()
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
        runBlocking { device.safeMode.resetSafeMode() }
    }

    private fun show(tv: Boolean) {
        val d = device
        val context = compose.activity
        val account = d.account
        val cache = CatalogMemoryCache()
        val bindings = BindingCacheRepository(SupabaseBindingRemoteGateway(account.supabase))
        val client = UnifiedCatalogClient(d.registry, bindings, d.breaker)
        val playerHttp = SeemaPlayerHttpFactory(d.policy, d.dns)
        val details = MediaDetailsRepository(d.registry, bindings, d.breaker, SupabaseCanonicalMediaRemoteGateway(account.supabase), cache, d.policy)
        val player = PlayerViewModel(
            context, playerHttp, SeemaMediaSourceBuilder(playerHttp), client, bindings, d.breaker, account.library,
            SubtitleStylePreferences(context), account.quality, OnlineSubtitleRepository(d.http, d.policy),
            SkipSegmentRepository(d.http, d.policy), d.registry, SeemaBackgroundAudioBridge(), d.downloads,
        )
        d.viewModel.initialize(isTv = tv)
        val formFactor = if (tv) SeemaFormFactor.AndroidTv else SeemaFormFactor.PhonePortrait
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN, deviceContext = SeemaDeviceContext(formFactor, tv)) {
                SeemaAppShell(
                    appViewModel = d.viewModel,
                    authViewModel = AuthViewModel(account.repository),
                    updateViewModel = AppUpdateViewModel(SeemaReleaseUpdater(context, account.supabase)),
                    homeViewModel = HomeViewModel(account.bootstrap, d.registry, d.cs3, client, account.library, cache),
                    searchViewModel = SearchViewModel(client, d.registry, account.searchHistory, cache, SupabaseCanonicalMediaRemoteGateway(account.supabase)),
                    detailsViewModel = DetailsViewModel(details, client, account.library, cache, d.downloads, account.bootstrap),
                    playerViewModel = player,
                    pipController = SeemaPipController(),
                    onRequestEnterPip = {},
                    onExitApp = { exits++ },
                )
            }
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(60_000) {
        AccountDevice.await { true }
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tab(label: String) = compose.onNode(hasText(label) and hasContentDescription(label)).performClick()

    private fun back() {
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun tabsSwitchACardOpensDetailsThatBackPopsAndSignInOpensAndCloses() {
        show(tv = false)
        waitFor("Falcon City")
        tab(en.tabSearch)
        waitFor(en.searchPlaceholder)
        tab(en.tabLibrary)
        waitFor(en.libraryEmptyTitle)
        tab(en.tabDownloads)
        waitFor(en.downloadsVipLockedTitle)
        tab(en.tabProfile)
        waitFor(en.languageSectionTitle)

        compose.onAllNodesWithText(en.signInOrSyncCta).onFirst().performClick()
        waitFor(en.authTitle)
        back()
        waitFor(en.languageSectionTitle)
        compose.onNodeWithText(en.authTitle).assertDoesNotExist()

        tab(en.tabHome)
        waitFor("Falcon City")
        compose.onAllNodesWithText("Falcon City").onFirst().performClick()
        waitFor(en.downloadAction)
        back()
        waitFor("Falcon City")
        compose.onNodeWithText(en.downloadAction).assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    fun onTvBackOnHomeFocusesTheRailThenPromptsAndASecondBackExits() {
        show(tv = true)
        waitFor("Falcon City")
        back()
        back()
        compose.onNodeWithText(en.tvBackExitPrompt).assertExists()
        assertEquals(0, exits)
        back()
        assertEquals(1, exits)
    }
}
