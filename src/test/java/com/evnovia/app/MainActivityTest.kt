/*
 * Drives the whole app under Robolectric, one launch per test. Each test builds MainActivity from
 * an intent through launch, then waits for semantics text with waitFor, clicks bottom tabs, and
 * presses back through the activity's OnBackPressedDispatcher. AppProcess.start runs before every
 * launch, and close tears the activity down, closes SourcesStandIn and SupabaseStandIn and empties
 * APIHolder.allProviders. The tests expect the interface in Arabic, so every label is read from
 * the Arabic SeemaStrings.
 */
package com.evnovia.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.feature.player.PlayerViewModel
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.StandInCodecs
import com.evnovia.app.stubs.SupabaseStandIn
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app as Android starts it: SeemaApplication and MainActivity from an intent, Hilt's graph, the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class MainActivityTest {
    /**
     * An empty compose rule sets no content of its own; its finders and waitUntil attach to the
     * hierarchy of whatever activity launch builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val sources = SourcesStandIn.start()
    private val supabase = SupabaseStandIn()
    private val ar = SeemaStrings.forLanguage(SeemaLanguage.AR)
    /**
     * Assigned only by launch, and close reads it, so every test must call launch or close throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: ActivityController<MainActivity>

    @Before
    fun start() = AppProcess.start()

    @After
    fun close() {
        // Steps the activity down through pause, stop and destroy, in lifecycle order, before the
        // servers it talked to are closed.
        app.pause().stop().destroy()
        listOf(sources, supabase).forEach { it.close() }
        // The list is synchronized on itself, so it is cleared under its own lock.
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        // setPackage keeps the intent inside the app, and setup drives the activity through
        // create, start and resume before the test continues.
        app = Robolectric.buildActivity(MainActivity::class.java, intent.setPackage("com.evnovia.app")).setup()
    }

    /**
     * Polls for up to 60 seconds. With substring true, a node matches when its text only contains
     * the given string.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The player's work runs on the main looper's clock: it moves on while waiting. */
    private fun playerUntil(done: () -> Boolean) = compose.waitUntil(60_000) {
        // Under Robolectric's paused looper the main clock moves only when advanced, so each poll
        // moves it 50 ms and lets the player's delayed tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    /**
     * Matching both text and content description picks the tab itself rather than other text that
     * uses the same word.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasContentDescription(label)).performClick()

    private fun back() {
        app.get().onBackPressedDispatcher.onBackPressed()
        // Lets the recomposition after back settle before the next assertion runs.
        compose.waitForIdle()
    }

    @Test
    fun opensOnHomeWithTheStandInsSectionsAndSwitchesTabsPushesAndPopsDetailsAndOverlays() {
        launch()
        waitFor("مدينة الصقر")
        waitFor(ar.guestModeBadge)
        tab(ar.tabSearch)
        waitFor(ar.searchPlaceholder)
        tab(ar.tabLibrary)
        // The count line "<n> saved • <n> in history".
        waitFor(ar.librarySavedCount, substring = true)
        tab(ar.tabProfile)
        waitFor(ar.languageSectionTitle)
        // The call-to-action text can match more than one node, so the first one is clicked.
        compose.onAllNodesWithText(ar.signInOrSyncCta).onFirst().performClick()
        waitFor(ar.authTitle)
        back()
        compose.onNodeWithText(ar.authTitle).assertDoesNotExist()

        tab(ar.tabHome)
        compose.onAllNodesWithText("مدينة الصقر").onFirst().performClick()
        waitFor(ar.downloadAction)
        back()
        waitFor("مدينة الصقر")
        compose.onNodeWithText(ar.downloadAction).assertDoesNotExist()
    }

    @Test
    fun aMediaDeepLinkOpensDetailsAndTheAuthCallbackSignsIn() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("seema://media/tmdb:movie:1001")))
        waitFor(ar.downloadAction)
        waitFor("طريق الصحراء")

        // The browser follows Google's consent on the Supabase stand-in back to the app's callback.
        val consent = URL("https://localhost:54321/auth/v1/authorize?provider=google&redirect_to=seema://auth-callback")
            .openConnection() as HttpsURLConnection
        consent.instanceFollowRedirects = false
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(consent.getHeaderField("Location"))))
        back()
        tab(ar.tabProfile)
        // The profile shows the signed-in email wrapped by isolateLtr, so the wait looks for the
        // wrapped form.
        waitFor(isolateLtr("viewer.google@stand-in.test"))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-television")
    fun onTvBackFocusesTheRailThenPromptsAndTheNextBackExits() {
        // A TV declares leanback, which MainActivity reads once per instance.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        launch()
        waitFor("مدينة الصقر")
        back()
        back()
        // After two backs the exit prompt is showing but the activity is still alive. Only the
        // third back finishes it.
        compose.onNodeWithText(ar.tvBackExitPrompt).assertExists()
        assertFalse(app.get().isFinishing)
        back()
        assertTrue(app.get().isFinishing)
    }

    @Test
    fun playingThePlayerEntersPipOnLeaveAndItsRemoteActionsReachThePlayer() {
        // The device's decoders and its PiP feature (host parts).
        StandInCodecs.install()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        launch()
        waitFor("مدينة الصقر")
        compose.onAllNodesWithText("مدينة الصقر").onFirst().performClick()
        waitFor(ar.downloadAction)
        // A long press plays the first link at once.
        compose.onAllNodesWithText(ar.heroPlayAction).onFirst().performTouchInput { longClick() }
        val player = ViewModelProvider(app.get())[PlayerViewModel::class.java]
        // Waits, advancing the clock, until the long press has actually started playback.
        playerUntil { player.uiState.value.isPlaying }

        // userLeaving fires the user-leave hint, and while playing this must put the activity into
        // picture-in-picture.
        app.userLeaving()
        assertTrue(app.get().isInPictureInPictureMode)
        val playPause = Intent(MainActivity.ACTION_SEEMA_PIP_PLAY_PAUSE).setPackage("com.evnovia.app")
        // Each broadcast toggles playback once, so the two sends are checked as a pause and then a
        // resume.
        app.get().sendBroadcast(playPause)
        playerUntil { !player.uiState.value.isPlaying }
        app.get().sendBroadcast(playPause)
        playerUntil { player.uiState.value.isPlaying }
    }
}
