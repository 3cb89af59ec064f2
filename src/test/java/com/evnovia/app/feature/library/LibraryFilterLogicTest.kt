/*
 * Checks LibraryFilterLogic's two list filters on small hand-built lists, the saved-library filter
 * and the watch-history filter. Each test builds DTOs through the two private helpers, runs the
 * filter under several status and media choices, and compares only the resulting ids, which makes
 * the expected order part of each check.
 */
package com.evnovia.app.feature.library

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLibraryItemDto
import org.junit.Assert.assertEquals
import org.junit.Test

class LibraryFilterLogicTest {
    /**
     * The default timestamp ends in the id's last digit, so a higher digit means a newer item. For
     * example, m5 sorts ahead of t2, and t2 ahead of m1.
     */
    private fun saved(id: String, type: String, watch: String, favorite: Boolean = false, at: String = "2026-01-0${id.last()}") =
        GuestLibraryItemDto(id, type, watchType = watch, isFavorite = favorite, updatedAt = at)

    /**
     * Only the id, the type, the episode number and the timestamp vary. Every other constructor
     * argument stays fixed.
     */
    private fun played(id: String, type: String, episode: Int, at: String) =
        GuestHistoryItemDto(id, type, null, null, 1, episode, 0, 0, false, null, at)

    @Test
    fun savedItemsNeedAStatusOrAFavoriteAndMatchTheChosenFilters() {
        // m1 survives only because it is a favorite. m3's "none" status and a4's blank status have
        // no favorite to keep them, so both drop out everywhere.
        val items = listOf(
            saved("m1", "movie", " None ", favorite = true),
            saved("t2", "tv", "WATCHING"),
            saved("m3", "movie", " none "),
            saved("a4", "anime", ""),
            saved("m5", "movie", "on_hold"),
        )
        fun ids(status: LibraryStatusFilter, media: LibraryMediaFilter = LibraryMediaFilter.ALL) =
            LibraryFilterLogic.filterSavedItems(items, status, media).map { it.canonicalId }
        // Newest first; a "none" or blank status that is no favorite is not saved.
        assertEquals(listOf("m5", "t2", "m1"), ids(LibraryStatusFilter.ALL))
        assertEquals(listOf("m5", "m1"), ids(LibraryStatusFilter.ALL, LibraryMediaFilter.MOVIE))
        assertEquals(listOf("t2"), ids(LibraryStatusFilter.WATCHING))
        assertEquals(listOf("m1"), ids(LibraryStatusFilter.FAVORITES))
        // The only on-hold item, m5, is a movie, so the TV filter leaves nothing.
        assertEquals(emptyList<String>(), ids(LibraryStatusFilter.ON_HOLD, LibraryMediaFilter.TV))
        // The history status never selects saved items.
        assertEquals(emptyList<String>(), ids(LibraryStatusFilter.HISTORY))
        // A blank snapshot falls back to the id.
        assertEquals("m3", LibraryFilterLogic.toDisplayCard(items[2].copy(titleSnapshot = " ")).displayTitleEn)
    }

    @Test
    fun historyKeepsTheNewestEntryOfEachTitleOfTheChosenType() {
        // t1 appears twice. Its episode-2 entry is the newer one and must be the one kept.
        val history = listOf(
            played("t1", "tv", 1, "2026-01-01T10:00:00Z"),
            played("t1", "tv", 2, "2026-01-03T10:00:00Z"),
            played("m2", "movie", 0, "2026-01-02T10:00:00Z"),
        )
        val all = LibraryFilterLogic.filterWatchHistory(history, LibraryMediaFilter.ALL)
        // t1 comes before m2 because its kept entry is newer than m2's.
        assertEquals(listOf("t1" to 2, "m2" to 0), all.map { it.canonicalId to it.episodeNumber })
        assertEquals(listOf("m2"), LibraryFilterLogic.filterWatchHistory(history, LibraryMediaFilter.MOVIE).map { it.canonicalId })
        assertEquals(emptyList<GuestHistoryItemDto>(), LibraryFilterLogic.filterWatchHistory(history, LibraryMediaFilter.ANIME))
    }
}
