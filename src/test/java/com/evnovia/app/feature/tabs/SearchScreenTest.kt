/*
 * Tests SearchScreen on a SearchViewModel built by SearchStandIns, and reads that object's history
 * store to check which queries were saved. The open-details callback records launch targets. Every
 * wait goes through SearchStandIns.await, with a condition that returns null until it holds. The
 * three tests cover typing and submitting with the media, layout and source filters, the
 * recent-search chips with blank and unmatched queries, and voice search through a recognizer
 * registered in Robolectric's package manager.
 */
package com.evnovia.app.feature.tabs

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.feature.search.SearchResultsState
import com.evnovia.app.feature.search.SearchStandIns
import com.evnovia.app.feature.search.SearchViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** the search tab on the stand-ins' five sources and Supabase's canonical_media. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    /**
     * An activity-backed rule, which gives the voice test the activity's package manager and
     * activity results.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val standIns = SearchStandIns()
    /**
     * One view model per test instance, so each test starts from it fresh.
     */
    private val vm = standIns.viewModel()
    private val opened = mutableListOf<DetailsLaunchTarget>()

    @After
    fun close() = standIns.close()

    private fun show() = compose.setContent {
        SeemaTheme(language = SeemaLanguage.EN) {
            SearchScreen(vm, FocusRequester(), FocusMemoryRegistry(), {}, { opened += it }, {})
        }
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun shown(text: String) = shown(hasText(text))

    /**
     * takeIf turns a met condition into true and an unmet one into null, which await treats as not
     * yet. With shownOrGone false, it waits for the node to disappear.
     */
    private fun awaitShown(matcher: SemanticsMatcher, shownOrGone: Boolean = true) =
        SearchStandIns.await { (shown(matcher) == shownOrGone).takeIf { it } }

    private fun awaitShown(text: String, shownOrGone: Boolean = true) = awaitShown(hasText(text), shownOrGone)

    /**
     * The three results of the "Harbor" search, in the order the filters are checked against.
     */
    private val harbor = listOf("Harbor Lights", "Harbor Nights", "The Quiet Harbor")

    /**
     * Keeps the visible harbor titles in list order and matches only when they equal the given
     * titles exactly. Under Series, for example, only "Harbor Nights" must remain.
     */
    private fun awaitTitles(vararg titles: String) = SearchStandIns.await { harbor.filter(::shown).takeIf { it == titles.toList() } }

    private fun history() = runBlocking { standIns.history.snapshot() }

    /**
     * onNode needs exactly one node with a set-text action, here the search field.
     */
    private fun field() = compose.onNode(hasSetTextAction())

    @Test
    @Config(qualifiers = "w1024dp-h1400dp")
    fun typingSuggestsSubmittingSearchesEverySourceAndTheFiltersNarrowTheResults() {
        show()
        field().performTextInput("Harbor")
        // canonical_media suggests its title while the typed query waits for its debounce.
        awaitShown("Instant Suggestions")
        assertTrue(shown("Harbor Lights"))
        // Submits the typed query.
        field().performImeAction()
        // The add-on and the plugin answer; the submitted query is saved.
        awaitTitles(*harbor.toTypedArray())
        // Only the submitted query is saved, and only once.
        assertEquals(listOf("Harbor"), history())
        compose.onNodeWithText("The Quiet Harbor").performClick()
        // Opening a result passes its canonical id on to details.
        assertEquals("local:movie:the_quiet_harbor_2021", opened.single().canonicalId)

        // The Series filter leaves only the series.
        compose.onNodeWithText("Series").performClick()
        awaitTitles("Harbor Nights")
        // The first "All" resets the media filter.
        compose.onAllNodesWithText("All")[0].performClick()
        awaitTitles(*harbor.toTypedArray())
        // By source, each source's name heads its row.
        compose.onNodeWithText("By Source").performClick()
        // Only a row header is matched: its text is not clickable, unlike the source pill with the
        // same name.
        awaitShown(hasText("Stand-in Stremio") and !hasClickAction())
        compose.onNodeWithText("Unified Grid").performClick()
        // The source pill comes before the cards that carry the same name as their badge.
        compose.onAllNodesWithText("Stand-in Plugin")[0].performClick()
        awaitTitles("Harbor Lights", "The Quiet Harbor")
    }

    @Test
    fun historyChipsSearchAgainAndAreRemovedOneByOneOrAllAndEmptyQueriesAndMissesShowTheirState() {
        runBlocking {
            // Saved as "night" and then "road"; the history lists them in that order.
            standIns.history.addQuery("night")
            standIns.history.addQuery("road")
        }
        show()
        // Tapping a chip runs that query again and leaves the history's order unchanged.
        compose.onNodeWithText("night").performClick()
        awaitShown("Night Shift")
        assertEquals(listOf("night", "road"), history())
        // Clearing the field brings back the recent-search chips.
        compose.onNodeWithContentDescription("Clear search").performClick()
        awaitShown("Recent Searches")
        // Each chip has its own remove button, in the order of the chips.
        compose.onAllNodesWithContentDescription("Close")[1].performClick()
        awaitShown("road", shownOrGone = false)
        assertEquals(listOf("night"), history())
        compose.onNodeWithText("Clear All").performClick()
        awaitShown("Recent Searches", shownOrGone = false)
        assertEquals(emptyList<String>(), history())

        // A blank query searches nothing and keeps the idle prompt; a query no source knows says so.
        field().performTextInput("  ")
        field().performImeAction()
        awaitShown("Search movies, series, and anime on Seema.")
        // Replacing the text drops the spaces, so the query is exactly "zzzz".
        field().performTextReplacement("zzzz")
        field().performImeAction()
        awaitShown("No matching results")
        // The blank query was not saved; the query with no results was.
        assertEquals(listOf("zzzz"), history())
    }

    @Test
    fun theVoiceButtonAsksTheRecognizerAndSearchesWhatItHeard() {
        // A resolvable activity for speech recognition, so the voice button has a recognizer to
        // start.
        val recognizer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "stand.in.voice"; name = "Recognizer" } }
        shadowOf(compose.activity.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer)
        show()
        compose.onNodeWithContentDescription("Voice Search").performClick()
        // The intent the screen started for a result.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The English screen asks for en-US.
        assertEquals("en-US", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Two candidates, the first padded with spaces; the test expects the first one, trimmed,
        // to be searched.
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" road ", "rod"))
        // Delivers the recognizer's answer back as RESULT_OK.
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, heard)
        awaitShown("Desert Road")
        // Saved trimmed, and only the first candidate.
        assertEquals(listOf("road"), history())
    }
}
