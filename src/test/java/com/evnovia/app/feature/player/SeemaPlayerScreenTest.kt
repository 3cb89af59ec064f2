package com.evnovia.app.feature.player

import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.player.service.SeemaMediaPlaybackService
import com.evnovia.app.core.player.service.SeemaPipController
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player screen on a plain activity, with the player as the app wires it on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h450dp")
class SeemaPlayerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = PlayerRig()
    private val pip = SeemaPipController()
    private var pipRequests = 0
    private var shown by mutableStateOf(true)

    @After
    fun close() = rig.close()

    private val subtitle = ProviderSubtitleTrack("$BASE/media/subs.vtt", "ar", "العربية")
    private val movie = UnifiedMediaCard("tmdb:movie:501", SeemaMediaType.MOVIE, displayTitleAr = "طريق الصحراء", displayTitleEn = "Desert Road")
    private val request = StreamPlaybackRequest(
        movie, ProviderEpisodeRef(movie.canonicalId, movie.mediaType, ""),
        allResolvedLinks = listOf(ProviderStreamLink("$BASE/media/master.m3u8", subtitles = listOf(subtitle))),
    )

    /** Shows the screen for [request], as the shell does, and waits until it plays. */
    private fun playing(onRequestEnterPip: () -> Unit = { pipRequests++ }): PlayerViewModel {
        val vm = rig.viewModel()
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN) {
                if (shown) SeemaPlayerScreen(request, vm, pip, onRequestEnterPip) { shown = false }
            }
        }
        rig.until({ vm.uiState.value }) { it.isPlaying && it.positionMs > 500 }
        compose.waitForIdle()
        return vm
    }

    private fun playerView(): PlayerView {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(compose.activity.window.decorView).filterIsInstance<PlayerView>().single()
    }

    private fun position(vm: PlayerViewModel) = vm.exoPlayer.value!!.currentPosition

    private fun exists(description: String) = compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(description))
        .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theScreenPlaysALinkAndItsHudAndADoubleTapDriveIt() {
        val vm = playing()
        compose.onNodeWithText("Desert Road").assertExists()
        // The video surface shows the session's player.
        assertSame(vm.exoPlayer.value, playerView().player)

        compose.onNodeWithContentDescription("Pause").performClick()
        rig.until({ vm.uiState.value.isPlaying }) { !it }
        // The clip is 10 s long: forward 10 s reaches its end, and a double tap on the left third goes back 10 s.
        compose.onNodeWithContentDescription("Forward 10s").performClick()
        rig.until({ position(vm) }) { it >= 9_000 }
        compose.onRoot().performTouchInput { doubleClick(centerLeft.copy(x = 10f)) }
        rig.until({ position(vm) }) { it <= 500 }
        compose.onNodeWithContentDescription("Play").performClick()
        rig.until({ vm.uiState.value.isPlaying }) { it }
    }

    @Test
    fun dragsSetVolumeWithItsBoostAndBrightnessAHoldBoostsTheSpeedAndThePillCyclesTheAspect() {
        val vm = playing()
        val audio = rig.context.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        // Up on the right: the volume is full already, so the drag raises the boost to its top.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.9f, height * 0.75f), Offset(width * 0.9f, height * 0.2f)) }
        assertEquals(2f, vm.uiState.value.audioBoostLevel)
        // Down on the left: the window dims to its floor.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.1f, height * 0.25f), Offset(width * 0.1f, height * 0.8f)) }
        assertEquals(0.01f, compose.activity.window.attributes.screenBrightness)
        // A hold plays at the top speed until the finger lifts.
        compose.onRoot().performTouchInput { down(Offset(width * 0.5f, height * 0.3f)) }
        compose.mainClock.advanceTimeBy(600)
        assertEquals(2f, vm.exoPlayer.value!!.playbackParameters.speed)
        compose.onRoot().performTouchInput { up() }
        assertEquals(1f, vm.exoPlayer.value!!.playbackParameters.speed)

        compose.onNodeWithText("Fit").performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView().resizeMode)
    }

    @Test
    fun aSheetChangesTheSubtitle() {
        val vm = playing()
        // The link's Arabic subtitle is on by itself; the sheet turns it off.
        rig.until({ vm.uiState.value.selectedSubtitleOptionId }) { it == "external_${subtitle.url}" }
        compose.onNodeWithText("Subtitles").performClick()
        compose.onNodeWithText("Off").performClick()
        assertEquals(PlayerUiState.SUBTITLE_OFF_ID, vm.uiState.value.selectedSubtitleOptionId)
        rig.until({ vm.exoPlayer.value!!.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }) { !it }
    }

    @Test
    fun lockHidesTheControlsUntilUnlocked() {
        val vm = playing()
        compose.onNodeWithContentDescription("Lock Screen").performClick()
        assertFalse(exists("Pause"))
        compose.onNodeWithText("Hold or double-tap to unlock").assertExists()
        // A tap of the locked screen neither shows the HUD nor plays with the video.
        compose.onRoot().performTouchInput { doubleClick(centerRight) }
        assertFalse(exists("Pause"))
        assertTrue(vm.uiState.value.isLocked)
        compose.onNodeWithText("Unlock").performTouchInput { doubleClick() }
        assertTrue(exists("Pause"))
    }

    @Test
    fun pipIsArmedWhilePlayingAndRequestedFromTheHud() {
        // The host enters PiP as MainActivity does and reports the mode to the controller.
        val vm = playing {
            compose.activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            pip.setInPictureInPictureMode(true)
        }
        assertTrue(pip.isPlayerActive.value)
        assertTrue(pip.shouldAutoEnterPipOnUserLeave())
        compose.onNodeWithContentDescription("PiP").performClick()
        // In PiP only the video is shown, and the host's pause keeps it playing.
        assertFalse(exists("Pause"))
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        val before = position(vm)
        rig.until({ position(vm) }) { it > before + 1_000 }
        assertTrue(vm.uiState.value.isPlaying)
    }

    @Test
    fun backgroundAudioKeepsPlayingThroughTheMediaSessionService() {
        val vm = playing()
        // The service as the system starts it: Hilt's entry point injects the graph's bridge, the screen's; its
        // binder is what the system hands to a bind.
        val service = Robolectric.buildService(SeemaMediaPlaybackService::class.java)
        service.create()
        val component = ComponentName(rig.context, SeemaMediaPlaybackService::class.java)
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        compose.onNodeWithContentDescription("Background Audio: OFF").performClick()
        assertTrue(vm.uiState.value.isBackgroundAudioEnabled)

        // The system's media controls connect to the service and drive the screen's player.
        val future = MediaController.Builder(rig.context, SessionToken(rig.context, component)).buildAsync()
        val controls = rig.until({ future }) { it.isDone }.get()
        assertTrue(controls.isPlaying)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val before = position(vm)
        rig.until({ position(vm) }) { it > before + 1_000 }
        controls.pause()
        rig.until({ vm.exoPlayer.value!!.isPlaying }) { !it }
        controls.release()
    }

    @Test
    fun theHostPausesTheVideoOutsidePipAndLeavingTheScreenPutsTheWindowBack() {
        val activity = compose.activity
        val vm = playing()
        val window = activity.window
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Locked, leaving the app enters no PiP, so the host's pause pauses the video.
        vm.setLocked(true)
        assertFalse(pip.shouldAutoEnterPipOnUserLeave())
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rig.until({ vm.uiState.value.isPlaying }) { !it }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        vm.setLocked(false)
        assertFalse(pip.shouldAutoEnterPipOnUserLeave())

        // The back button leaves the screen: the window is as it was and the session is over.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertFalse(pip.isPlayerActive.value)
        assertNull(vm.exoPlayer.value)
        assertFalse(vm.uiState.value.isSessionActive)
    }
}
