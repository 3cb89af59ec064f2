/*
 * Tests PlaybackQualityPreferences as a PlaybackQualityStorage, plus the pure rules of
 * PreferredPlaybackQuality: parsing wire keys, mapping height buckets, and scoring stream
 * qualities against a preferred one, where lower is better.
 */
package com.evnovia.app.core.preferences

import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackQualityPreferencesTest {

    @Test
    fun chosenQualityIsPersistedAndReadBack() = runBlocking {
        val storage: PlaybackQualityStorage = PlaybackQualityPreferences(ApplicationProvider.getApplicationContext())
        // Before any write the stored preference reads as AUTO.
        assertEquals(PreferredPlaybackQuality.AUTO, storage.preferredQualityFlow.first())
        PreferredPlaybackQuality.entries.reversed().forEach { quality ->
            storage.setPreferredQuality(quality)
            assertEquals(quality, storage.preferredQualityFlow.first())
        }
    }

    @Test
    fun wireKeysAndStreamPenaltiesFollowTheirRules() {
        // Keys are trimmed and matched without regard to case; an unknown key such as 4k, or null,
        // falls back to AUTO.
        assertEquals(PreferredPlaybackQuality.UHD_4K, PreferredPlaybackQuality.fromWireKey(" 2160P "))
        assertEquals(PreferredPlaybackQuality.AUTO, PreferredPlaybackQuality.fromWireKey("4k"))
        assertEquals(PreferredPlaybackQuality.AUTO, PreferredPlaybackQuality.fromWireKey(null))
        // 1440 maps down to FHD_1080P, 360 up to SD_480P, and 0 gives AUTO.
        assertEquals(
            listOf(PreferredPlaybackQuality.FHD_1080P, PreferredPlaybackQuality.SD_480P, PreferredPlaybackQuality.AUTO),
            listOf(1440, 360, 0).map { PreferredPlaybackQuality.fromHeightBucket(it) },
        )

        // Distance from the 1080p target, overshoot +15; an adaptive stream beats a fixed 720p one.
        val q = ProviderStreamQuality.entries
        // The penalty is the line distance from 1080: 4K costs 2160 − 1080 = 1080 plus 15 for
        // overshooting, 720p costs 360 and 480p 600, while AUTO costs 120 and UNKNOWN 900.
        assertEquals(
            mapOf("UHD_4K" to 1095, "FHD_1080P" to 0, "HD_720P" to 360, "SD_480P" to 600, "AUTO" to 120, "UNKNOWN" to 900),
            q.associate { it.name to PreferredPlaybackQuality.FHD_1080P.streamQualityPenalty(it) },
        )
        // AUTO prefers the highest-ranked stream.
        assertTrue(PreferredPlaybackQuality.AUTO.streamQualityPenalty(ProviderStreamQuality.UHD_4K) < PreferredPlaybackQuality.AUTO.streamQualityPenalty(ProviderStreamQuality.AUTO))
    }
}
