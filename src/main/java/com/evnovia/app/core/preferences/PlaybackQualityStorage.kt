/*
 * Abstracts observing and updating the preferred playback quality so callers need not depend on
 * DataStore.
 */
package com.evnovia.app.core.preferences

import kotlinx.coroutines.flow.Flow

interface PlaybackQualityStorage {
    val preferredQualityFlow: Flow<PreferredPlaybackQuality>

    suspend fun setPreferredQuality(quality: PreferredPlaybackQuality)
}
