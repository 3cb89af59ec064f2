/*
 * Drives the library tab under Robolectric against a real GuestStateStore. Each test clears the
 * store, composes LibraryScreen over the store's state flow, then writes favorites, statuses and
 * watch progress through UserLibraryRepository and checks what the screen lists. Repository writes
 * reach the screen only after the flow emits and the composition catches up, so the test waits for
 * text before it asserts. The screen's callbacks only record into the test's lists and counter, so
 * assertions read opened ids, previewed pairs and sign-in taps.
 */
package com.evnovia.app.feature.tabs

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestStateStore
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.provider.model.SeemaMediaType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** the library tab over the guest store that the app's library repository writes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class LibraryScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Built on the application context, so every test in the process shares this store's data;
     * show clears it before composing.
     */
    private val store = GuestStateStore(ApplicationProvider.getApplicationContext<Context>())
    /**
     * Writes into the same store the screen reads, so changes made here show up on screen.
     */
    private val library = UserLibraryRepository(store)
    /**
     * Canonical ids handed to onOpenDetails, in click order.
     */
    private val opened = mutableListOf<String>()
    /**
     * Each quick preview as the card's canonical id paired with the history item passed with it,
     * or null when none was passed.
     */
    private val previewed = mutableListOf<Pair<String, GuestHistoryItemDto?>>()
    /**
     * Counts onOpenAuth calls.
     */
    private var signIns = 0

    /**
     * The same title fills the English title and both display titles, so the English screen shows
     * it whichever field it reads.
     */
    private fun card(id: String, title: String, type: SeemaMediaType) =
        UnifiedMediaCard(id, type, titleEn = title, displayTitleAr = title, displayTitleEn = title)

    /**
     * Always runs before any writes, so each test starts from an empty library.
     */
    private fun show() {
        // The store is one per process, as on a device; each test starts it empty.
        runBlocking { store.clearAllPending() }
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN) {
                // The first frame uses the empty GuestLocalState given here, until the store emits
                // its state.
                val state = store.stateFlow.collectAsState(GuestLocalState())
                LibraryScreen(
                    SeemaAuthState.Guest("guest-1"), state.value, GuestSyncState.Idle, LazyListState(), FocusRequester(),
                    onReturnToRail = {}, onOpenAuth = { signIns++ }, onRetrySync = {},
                    onOpenDetails = { target: DetailsLaunchTarget -> opened += target.canonicalId },
                    onOpenQuickPreview = { c, h -> previewed += c.canonicalId to h },
                )
            }
        }
    }

    /**
     * Substring matching lets a badge or a longer line that contains the text count.
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun anEmptyLibraryOffersSignIn() {
        show()
        compose.onNodeWithText("Your library is empty").assertExists()
        // More than one "Sign In" node is on screen; the test taps the second and expects exactly
        // one onOpenAuth call.
        compose.onAllNodesWithText("Sign In")[1].performClick()
        assertEquals(1, signIns)
    }

    @Test
    fun savedTitlesAndWatchHistoryAreListedUnderTheStatusAndMediaFilters() {
        show()
        val road = card("tmdb:movie:1", "Desert Road", SeemaMediaType.MOVIE)
        val shift = card("tmdb:tv:2", "Night Shift", SeemaMediaType.TV)
        runBlocking {
            library.toggleFavorite(road)
            library.setLibraryStatus(shift, "watching")
            library.setLibraryStatus(card("tmdb:movie:3", "Paper Moon", SeemaMediaType.MOVIE), "on_hold")
            // Season 1, episode 2, with 600,000 of 2,400,000 ms played. That leaves 1,800,000 ms,
            // or 30 minutes, which the last assertion reads together with S01E02.
            library.recordWatchProgress(shift, 1, 2, positionMs = 600_000, durationMs = 2_400_000)
        }
        // Waits up to 10 s until the last saved title has reached the composition.
        compose.waitUntil(10_000) { shown("Paper Moon") }
        // Under All each card carries its status; On Hold is offered since an item is on hold.
        listOf("Desert Road", "Night Shift", "Favorites", "Watching", "On Hold").forEach { assertEquals(it, true, shown(it)) }
        // The chips come before the cards that carry the same names as badges.
        compose.onAllNodesWithText("Watching")[0].performClick()
        // Under Watching, the favorite and the on-hold movie drop out and only Night Shift is
        // left.
        assertFalse(shown("Desert Road") || shown("Paper Moon"))
        // A long press opens the quick preview, not details; the test expects a null history item
        // here.
        compose.onNodeWithText("Night Shift").performTouchInput { longClick() }
        assertEquals(listOf("tmdb:tv:2" to null), previewed)
        // Movies combined with Watching matches nothing, since the only watching title is a TV
        // show.
        compose.onNodeWithText("Movies").performClick()
        compose.onNodeWithText("No titles in this filter").assertExists()

        // History lists what was played, with its episode and the minutes left.
        compose.onNodeWithText("History").performClick()
        // The Movies filter still applies on the History tab, so the history is empty again: the
        // only played title is TV.
        compose.onNodeWithText("No titles in this filter").assertExists()
        // The second node with the text "All" is taken.
        compose.onAllNodesWithText("All")[1].performClick()
        // Desert Road was only made a favorite and never played, so it has no history entry.
        assertFalse(shown("Desert Road"))
        compose.onNodeWithText("Night Shift", substring = true).performClick()
        // A plain tap opens details with the card's canonical id.
        assertEquals(listOf("tmdb:tv:2"), opened)
        // 30 is the number of minutes left from the progress recorded above.
        assertEquals(true, shown("S01E02") && shown("30"))
    }
}
