package com.evnovia.app.feature.tabs

import android.content.Context
import android.os.Looper
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.util.UnstableApi
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.AppProcess
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.core.updater.SeemaReleaseUpdater
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SupabaseStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Profile tab on the stand-ins, wired to the app view model as the shell wires it. */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class ProfileScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Robolectric's application context, shared by AppDevice and the update checker.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sources = SourcesStandIn.start()
    private val supabase = SupabaseStandIn()
    private val en = SeemaStrings.forLanguage(SeemaLanguage.EN)
    private val ar = SeemaStrings.forLanguage(SeemaLanguage.AR)
    /**
     * Assigned in start, after AppProcess.start has run.
     */
    private lateinit var device: AppDevice
    /**
     * Saved in start so that close can restore the language this test overwrote.
     */
    private lateinit var languageBefore: SeemaLanguage

    @Before
    fun start() {
        // Runs before AppDevice is created.
        AppProcess.start()
        device = AppDevice(context)
        runBlocking {
            // Reads the stored language before forcing English.
            languageBefore = device.account.language.languageFlow.first()
            device.account.language.setLanguage(SeemaLanguage.EN)
        }
        // Initialized as a phone, not a TV.
        device.viewModel.initialize(isTv = false)
        // Bootstrap's cache write, from the view model's scope, runs its change on the main looper: it ends
        // here, since Robolectric empties that looper after the test and the process's one store would wait for it.
        until { device.viewModel.bootstrapState.value.isInitialized }
    }

    @After
    fun close() {
        // The settings' DataStores outlive this test's application (one per process).
        runBlocking {
            // Puts back the saved language and the defaults of the two settings that the tests
            // change.
            device.account.language.setLanguage(languageBefore)
            device.account.quality.setPreferredQuality(PreferredPlaybackQuality.AUTO)
            device.dohPresets.setPreset(DohPreset.SYSTEM)
        }
        sources.close()
        supabase.close()
        // Cleared while holding the list's own lock, so providers registered here do not carry
        // into the next test.
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    private fun show() {
        val vm = device.viewModel
        // A fresh update view model on each show, reading from SeemaSupabaseProvider.
        val updates = AppUpdateViewModel(SeemaReleaseUpdater(context, SeemaSupabaseProvider()))
        compose.setContent {
            // A delegated state, so onCheckForUpdates reads the config current at the time of the
            // click.
            val bootstrapState by vm.bootstrapState.collectAsState()
            // The theme follows the bootstrap config, and the language follows the view model, so
            // setLanguage recomposes the screen in Arabic.
            SeemaTheme(remoteTheme = bootstrapState.config.resolvedTheme, language = vm.language.collectAsState().value) {
                ProfileScreen(
                    authState = vm.authState.collectAsState().value,
                    guestLocalState = vm.guestLocalState.collectAsState().value,
                    syncState = vm.syncState.collectAsState().value,
                    bootstrapState = bootstrapState,
                    updateState = updates.uiState.collectAsState().value,
                    preferredPlaybackQuality = vm.preferredPlaybackQuality.collectAsState().value,
                    dohPreset = vm.dohPreset.collectAsState().value,
                    safeModeState = vm.safeModeState.collectAsState().value,
                    activeProviders = vm.activeProviders.collectAsState().value,
                    providerHealthSnapshots = vm.providerHealthSnapshots.collectAsState().value,
                    providerHealthReports = vm.providerHealthReports.collectAsState().value,
                    isTestingProviders = vm.isTestingProviders.collectAsState().value,
                    listState = rememberLazyListState(),
                    firstFocusRequester = remember { FocusRequester() },
                    onReturnToRail = {},
                    onOpenAuth = {},
                    onOpenTvQr = {},
                    onRetrySync = vm::retryCloudSync,
                    onSignOut = vm::signOut,
                    onSelectLanguage = vm::setLanguage,
                    onSelectPreferredQuality = vm::setPreferredPlaybackQuality,
                    onRefreshBootstrap = vm::refreshBootstrap,
                    onSelectDohPreset = vm::setDohPreset,
                    onResetSafeMode = vm::resetSafeMode,
                    onRunProviderHealthCheck = vm::runProviderHealthCheck,
                    onCheckForUpdates = {
                        updates.checkForUpdates(
                            bootstrapState.config.latestBuild, bootstrapState.config.resolvedTheme.minSupportedVersionCode, userInitiated = true,
                        )
                    },
                )
            }
        }
    }

    // Values in the screen's text stand in left-to-right isolates.
    private fun ltr(value: String) = "\u2066$value\u2069"

    /** Runs the main looper, where the view models' work resumes, until [test] holds. */
    private fun until(test: () -> Boolean) = compose.waitUntil(60_000) {
        // Each poll first runs the work queued on the main looper and then tests the condition,
        // for up to 60 s.
        shadowOf(Looper.getMainLooper()).idle()
        test()
    }

    /**
     * Matches the whole text, not a substring.
     */
    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theAccountIsShownAndSignsOutAndArabicTurnsTheScreenRightToLeft() {
        // Signs in before composing; getOrThrow fails the test if sign-in fails.
        runBlocking { device.account.repository.signInWithEmail("viewer@stand-in.test", "stand-in-password").getOrThrow() }
        // Waits until the account's sync has finished.
        device.account.awaitSynced()
        show()
        // The email is shown inside isolate marks.
        waitFor(ltr("viewer@stand-in.test"))
        compose.onNodeWithText(en.freePlanBadge).assertExists()
        compose.onNodeWithText(en.signOut).performClick()
        // Once signed out, the guest call to action appears.
        waitFor(en.signInOrSyncCta)
        assertTrue(device.account.repository.authState.value is SeemaAuthState.Guest)

        // Switches the language through the view model's setLanguage.
        compose.onNodeWithText(en.arabicLabel).performClick()
        // The Arabic section title appearing confirms that the screen recomposed in Arabic.
        waitFor(ar.accountSectionTitle)
        assertEquals(SeemaLanguage.AR, runBlocking { device.account.language.languageFlow.first() })
        // Right to left: the Arabic button, first in its row, now stands right of the English one.
        val arabic = compose.onNodeWithText(ar.arabicLabel).fetchSemanticsNode().boundsInRoot
        // Both bounds are measured in root coordinates, so their left edges can be compared
        // directly.
        val english = compose.onNodeWithText(ar.englishLabel).fetchSemanticsNode().boundsInRoot
        // In left-to-right order the Arabic button would stand left of the English one.
        assertTrue(arabic.left > english.left)
    }

    @Test
    fun qualityThemeDnsAndSafeModeAreSetFromTheirCards() {
        // Three recorded JS sandbox crashes; the test expects safe mode to be active after them.
        runBlocking { repeat(3) { device.safeMode.recordJsSandboxCrash("crash") } }
        show()
        // The default theme's name shows that the config has loaded.
        waitFor("Seema Midnight")

        // The quality chip's label is shown inside isolate marks. The wait then polls the stored
        // quality.
        compose.onNodeWithText(ltr("4K")).performClick()
        until { runBlocking { device.account.quality.preferredQualityFlow.first() } == PreferredPlaybackQuality.UHD_4K }

        compose.onNodeWithText(DohPreset.CLOUDFLARE.labelEn).performClick()
        until { runBlocking { device.dohPresets.presetFlow.first() } == DohPreset.CLOUDFLARE }
        // The DNS setting takes the new preset as well as the stored value.
        assertEquals(DohPreset.CLOUDFLARE, device.dns.activePreset)

        compose.onNodeWithText(en.safeModeActiveBadge).assertExists()
        compose.onNodeWithText(en.safeModeResetButton).performClick()
        waitFor(en.safeModeNormalBadge)
        // After the reset, the JS sandbox is allowed again.
        assertTrue(runBlocking { device.safeMode.isJsSandboxAllowed() })

        // The inspector shows the theme of the refreshed config.
        val configs = supabase.rows("bootstrap_configs")
        // !! fails the test if the row has no config object.
        val config = configs[0]["config"]!!.jsonObject
        // Copies the theme with only its preset replaced.
        val theme = JsonObject(config["theme"]!!.jsonObject + ("preset" to JsonPrimitive("cinema_gold")))
        // Rebuilds the row with the new config, keeping its other fields.
        configs[0] = JsonObject(configs[0] + ("config" to JsonObject(config + ("theme" to theme))))
        // The refresh reads the edited row, so the inspector switches to Cinema Gold.
        compose.onNodeWithText(en.themeRefreshConfig).performClick()
        waitFor("Cinema Gold")
    }

    @Test
    fun theConnectionCheckReportsEachSourceAndTheUpdateCheckFindsTheNextBuild() {
        show()
        // The installed version name and code, shown inside isolate marks.
        compose.onNodeWithText(ltr("v1.0.2 (3)")).assertExists()
        // The health check needs registered providers to report on.
        until { device.registry.activeProviders.value.isNotEmpty() }
        compose.onNodeWithText(en.runHealthCheckButton).performClick()
        // Reports first appear while the check is still running; the button's label coming back
        // marks that it has finished.
        until { device.viewModel.providerHealthReports.value.isNotEmpty() }
        waitFor(en.runHealthCheckButton)
        // Each source's row shows its report (two may take the same time).
        for (report in device.viewModel.providerHealthReports.value) {
            compose.onNodeWithText(report.displayName).assertExists()
            // The expected text is the upper-cased wire status, a middle dot and the latency in
            // ms. Matching all nodes allows two rows with the same text.
            assertTrue(compose.onAllNodesWithText(ltr("${report.overallStatus.wireValue.uppercase()} · ${report.totalLatencyMs} ms")).fetchSemanticsNodes().isNotEmpty())
        }

        compose.onNodeWithText(en.checkForUpdates).performClick()
        // The update check finds v1.0.3, the next build after the installed v1.0.2.
        waitFor("${en.updateAvailableTitle}: ${ltr("v1.0.3")}")
    }
}
