package com.evnovia.app.feature.tabs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.util.UnstableApi
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.AppProcess
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.downloads.OfflineDownloadRecord
import com.evnovia.app.core.downloads.OfflineDownloadStatus
import com.evnovia.app.core.downloads.SeemaDownloadStore
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import com.evnovia.app.stubs.StandInResponse
import com.evnovia.app.stubs.StandInServer
import com.evnovia.app.stubs.SupabaseStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Downloads tab on the stand-ins, wired to the app view model as the shell wires it. */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class DownloadsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sources = SourcesStandIn.start()
    private val supabase = SupabaseStandIn()
    private val en = SeemaStrings.forLanguage(SeemaLanguage.EN)
    private val gate = CountDownLatch(1)
    /**
     * Collects the playback requests built by onPlayOffline; opened gets the details targets, and
     * authOpened turns true when sign-in is pressed.
     */
    private val launched = mutableListOf<StreamPlaybackRequest>()
    private val opened = mutableListOf<DetailsLaunchTarget>()
    private var authOpened = false
    /**
     * Created in start(), after AppProcess.start() and after the store is emptied, so it begins
     * with no downloads.
     */
    private lateinit var device: AppDevice

    // The host's network as an online device has it: Media3 waits for a validated connection.
    @Before
    fun start() {
        AppProcess.start()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // A held request blocks its server thread for up to 60 s; the result of await is ignored,
        // so after that wait the file is served anyway.
        sources.route("/held/") { request ->
            gate.await(60, TimeUnit.SECONDS)
            // The file is read from sources/media with the prefix removed: /held/movie.m3u8 serves
            // sources/media/movie.m3u8.
            StandInResponse(200, StandInServer.dataFile("sources/media/" + request.path.removePrefix("/held/")).readBytes(), "application/octet-stream")
        }
        // The store is process-wide: downloads of earlier tests are not this device's.
        runBlocking { SeemaDownloadStore(context).run { snapshot().forEach { remove(it.downloadId) } } }
        device = AppDevice(context)
        device.viewModel.initialize(isTv = false)
        // Bootstrap's cache write, from the view model's scope, runs its change on the main looper: it ends
        // here, since Robolectric empties that looper after the test and the process's one store would wait for it.
        until { device.viewModel.bootstrapState.value.isInitialized }
    }

    @After
    fun close() {
        gate.countDown()
        sources.close()
        supabase.close()
    }

    /** The screen under the bootstrap's entitlements, or under [entitlements] where a test gives them. */
    private fun show(entitlements: SeemaEntitlementsDto? = null) {
        val vm = device.viewModel
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN) {
                // With no entitlements passed, the screen uses the bootstrap config's entitlements
                // as they are collected, so the default tier comes from bootstrap data.
                DownloadsScreen(
                    entitlements = entitlements ?: vm.bootstrapState.collectAsState().value.config.entitlements,
                    authState = vm.authState.collectAsState().value,
                    downloads = vm.downloads.collectAsState().value,
                    firstFocusRequester = FocusRequester(),
                    onReturnToRail = {},
                    onOpenAuth = { authOpened = true },
                    onPlayOffline = { launched += vm.buildOfflinePlaybackRequest(it) },
                    onPauseDownload = vm::pauseDownload,
                    onResumeDownload = vm::resumeDownload,
                    onRetryDownload = vm::retryDownload,
                    onDeleteDownload = vm::deleteDownload,
                    onOpenDetails = { opened += it },
                )
            }
        }
    }

    /**
     * Each check first runs the main looper's pending work and then tests; compose.waitUntil gives
     * up after 60 000 ms.
     */
    private fun until(test: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        test()
    }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Null while the id is not in the repository's list, for example after a delete.
     */
    private fun status(id: String) = device.downloads.downloads.value.firstOrNull { it.downloadId == id }?.status

    private fun enqueue(id: String, title: String, path: String, episode: UnifiedEpisode? = null) = runBlocking {
        // No episode gives a movie card and an episode gives a TV card; both get the same title in
        // both languages.
        val card = UnifiedMediaCard(id, if (episode == null) SeemaMediaType.MOVIE else SeemaMediaType.TV, displayTitleAr = title, displayTitleEn = title, posterUrl = "$BASE/media/poster.png")
        // getOrThrow turns a refused enqueue into a test failure; the stream is an HLS link on the
        // sources server.
        device.downloads.enqueueDownload(card, episode, ProviderStreamLink("$BASE$path", streamType = ProviderStreamType.HLS)).getOrThrow().downloadId
    }

    @Test
    fun freeEntitlementsShowTheVipGateWithSignIn() {
        show()
        waitFor(en.downloadsVipLockedTitle)
        // The quality value is matched together with the two escaped characters around it, so the
        // label's text must carry them exactly.
        compose.onNodeWithText("${en.downloadsMaxQualityLabel}: \u20661080P\u2069").assertExists()
        // The gate shows in place of the empty state.
        compose.onNodeWithText(en.downloadsEmptyTitle).assertDoesNotExist()
        compose.onNodeWithText(en.signInOrSyncCta).performClick()
        assertTrue(authOpened)
    }

    @Test
    fun activeAndFinishedDownloadsAreListedWithTheirActionsAndAFinishedOnePlaysOffline() {
        val movie = enqueue("tmdb:movie:301", "Desert Road", "/media/movie.m3u8")
        until { status(movie) == OfflineDownloadStatus.COMPLETED }
        // Served from /held/, so this download stays in DOWNLOADING until the gate opens.
        val episode = enqueue("tmdb:tv:302", "Northern Lights", "/held/movie.m3u8", UnifiedEpisode(1, 2))
        until { status(episode) == OfflineDownloadStatus.DOWNLOADING }
        // VIP entitlements with offline downloads, passed directly, lift the gate.
        show(SeemaEntitlementsDto(isVip = true, offlineDownloads = true))
        waitFor(en.downloadsActiveSection)
        compose.onNodeWithText(en.downloadsVipLockedTitle).assertDoesNotExist()
        compose.onNodeWithText(en.downloadsCompletedSection).assertExists()

        // The movie has already completed, so the single Pause button belongs to the held episode.
        compose.onNodeWithText(en.downloadPause).performClick()
        until { status(episode) == OfflineDownloadStatus.PAUSED }
        waitFor(en.downloadResume)
        compose.onNodeWithText(en.downloadResume).performClick()
        // The gate opens only after resume, so the episode's fetch stays held until now and
        // completes afterwards.
        gate.countDown()
        until { status(episode) == OfflineDownloadStatus.COMPLETED }
        // Two play-offline buttons, one for each completed download.
        until { compose.onAllNodesWithText(en.downloadPlayOffline).fetchSemanticsNodes().size == 2 }

        compose.onNodeWithContentDescription("Desert Road").performClick()
        assertEquals("tmdb:movie:301", opened.single().canonicalId)
        compose.onAllNodesWithText(en.downloadPlayOffline)[0].performClick()
        assertTrue(launched.single().isOfflinePlayback)
        // Either download may be listed first, so both ids are accepted.
        assertTrue(launched.single().episodeRef.canonicalId in listOf("tmdb:movie:301", "tmdb:tv:302"))

        // Deletes the first listed item twice, waiting for 1 and then 0 items to remain, so each
        // delete lands before the next click.
        for (left in listOf(1, 0)) {
            compose.onAllNodesWithContentDescription(en.downloadDelete)[0].performClick()
            until { device.downloads.downloads.value.size == left }
        }
        waitFor(en.downloadsEmptyTitle)
        assertTrue(device.downloads.downloads.value.isEmpty())
    }

    @Test
    fun aFailedDownloadOffersRetry() {
        val retried = mutableListOf<String>()
        // Built directly as a FAILED item with an error reason instead of through the repository;
        // the device only supplies the auth state.
        val failed = OfflineDownloadItem(
            OfflineDownloadRecord("tmdb:movie:303::0::0", "tmdb:movie:303", titleAr = "فيلم", titleEn = "Lost Film", streamUrl = "$BASE/gone.m3u8"),
            OfflineDownloadStatus.FAILED, errorReason = "error_503",
        )
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN) {
                // The callbacks are positional: the tenth argument is onRetryDownload, so only
                // retry is recorded.
                DownloadsScreen(
                    SeemaEntitlementsDto(isVip = true, offlineDownloads = true), device.viewModel.authState.value, listOf(failed),
                    FocusRequester(), {}, {}, {}, {}, {}, { retried += it }, {}, {},
                )
            }
        }
        compose.onNodeWithText(en.downloadFailedLabel).assertExists()
        // A failed item offers no pause action.
        compose.onNodeWithText(en.downloadPause).assertDoesNotExist()
        compose.onNodeWithText(en.retry).performClick()
        assertEquals(listOf(failed.downloadId), retried)
    }
}
