package com.evnovia.app.core.auth

import com.evnovia.app.core.bootstrap.seemaJson
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GuestSyncWireTest {

    @Test
    fun accountSnapshotDecodesAndHistoryEncodesEveryProgressField() {
        val wire = """
            {"profile":{"id":"p1","name":"Main","created_at":"x"},
             "watch_history":[{"canonical_id":"c1","media_type":"tv","season_number":1,"episode_number":2,
               "position_ms":5000,"duration_ms":60000,"is_watched":true,"last_source_id":"s1",
               "updated_at":"2025-01-01T00:00:00.000Z","row_id":9}],
             "library_items":[{"canonical_id":"c2","media_type":"movie","updated_at":"u","is_favorite":true}],
             "search_history":["dune"]}
        """.trimIndent()
        val snapshot = seemaJson.decodeFromString(CloudAccountSnapshotDto.serializer(), wire)
        assertEquals(UserProfileDto("p1", "Main"), snapshot.profile)
        val item = snapshot.watchHistory.single()
        assertTrue(item.isWatched)
        assertEquals(listOf(1, 2), listOf(item.seasonNumber, item.episodeNumber))
        assertEquals(5000L to 60000L, item.positionMs to item.durationMs)
        assertEquals("c1::1::2", item.uniqueKey())
        assertTrue(snapshot.libraryItems.single().isFavorite)

        // A fresh movie entry (all zero, not watched) still sends every progress key.
        val fresh = item.copy(seasonNumber = 0, episodeNumber = 0, positionMs = 0, durationMs = 0, isWatched = false)
        val keys = seemaJson.encodeToJsonElement(GuestHistoryItemDto.serializer(), fresh).jsonObject.keys
        assertTrue(keys.containsAll(listOf("season_number", "episode_number", "position_ms", "duration_ms", "is_watched", "updated_at")))
    }
}
