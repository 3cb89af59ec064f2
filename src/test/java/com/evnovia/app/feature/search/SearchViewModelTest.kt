package com.evnovia.app.feature.search

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.feature.search.SearchStandIns.Companion.await
import com.evnovia.app.feature.search.SearchStandIns.Companion.idleFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    @get:Rule
    val compose = createComposeRule()

    private val standIns = SearchStandIns()
    private val vm = standIns.viewModel()

    @After
    fun close() = standIns.close()

    private fun history() = runBlocking { standIns.history.snapshot() }

    /**
     * The safe cast yields null for any other state, so await keeps polling until the state has
     * type T; for example, settled<Results>() waits past Searching.
     */
    private inline fun <reified T : SearchResultsState> settled(): T = await { vm.resultsState.value as? T }

    @Test
    fun quickSearchHandsTheChosenCardBack() {
        var chosen: UnifiedMediaCard? = null
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN) {
                // The request carries a query and an alternative one; the last callback receives
                // the card that is picked.
                QuickSearchScreen(QuickSearchRequest("harbor", altQuery = "night"), vm, {}, { chosen = it })
            }
        }
        // The first variant is searched on opening; each card names its sources.
        await { compose.onAllNodesWithText("Stand-in Stremio", substring = true).fetchSemanticsNodes().takeIf { it.isNotEmpty() } }
        // Tapping the alternative query searches it in place of the first.
        compose.onNodeWithText("night").performClick()
        await { compose.onAllNodesWithText("Night Shift").fetchSemanticsNodes().takeIf { it.isNotEmpty() } }
        compose.onNodeWithText("Night Shift").performClick()
        assertEquals("Night Shift", chosen!!.displayTitleEn)
        // Picking a card in quick search leaves the history empty.
        assertEquals(emptyList<String>(), history())
    }

    @Test
    fun typingSearchesOnceTheDebounceEndsAndOnlyASubmitIsSaved() {
        vm.onQueryChanged("ni")
        idleFor(100)
        vm.onQueryChanged("nig")
        idleFor(100)
        // Debounce trace: this change comes at 200 ms, the state is still Idle at 549 ms, and at
        // 550 ms Searching starts with the trailing space trimmed to "night".
        vm.onQueryChanged("night ")
        // Each keystroke starts the 350 ms wait again.
        idleFor(349)
        assertEquals(SearchResultsState.Idle, vm.resultsState.value)
        idleFor(1)
        assertEquals(SearchResultsState.Searching("night"), vm.resultsState.value)
        // A typed search settles into Results but, as the next assert shows, is not saved.
        val typed = settled<SearchResultsState.Results>()
        assertEquals("night", typed.query)
        assertEquals(emptyList<String>(), history())
        vm.submitSearch()
        // Waits by identity: a new Results object, even one with equal contents, marks the answer
        // to the submitted search.
        await { (vm.resultsState.value as? SearchResultsState.Results)?.takeIf { it !== typed } }
        assertEquals(listOf("night"), history())
    }

    @Test
    fun aQueryNoSourceKnowsIsEmptyAndSourcesThatAllFailAreAnError() {
        // Only the IPTV list carries live channels, so it alone is asked.
        vm.setMediaTypeFilter(SeemaMediaType.LIVE)
        vm.submitSearch("zzzz")
        assertEquals("zzzz", settled<SearchResultsState.Empty>().query)
        // With the sources server closed, the next search gets only failures.
        standIns.sources.close()
        vm.submitSearch("news")
        val error = settled<SearchResultsState.Error>()
        assertEquals("news", error.query)
        // Diagnostics hold one entry per source asked: src-m3u, marked as failed.
        assertEquals(listOf("src-m3u" to false), error.diagnostics.map { it.sourceId to it.succeeded })
    }
}
