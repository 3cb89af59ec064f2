/*
 * Turns probed in-stream video tracks and alternate provider links into a quality list that starts
 * with AUTO, followed by fixed heights from highest to lowest. Track sizes and link quality tiers
 * are mapped onto one shared height scale. A track and a link of the same height therefore merge
 * into one option, and the in-stream track wins. An option is marked selected by an explicit
 * override, or by highlighting the playing bucket when the stream offers at most one in-stream
 * bucket.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import java.util.Locale

/** Maps probed video tracks and working links into user-facing quality options. */
object PlayerQualityMerger {

    /**
     * Either dimension can lift a track into a bucket, so wide video still lands correctly:
     * 1920x800 reaches 1080 by width, though its height alone gives 480. Below both lowest
     * thresholds the raw height passes through, and negative sizes become 0.
     */
    fun normalizeResolutionBucket(widthPx: Int, heightPx: Int): Int {
        val h = heightPx.coerceAtLeast(0)
        val w = widthPx.coerceAtLeast(0)
        return when {
            h >= 1800 || w >= 3200 -> 2160
            h >= 1250 || w >= 2300 -> 1440
            h >= 900 || w >= 1700 -> 1080
            h >= 600 || w >= 1150 -> 720
            h >= 420 || w >= 760 -> 480
            h >= 300 || w >= 560 -> 360
            else -> h
        }
    }

    /**
     * Non-positive buckets, such as those from AUTO or UNKNOWN, read as AUTO. Locale.US keeps the
     * digits ASCII.
     */
    fun formatQualityLabel(heightBucket: Int): String =
        when {
            heightBucket >= 2160 -> "4K (2160p)"
            heightBucket > 0 -> String.format(Locale.US, "%dp", heightBucket)
            else -> "AUTO"
        }

    /**
     * Zero means no fixed height, and callers treat it as having no bucket.
     */
    fun qualityToHeightBucket(quality: ProviderStreamQuality): Int =
        when (quality) {
            ProviderStreamQuality.UHD_4K -> 2160
            ProviderStreamQuality.FHD_1080P -> 1080
            ProviderStreamQuality.HD_720P -> 720
            ProviderStreamQuality.SD_480P -> 480
            ProviderStreamQuality.AUTO,
            ProviderStreamQuality.UNKNOWN -> 0
        }

    fun buildVideoQualityOptions(
        discoveredTracks: List<DiscoveredVideoTrack>,
        hasExplicitVideoOverride: Boolean,
        visibleWorkingLinks: List<ProviderStreamLink>,
        currentLink: ProviderStreamLink?,
    ): List<VideoQualityTrackOption> {
        // Insertion order is kept, but the final list is re-sorted by height.
        val byBucket = linkedMapOf<Int, VideoQualityTrackOption>()
        discoveredTracks.forEach { track ->
            val bucket = normalizeResolutionBucket(track.widthPx, track.heightPx)
            if (bucket <= 0) return@forEach
            val existing = byBucket[bucket]
            // The first track seen for a bucket stays, unless a later selected track replaces an
            // unselected one.
            val preferThis = existing == null || (track.isSelected && !existing.isSelected)
            if (preferThis) {
                byBucket[bucket] = VideoQualityTrackOption(
                    id = "video_${track.groupIndex}_${track.trackIndex}",
                    label = formatQualityLabel(bucket),
                    heightPx = bucket,
                    groupIndex = track.groupIndex,
                    trackIndex = track.trackIndex,
                    targetLink = null,
                    isAuto = false,
                    isSelected = hasExplicitVideoOverride && track.isSelected,
                )
            }
        }
        // This is counted before link options are added, so it reflects only in-stream variety.
        val inStreamBucketsCount = byBucket.size

        // Selected in-stream track first, then the only in-stream bucket, then the current link's quality.
        val currentBucket =
            (discoveredTracks.firstOrNull { it.isSelected }?.let { t ->
                normalizeResolutionBucket(t.widthPx, t.heightPx).takeIf { it > 0 }
            } ?: byBucket.keys.singleOrNull())
                ?: currentLink?.let { qualityToHeightBucket(it.quality).takeIf { b -> b > 0 } }
        // Normalized keys let the playing stream be recognised even when its URL differs slightly.
        val currentKey = currentLink?.url?.let { UnifiedCatalogClient.normalizeStreamUrlKey(it) }
        val bucketLinks =
            visibleWorkingLinks.groupBy { link ->
                qualityToHeightBucket(link.quality).takeIf { it > 0 } ?: Int.MIN_VALUE
            }
        // Links only fill buckets that no in-stream track already covers.
        bucketLinks.forEach { (bucket, links) ->
            if (bucket <= 0 || byBucket.containsKey(bucket)) return@forEach
            // Prefer another stream of the same source over the one already playing.
            val preferred =
                links.firstOrNull { link ->
                    currentLink != null &&
                        link.sourceKey.isNotBlank() &&
                        link.sourceKey == currentLink.sourceKey &&
                        UnifiedCatalogClient.normalizeStreamUrlKey(link.url) != currentKey
                } ?: links.first()
            byBucket[bucket] = VideoQualityTrackOption(
                id = "link_q_$bucket",
                label = formatQualityLabel(bucket),
                heightPx = bucket,
                groupIndex = -1,
                trackIndex = -1,
                targetLink = preferred,
                isAuto = false,
                isSelected = false,
            )
        }

        // Example: a single-bitrate 720 stream with links at 1080 and 480 gives three buckets, one
        // of them in-stream, and currentBucket is 720. That 720 option is highlighted and AUTO is
        // left unselected.
        val highlightSingleBitrateActive =
            !hasExplicitVideoOverride &&
                inStreamBucketsCount <= 1 &&
                byBucket.size > 1 &&
                currentBucket != null &&
                byBucket.containsKey(currentBucket)

        val sorted =
            byBucket.values
                .sortedByDescending { it.heightPx }
                .map { option ->
                    when {
                        highlightSingleBitrateActive && currentBucket != null &&
                            option.heightPx == currentBucket ->
                            option.copy(isSelected = true)
                        else -> option
                    }
                }
        // AUTO is selected only when neither an override nor the highlight claims the selection.
        return buildList {
            val autoSelected = !hasExplicitVideoOverride && !highlightSingleBitrateActive
            add(
                VideoQualityTrackOption(
                    id = "video_auto",
                    label = "AUTO",
                    heightPx = 0,
                    isAuto = true,
                    isSelected = autoSelected,
                ),
            )
            addAll(sorted)
        }
    }
}
