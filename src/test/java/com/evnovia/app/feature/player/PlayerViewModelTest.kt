package com.evnovia.app.feature.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.auth.GuestStateStore
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.downloads.SeemaDownloadStore
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.player.engine.SeemaMediaSourceBuilder
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.service.SeemaBackgroundAudioBridge
import com.evnovia.app.core.player.state.SkipSegmentRepository
import com.evnovia.app.core.player.state.SkipSegmentType
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
import com.evnovia.app.core.player.subtitles.SubtitleStylePreferences
import com.evnovia.app.core.preferences.PlaybackQualityPreferences
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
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
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import com.evnovia.app.stubs.StandInCodecs
import com.evnovia.app.stubs.SupabaseStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sources = SourcesStandIn.start()
    private val policy = ProviderUrlPolicy(allowLoopbackForTesting = true)
    private val dns = ProviderDnsResolver(policy, DohPreset.SYSTEM, SourcesStandIn.dns)
    private val http = ProviderHttpClient(policy, dns)

    private val breaker = SourceCircuitBreaker()
    private val registry = ProviderRegistry(
        http, VerifiedScriptCache(File(context.cacheDir, "scripts"), http), QuickJsRuntimeEngine(http),
        SafeModeManager(DataStoreSafeModeStorage(context)), breaker,
    )
    private val library = UserLibraryRepository(GuestStateStore(context))

    private fun viewModel(): PlayerViewModel {
        val playerHttp = SeemaPlayerHttpFactory(policy, dns)
        val bindings = BindingCacheRepository(SupabaseBindingRemoteGateway(SeemaSupabaseProvider()))
        val online = OnlineSubtitleRepository(http, policy, seemaSubtitlesEndpointUrl = OnlineSubtitleRepository.resolveDefaultSeemaSubtitlesEndpoint())
        return PlayerViewModel(
            context, playerHttp, SeemaMediaSourceBuilder(playerHttp), UnifiedCatalogClient(registry, bindings, breaker), bindings, breaker,
            library, SubtitleStylePreferences(context), PlaybackQualityPreferences(context), online,
            SkipSegmentRepository(http, policy), registry, SeemaBackgroundAudioBridge(),
            SeemaDownloadRepository(context, SeemaDownloadStore(context), playerHttp, http, online),
        )
    }

    /** Runs the main looper, moving the clock on, until [done] holds for what [value] gives. */
    private fun <T> until(value: () -> T, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val v = value()
            if (done(v)) return v
            check(System.currentTimeMillis() < end) { "still $v" }
            Thread.sleep(10)
        }
    }

    @Before
    fun host() {
        StandInCodecs.install()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun close() = sources.close()

    private val movie = UnifiedMediaCard("tmdb:movie:501", SeemaMediaType.MOVIE, displayTitleAr = "طريق الصحراء", displayTitleEn = "Desert Road")

    private fun request(card: UnifiedMediaCard, vararg links: ProviderStreamLink) =
        StreamPlaybackRequest(card, ProviderEpisodeRef(card.canonicalId, card.mediaType, ""), allResolvedLinks = links.toList())

    private val referer = mapOf("Referer" to "$BASE/rest/")

    private fun playing(vm: PlayerViewModel, link: ProviderStreamLink, vararg more: ProviderStreamLink): PlayerViewModel {
        vm.startSession(request(movie, link, *more))
        until({ vm.uiState.value }) { it.isPlaying && it.positionMs > 500 }
        return vm
    }

    @Test
    fun aLinkPlaysWithItsHeadersAndAdvances() {
        val vm = playing(viewModel(), ProviderStreamLink("$BASE/protected/master.m3u8", headers = referer))
        // The host that asks for the Referer served the segments.
        assertTrue(sources.requests.contains("GET /protected/clip.ts"))
        val before = vm.uiState.value.positionMs
        until({ vm.uiState.value.positionMs }) { it > before + 1_000 }
        vm.closeSession()
        assertEquals(null, vm.exoPlayer.value)
    }

    @Test
    fun pauseAndSeek() {
        val vm = playing(viewModel(), ProviderStreamLink("$BASE/media/master.m3u8"))
        vm.togglePlayPause()
        val paused = until({ vm.uiState.value }) { !it.isPlaying }.positionMs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(vm.uiState.value.positionMs - paused < 600)
        vm.seekBy(5_000)
        until({ vm.exoPlayer.value!!.currentPosition }) { it >= paused + 5_000 }
        vm.togglePlayPause()
        until({ vm.uiState.value }) { it.isPlaying && it.positionMs > paused + 5_500 }
    }

    @Test
    fun qualityAudioAndSubtitleSelection() {
        val subtitle = ProviderSubtitleTrack("$BASE/media/subs.vtt", "ar", "العربية")
        val vm = playing(viewModel(), ProviderStreamLink("$BASE/media/master.m3u8", subtitles = listOf(subtitle)))
        val player = vm.exoPlayer.value!!
        fun selected(type: Int) = player.currentTracks.groups.filter { it.type == type && it.isSelected }
            .flatMap { g -> (0 until g.length).filter(g::isTrackSelected).map(g::getTrackFormat) }

        // The two variants, with AUTO first; picking 360p plays that variant only.
        val qualities = until({ vm.uiState.value.videoQualityOptions }) { it.size == 3 }
        assertEquals(listOf("AUTO", "720p", "360p"), qualities.map { it.label })
        vm.selectVideoQuality(qualities.last().id)
        until({ selected(C.TRACK_TYPE_VIDEO).map { it.height } }) { it == listOf(360) }
        until({ vm.uiState.value.videoQualityOptions.map { it.isSelected } }) { it == listOf(false, false, true) }

        // The English audio rendition in place of the Arabic default.
        assertEquals(listOf("ar", "en"), vm.uiState.value.audioTrackOptions.map { it.language })
        vm.selectAudioTrack(vm.uiState.value.audioTrackOptions[1].id)
        until({ selected(C.TRACK_TYPE_AUDIO).map { it.language } }) { it == listOf("en") }

        // The link's Arabic subtitle was turned on by itself and is shown; off turns it off.
        assertEquals("external_${subtitle.url}", vm.uiState.value.selectedSubtitleOptionId)
        until({ selected(C.TRACK_TYPE_TEXT).map { it.id.orEmpty().substringAfter(':') } }) { it == listOf(subtitle.url) }
        assertTrue(sources.requests.contains("GET /media/subs.vtt"))
        vm.selectSubtitleOption(PlayerUiState.SUBTITLE_OFF_ID)
        until({ selected(C.TRACK_TYPE_TEXT) }) { it.isEmpty() }
    }

    @Test
    fun aFailingLinkFailsOverToTheNext() {
        val broken = ProviderStreamLink("$BASE/media/gone.m3u8", serverName = "Main", sourcePriorityWeight = 3.0)
        val backup = ProviderStreamLink("$BASE/media/master.m3u8", serverName = "Backup")
        val vm = viewModel()
        vm.startSession(request(movie, broken, backup))
        val state = until({ vm.uiState.value }) { it.isPlaying }
        assertEquals(backup.url, state.currentLink!!.url)
        assertEquals(setOf(broken.url), state.failedLinkUrls.keys)
        assertEquals("Main", state.failoverBannerServerName)
    }

    /** What the player shows now: the text of its current subtitle cues. */
    private fun cues(vm: PlayerViewModel) = vm.exoPlayer.value!!.currentCues.cues.map { it.text.toString() }

    @Test
    fun onlineSubtitlesAreFoundCleanedAndShown() = SupabaseStandIn().use {
        // The link has no subtitles: the edge function finds the title's Arabic file (its English one is left out).
        val vm = viewModel()
        vm.startSession(request(movie.copy(tmdbId = 501), ProviderStreamLink("$BASE/media/clip.m3u8")))
        val state = until({ vm.uiState.value }) { it.selectedSubtitleOptionId.startsWith("online_") }
        assertEquals(listOf("ar"), state.subtitleTrackOptions.filter { it.source == SubtitleTrackSource.ONLINE }.map { it.language })
        assertTrue(state.activeExternalSubtitleTrack!!.url.endsWith("action=download&id=desert-road-ar"))
        // The cleaned file is played: its cues show, the ad cue is gone.
        val shown = until({ cues(vm) }) { it.isNotEmpty() }
        assertTrue(shown.toString(), shown.all { it.any { c -> c in '\u0600'..'\u06FF' } && "www" !in it })
        val file = File(context.cacheDir, "seema_subtitles").listFiles()!!.single { it.name.endsWith(".srt") }
        assertTrue("أين الطريق إلى المدينة؟" in file.readText() && "www.subs-site.example" !in file.readText())
    }

    @Test
    fun subtitleStyleAndOffsetApplied() {
        val subtitle = ProviderSubtitleTrack("$BASE/media/subs.vtt", "ar", "العربية")
        val vm = playing(viewModel(), ProviderStreamLink("$BASE/media/clip.m3u8", subtitles = listOf(subtitle)))
        vm.updateSubtitleStyle { it.copy(fontSizeSp = 30f, backgroundOpacity = 0.5f) }
        until({ vm.uiState.value.subtitleStyle }) { it.fontSizeSp == 30f && it.backgroundOpacity == 0.5f }
        // Its one cue (0-2 s) moves 3 s later: shown again from 3 s on.
        vm.applySubtitleOffset(3_000)
        until({ vm.uiState.value.subtitleOffsetMs }) { it == 3_000L }
        until({ cues(vm) }) { it == listOf("مرحبا") && vm.exoPlayer.value!!.currentPosition >= 2_500 }
    }

    @Test
    fun theIntroIsSkippedAtItsSegment() {
        val series = UnifiedMediaCard("tmdb:tv:7001", SeemaMediaType.TV, tmdbId = 7001, displayTitleAr = "بلدة الحدود", displayTitleEn = "Border Town")
        val vm = viewModel()
        vm.startSession(StreamPlaybackRequest(series, ProviderEpisodeRef(series.canonicalId, SeemaMediaType.TV, "", seasonNumber = 1, episodeNumber = 1), allResolvedLinks = listOf(ProviderStreamLink("$BASE/media/clip.m3u8"))))
        val intro = until({ vm.uiState.value.activeSkipSegment }) { it?.type == SkipSegmentType.INTRO }!!
        assertTrue(sources.requests.contains("GET /v4/media?tmdb_id=7001&season=1&episode=1"))
        vm.skipActiveSegment()
        until({ vm.exoPlayer.value!!.currentPosition }) { it >= intro.endMs }
    }
}
