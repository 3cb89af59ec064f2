package com.evnovia.app.feature.player

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.C
import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedEpisodeSourceRef
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.player.state.SkipSegmentType
import com.evnovia.app.core.provider.adapters.RestJsonProvider
import com.evnovia.app.core.provider.adapters.StandInSources
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.feature.details.EpisodeGridEngine
import com.evnovia.app.feature.home.HomeFeedMerger
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import com.evnovia.app.stubs.SupabaseStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Android framework and the main looper that both the player and the
 * rig's polling run on.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val rig = PlayerRig()
    private val context = rig.context
    private val sources = rig.sources
    private fun viewModel() = rig.viewModel()
    /**
     * Returns the first value that satisfies done. If that never happens in time, the check fails
     * with "still" and the last value seen.
     */
    private fun <T> until(value: () -> T, done: (T) -> Boolean) = rig.until(value, done)

    /**
     * Without this, a session's pending save could block later tests' writes to the shared guest
     * store.
     */
    @After
    fun close() = rig.close()

    /**
     * The card has no tmdbId. The online-subtitle test adds 501 with copy, which is what that
     * lookup needs.
     */
    private val movie = UnifiedMediaCard("tmdb:movie:501", SeemaMediaType.MOVIE, displayTitleAr = "طريق الصحراء", displayTitleEn = "Desert Road")

    /**
     * The episode id is empty, and the links reach the session in the order given.
     */
    private fun request(card: UnifiedMediaCard, vararg links: ProviderStreamLink) =
        StreamPlaybackRequest(card, ProviderEpisodeRef(card.canonicalId, card.mediaType, ""), allResolvedLinks = links.toList())

    private val referer = mapOf("Referer" to "$BASE/rest/")

    /**
     * Waiting past 500 ms proves the player has actually advanced, not just prepared, before
     * callers act.
     */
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
        // Capturing before and requiring more than 1 s beyond it shows that playback keeps running
        // instead of stalling.
        until({ vm.uiState.value.positionMs }) { it > before + 1_000 }
        vm.closeSession()
        // Closing the session releases its player and clears the exposed one.
        assertEquals(null, vm.exoPlayer.value)
    }

    @Test
    fun pauseAndSeek() {
        val vm = playing(viewModel(), ProviderStreamLink("$BASE/media/master.m3u8"))
        vm.togglePlayPause()
        val paused = until({ vm.uiState.value }) { !it.isPlaying }.positionMs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Over 2 s of looper time, a paused player should move less than 600 ms. The margin covers
        // the lag of the state update.
        assertTrue(vm.uiState.value.positionMs - paused < 600)
        vm.seekBy(5_000)
        // This reads the player's own position, because uiState may lag behind the seek.
        until({ vm.exoPlayer.value!!.currentPosition }) { it >= paused + 5_000 }
        vm.togglePlayPause()
        // Requiring at least 500 ms beyond the seek target shows that playback resumed from there.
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
        // The last option is 360p, given the order checked just above.
        vm.selectVideoQuality(qualities.last().id)
        until({ selected(C.TRACK_TYPE_VIDEO).map { it.height } }) { it == listOf(360) }
        // The isSelected flags follow the option order, so only the third option, 360p, is marked.
        until({ vm.uiState.value.videoQualityOptions.map { it.isSelected } }) { it == listOf(false, false, true) }

        // The English audio rendition in place of the Arabic default.
        assertEquals(listOf("ar", "en"), vm.uiState.value.audioTrackOptions.map { it.language })
        // Index 1 is the English rendition, per the language order asserted above.
        vm.selectAudioTrack(vm.uiState.value.audioTrackOptions[1].id)
        until({ selected(C.TRACK_TYPE_AUDIO).map { it.language } }) { it == listOf("en") }

        // The link's Arabic subtitle was turned on by itself and is shown; off turns it off.
        assertEquals("external_${subtitle.url}", vm.uiState.value.selectedSubtitleOptionId)
        // A text format's id carries the subtitle URL after its ':' prefix.
        until({ selected(C.TRACK_TYPE_TEXT).map { it.id.orEmpty().substringAfter(':') } }) { it == listOf(subtitle.url) }
        assertTrue(sources.requests.contains("GET /media/subs.vtt"))
        vm.selectSubtitleOption(PlayerUiState.SUBTITLE_OFF_ID)
        until({ selected(C.TRACK_TYPE_TEXT) }) { it.isEmpty() }
    }

    @Test
    fun aFailingLinkFailsOverToTheNext() {
        // The weights 3.0 and 2.0 are explicit. Backup is given none.
        val broken = ProviderStreamLink("$BASE/media/gone.m3u8", serverName = "Main", sourcePriorityWeight = 3.0)
        // The stand-in's certificate names *.stand-in.test one label deep, so not this host, though it reaches the same server.
        val misnamed = ProviderStreamLink(BASE.replace("//", "//cdn.") + "/media/master.m3u8", serverName = "Mirror", sourcePriorityWeight = 2.0)
        val backup = ProviderStreamLink("$BASE/media/master.m3u8", serverName = "Backup")
        val vm = viewModel()
        vm.startSession(request(movie, broken, misnamed, backup))
        // The test waits for playing alone, because the session must work through the failing
        // links first.
        val state = until({ vm.uiState.value }) { it.isPlaying }
        assertEquals(backup.url, state.currentLink!!.url)
        // Both failing links are recorded as failed, keyed by URL. Backup is not among them.
        assertEquals(setOf(broken.url, misnamed.url), state.failedLinkUrls.keys)
        // The banner names Mirror, not Main.
        assertEquals("Mirror", state.failoverBannerServerName)
    }

    /** What the player shows now: the text of its current subtitle cues. */
    private fun cues(vm: PlayerViewModel) = vm.exoPlayer.value!!.currentCues.cues.map { it.text.toString() }

    @Test
    fun onlineSubtitlesAreFoundCleanedAndShown() = SupabaseStandIn().use {
        // The link has no subtitles: the edge function finds the title's Arabic file (its English one is left out).
        val vm = viewModel()
        // The tmdbId is what the online search gets to look the title up by.
        vm.startSession(request(movie.copy(tmdbId = 501), ProviderStreamLink("$BASE/media/clip.m3u8")))
        val state = until({ vm.uiState.value }) { it.selectedSubtitleOptionId.startsWith("online_") }
        assertEquals(listOf("ar"), state.subtitleTrackOptions.filter { it.source == SubtitleTrackSource.ONLINE }.map { it.language })
        // The chosen track points at the Arabic file's download id.
        assertTrue(state.activeExternalSubtitleTrack!!.url.endsWith("action=download&id=desert-road-ar"))
        // The cleaned file is played: its cues show, the ad cue is gone.
        val shown = until({ cues(vm) }) { it.isNotEmpty() }
        // Every shown cue must hold at least one character in the Arabic block, U+0600 to U+06FF,
        // and no "www".
        assertTrue(shown.toString(), shown.all { it.any { c -> c in '\u0600'..'\u06FF' } && "www" !in it })
        // single fails unless exactly one .srt file was written to the subtitle cache.
        val file = File(context.cacheDir, "seema_subtitles").listFiles()!!.single { it.name.endsWith(".srt") }
        assertTrue("أين الطريق إلى المدينة؟" in file.readText() && "www.subs-site.example" !in file.readText())
    }

    @Test
    fun subtitleStyleAndOffsetApplied() {
        val subtitle = ProviderSubtitleTrack("$BASE/media/subs.vtt", "ar", "العربية")
        val vm = playing(viewModel(), ProviderStreamLink("$BASE/media/clip.m3u8", subtitles = listOf(subtitle)))
        // The lambda is applied to the current style, so only the size and the opacity change.
        vm.updateSubtitleStyle { it.copy(fontSizeSp = 30f, backgroundOpacity = 0.5f) }
        until({ vm.uiState.value.subtitleStyle }) { it.fontSizeSp == 30f && it.backgroundOpacity == 0.5f }
        // Its one cue (0-2 s) moves 3 s later: shown again from 3 s on.
        vm.applySubtitleOffset(3_000)
        until({ vm.uiState.value.subtitleOffsetMs }) { it == 3_000L }
        // The original cue ends at 2 s, so a cue showing at 2.5 s or later can only be the shifted
        // copy, which runs from 3 s to 5 s.
        until({ cues(vm) }) { it == listOf("مرحبا") && vm.exoPlayer.value!!.currentPosition >= 2_500 }
    }

    @Test
    fun theIntroIsSkippedAtItsSegment() {
        // The tmdbId, season and episode form the query the skip-segment lookup sends. That query
        // is checked below.
        val series = UnifiedMediaCard("tmdb:tv:7001", SeemaMediaType.TV, tmdbId = 7001, displayTitleAr = "بلدة الحدود", displayTitleEn = "Border Town")
        val vm = viewModel()
        vm.startSession(StreamPlaybackRequest(series, ProviderEpisodeRef(series.canonicalId, SeemaMediaType.TV, "", seasonNumber = 1, episodeNumber = 1), allResolvedLinks = listOf(ProviderStreamLink("$BASE/media/clip.m3u8"))))
        val intro = until({ vm.uiState.value.activeSkipSegment }) { it?.type == SkipSegmentType.INTRO }!!
        assertTrue(sources.requests.contains("GET /v4/media?tmdb_id=7001&season=1&episode=1"))
        // Skipping seeks to the end of the intro segment.
        vm.skipActiveSegment()
        until({ vm.exoPlayer.value!!.currentPosition }) { it >= intro.endMs }
    }

    /** An episode of seven clips (70 s): long enough to save progress (30 s) and to preload the next (60 s). */
    private val longLink = ProviderStreamLink("$BASE/media/episode.m3u8")

    @Test
    fun theNextEpisodeIsPreloadedAndStartedAtTheEnd() {
        rig.registry.registerProvidersForTesting(listOf(RestJsonProvider(StandInSources.source("src-rest"), rig.http)))
        val binding = UnifiedSourceBinding("stand_in_rest", "src-rest", "$BASE/rest/titles/night-shift.json", confidenceScore = 1.0, matchMethod = BindingMatchMethod.MANUAL_ADMIN)
        val series = UnifiedMediaCard("seema:night-shift", SeemaMediaType.TV, displayTitleAr = "الوردية الليلية", displayTitleEn = "Night Shift", sourceBindings = listOf(binding))
        // Each episode's source id is "night-shift-1x" plus its number, and that is the stream
        // file requested for it.
        fun episode(n: Int) = UnifiedEpisode(1, n, sources = listOf(UnifiedEpisodeSourceRef("stand_in_rest", "src-rest", "night-shift-1x$n")))
        val vm = viewModel()
        // The list is given as episode 2 then episode 1, yet episode 2 is the one expected to
        // follow.
        vm.startSession(StreamPlaybackRequest(series, EpisodeGridEngine.buildEpisodeRef(series, episode(1)), allResolvedLinks = listOf(longLink), episodes = listOf(episode(2), episode(1))))
        // A duration of 70 000 ms means the playlist of seven 10 s clips has loaded.
        until({ vm.uiState.value }) { it.isPlaying && it.durationMs == 70_000L }
        // Past 80 % (held there) the next episode's links are resolved ahead.
        vm.seekBy(58_000)
        until({ vm.uiState.value }) { it.isPlaying && it.positionMs >= 58_000 }
        // Pausing keeps the position there, so the session does not reach the end before the
        // preload happens.
        vm.togglePlayPause()
        until({ vm.uiState.value.isNextEpisodePreloaded }) { it }
        assertTrue(sources.requests.any { it.startsWith("GET /rest/streams/night-shift-1x2.json") })
        // At the end the next episode starts with them.
        vm.togglePlayPause()
        val state = until({ vm.uiState.value }) { it.currentEpisode?.episodeNumber == 2 && it.isPlaying }
        // The first episode used longLink, so clip.m3u8 can only come from the preloaded links for
        // episode 2.
        assertEquals("$BASE/media/clip.m3u8", state.currentLink!!.url)
    }

    @Test
    fun progressIsSavedToHistoryAndReadBackAsContinueWatching() {
        val card = UnifiedMediaCard("tmdb:movie:503", SeemaMediaType.MOVIE, displayTitleAr = "ليل طويل", displayTitleEn = "Long Night")
        val vm = viewModel()
        vm.startSession(request(card, longLink))
        until({ vm.uiState.value }) { it.isPlaying && it.durationMs == 70_000L }
        // After the seek the position is past 20 s. The restore check below depends on that value.
        vm.seekBy(20_000)
        until({ vm.uiState.value }) { it.isPlaying && it.positionMs > 20_000 }
        // Closing the session is what writes this position into the library's history.
        vm.closeSession()
        // Home's continue-watching row, from the library's history.
        val item = until({ runBlocking { HomeFeedMerger.selectContinueWatchingItems(rig.library.stateFlow.first().watchHistory) } }) { items ->
            items.any { it.canonicalId == card.canonicalId }
        }.single { it.canonicalId == card.canonicalId }
        // The entry keeps the position it reached and is not counted as watched.
        assertTrue(item.positionMs > 20_000 && !item.isWatched)
        // Opened again, the title resumes there.
        val again = viewModel()
        again.startSession(request(card, longLink))
        until({ again.uiState.value }) { it.isPlaying }
        // The resume notice shows exactly the saved position.
        assertEquals(item.positionMs, again.uiState.value.resumeNoticeMs)
        assertTrue(again.exoPlayer.value!!.currentPosition >= item.positionMs)
    }

    @Test
    fun aClearedPlayerSavesThePositionItReached() {
        val card = UnifiedMediaCard("tmdb:movie:504", SeemaMediaType.MOVIE, displayTitleAr = "فجر بعيد", displayTitleEn = "Far Dawn")
        val store = ViewModelStore()
        // The factory goes through a ViewModelStore, so clearing the store drives the model's own
        // onCleared path.
        val vm = ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = viewModel() as T
        })[PlayerViewModel::class.java]
        vm.startSession(request(card, longLink))
        until({ vm.uiState.value }) { it.isPlaying && it.durationMs == 70_000L }
        // Paused, no checkpoint saves the seek: only the end of the session does.
        vm.togglePlayPause()
        until({ vm.uiState.value }) { !it.isPlaying }
        vm.seekBy(40_000)
        until({ vm.exoPlayer.value!!.currentPosition }) { it >= 40_000 }
        // The screen is left: its store clears the model, with no closeSession before.
        store.clear()
        // A missing entry counts as 0, so the wait continues until the save lands.
        until({ runBlocking { rig.library.stateFlow.first().watchHistory.firstOrNull { it.canonicalId == card.canonicalId }?.positionMs } }) { (it ?: 0) >= 40_000 }
    }
}
