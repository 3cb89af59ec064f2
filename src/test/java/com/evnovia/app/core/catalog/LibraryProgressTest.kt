/*
 * Covers UserLibraryRepository's watch-progress rules over an in-memory GuestStateStorage, and the
 * parsing, progress and formatting helpers in SeemaDateUtils. The repository persists history
 * through the storage, so assertions on storage.stateFlow show what it wrote. Its clock is the
 * lambda given to the constructor, which makes updatedAt predictable.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestStateStorage
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryProgressTest {

    /**
     * Holds GuestLocalState in a MutableStateFlow and replaces it wholesale on each write. Upserts
     * put the new item first and drop any older one with the same key: history by uniqueKey,
     * library by canonicalId. The sync-clearing calls do nothing.
     */
    private class MemoryStorage : GuestStateStorage {
        override val stateFlow = MutableStateFlow(GuestLocalState())
        override suspend fun getOrCreateGuestDeviceId() = "device"
        override suspend fun upsertHistory(item: GuestHistoryItemDto) = stateFlow.update {
            it.copy(watchHistory = listOf(item) + it.watchHistory.filterNot { old -> old.uniqueKey() == item.uniqueKey() })
        }
        override suspend fun removeHistoryItem(uniqueKey: String) = stateFlow.update {
            it.copy(watchHistory = it.watchHistory.filterNot { old -> old.uniqueKey() == uniqueKey })
        }
        override suspend fun upsertLibrary(item: GuestLibraryItemDto) = stateFlow.update {
            it.copy(libraryItems = listOf(item) + it.libraryItems.filterNot { old -> old.canonicalId == item.canonicalId })
        }
        override suspend fun snapshot() = stateFlow.value
        override suspend fun clearSyncedItems(syncedHistoryVersions: Map<String, String?>, syncedLibraryVersions: Map<String, String?>) = Unit
        override suspend fun clearAllPending() = Unit
        /**
         * A plain read-then-assign shared by the overrides above.
         */
        private fun MutableStateFlow<GuestLocalState>.update(f: (GuestLocalState) -> GuestLocalState) { value = f(value) }
    }

    private val card = UnifiedMediaCard(
        canonicalId = "c1", mediaType = SeemaMediaType.TV, displayTitleAr = "مسلسل", displayTitleEn = "Show",
    )

    @Test
    fun progressIsWatchedAt92PercentAndEntriesAreKeyedByEpisode() = runBlocking {
        val storage = MemoryStorage()
        // The clock returns 86_400_000 + 1_500 ms, one day and 1.5 s past the epoch, which formats
        // as the updatedAt asserted below.
        val repo = UserLibraryRepository(storage) { 86_400_000L + 1_500L }

        // 91_999 of 100_000 is 91.999%, just under the mark, so the episode is not watched; 92_000
        // is exactly 92% and counts as watched.
        val almost = repo.recordWatchProgress(card, 1, 2, positionMs = 91_999L, durationMs = 100_000L)
        assertFalse(almost.isWatched)
        assertEquals("1970-01-02T00:00:01.500Z", almost.updatedAt)
        val done = repo.recordWatchProgress(card, 1, 2, positionMs = 92_000L, durationMs = 100_000L, lastSourceId = "s1")
        assertTrue(done.isWatched)
        // Both calls are for season 1 episode 2, so the second replaces the first and history
        // holds one entry.
        assertEquals(1, storage.stateFlow.value.watchHistory.size)
        // Over-long positions are capped at the duration; an unknown duration never completes.
        assertEquals(100_000L, repo.recordWatchProgress(card, 1, 2, 150_000L, 100_000L).positionMs)
        assertFalse(repo.recordWatchProgress(card, 1, 3, 10_000L, 0L).isWatched)

        // Unwatching resets the position and keeps the last source.
        val unwatched = repo.markEpisodeWatched(card, 1, 2, watched = false)
        assertEquals(0L to "s1", unwatched.positionMs to unwatched.lastSourceId)
        assertFalse(unwatched.isWatched)

        // Removing c1::1::2 leaves only the episode-3 entry written earlier with a zero duration;
        // the key joins canonicalId, season and episode with ::.
        repo.removeFromContinueWatching("c1", 1, 2)
        assertEquals(listOf("c1::1::3"), storage.stateFlow.value.watchHistory.map { it.uniqueKey() })
    }

    @Test
    fun dateRulesForBannersAndProgress() {
        val jan1 = 1_735_689_600_000L // 2025-01-01T00:00:00Z
        // Surrounding spaces are trimmed; an impossible day such as the thirtieth of February and
        // non-date text both give null rather than a rolled-over date.
        assertEquals(jan1, SeemaDateUtils.parseDateOnlyUtcEpochMs(" 2025-01-01 "))
        assertNull(SeemaDateUtils.parseDateOnlyUtcEpochMs("2025-02-30"))
        assertNull(SeemaDateUtils.parseDateOnlyUtcEpochMs("soon"))

        // Offsets, fractions and open or unreadable bounds.
        assertTrue(SeemaDateUtils.isBannerActive("2025-01-01T03:00:00+03:00", "2025-01-02", jan1))
        // A start one millisecond after now is not yet active, and the next line shows that an end
        // equal to now is already over.
        assertFalse(SeemaDateUtils.isBannerActive("2025-01-01T00:00:00.001Z", null, jan1))
        assertFalse(SeemaDateUtils.isBannerActive(null, "2025-01-01T00:00:00Z", jan1))
        // A space separator, microseconds and a bare +00 offset still parse; the end falls about
        // 123 ms after now, so the banner is active.
        assertTrue(SeemaDateUtils.isBannerActive(null, "2025-01-01 00:00:00.123456+00", jan1))
        // An empty start and an unreadable end are both treated as open bounds, so the banner
        // shows.
        assertTrue(SeemaDateUtils.isBannerActive("", "not a date", jan1))

        // 30 of 60 s gives 0.5; a zero duration gives 0 instead of dividing by zero.
        assertEquals(0.5f, SeemaDateUtils.computeProgressFraction(30_000L, 60_000L))
        assertEquals(0f, SeemaDateUtils.computeProgressFraction(30_000L, 0L))
        // 90 s left is 1.5 minutes and comes out as 2; with no duration there is no remaining
        // time, so null.
        assertEquals(2, SeemaDateUtils.computeRemainingMinutes(0L, 90_000L))
        assertNull(SeemaDateUtils.computeRemainingMinutes(0L, 0L))
        // 3_725_000 ms is 1 h 2 min 5 s, shown with unpadded hours and two-digit minutes and
        // seconds.
        assertEquals("1:02:05", SeemaDateUtils.formatWatchPosition(3_725_000L))
        assertEquals("Wednesday 1 January 2025", SeemaDateUtils.formatAirDateFriendly("2025-01-01", isArabic = false))
    }
}
