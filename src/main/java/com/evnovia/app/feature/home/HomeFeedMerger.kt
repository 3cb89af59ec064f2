/*
 * Builds the home screen's lists from banners, media cards, watch history and library rows, and
 * keeps no state between calls. The hero carousel takes active banners in sortOrder, fills their
 * blank fields from the featured card with the same canonical id, then tops up with ranked
 * featured cards. Section pagination keeps the loaded cards in place and folds each incoming card
 * into an exact canonical-id match or the first auto-merge match from SeemaEntityMatcher, with
 * combineCards joining the two. The continue-watching and library selectors filter rows, sort them
 * newest first and cap the count.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.bootstrap.HomeBannerDto
import com.evnovia.app.core.catalog.SeemaDateUtils
import com.evnovia.app.core.merge.MergeDecision
import com.evnovia.app.core.merge.MergeableEntityInput
import com.evnovia.app.core.merge.SeemaEntityMatcher
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding

object HomeFeedMerger {
    fun filterActiveBanners(
        banners: List<HomeBannerDto>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<HomeBannerDto> {
        // sortedBy is stable, so banners with equal sortOrder keep their input order.
        return banners
            .filter { SeemaDateUtils.isBannerActive(it.startsAt, it.endsAt, nowMs) }
            .sortedBy { it.sortOrder }
    }

    fun buildHeroCarouselItems(
        banners: List<HomeBannerDto>,
        featuredCards: List<UnifiedMediaCard>,
        maxItems: Int = 6,
        nowMs: Long = System.currentTimeMillis(),
    ): List<HeroCarouselItem> {
        val activeBanners = filterActiveBanners(banners, nowMs)
        // For duplicate canonical ids, associateBy keeps the last card.
        val cardsByCanonical = featuredCards.associateBy { it.canonicalId }
        val merged = mutableListOf<HeroCarouselItem>()
        val seenCanonicalIds = mutableSetOf<String>()
        val seenIds = mutableSetOf<String>()

        for (banner in activeBanners) {
            // The cap is checked before each add, so a maxItems of zero or less yields an empty
            // list.
            if (merged.size >= maxItems) break
            // A blank canonical id counts as none, so such banners are deduplicated only by their
            // own id.
            val canonicalId = banner.canonicalId?.trim()?.ifEmpty { null }
            // A banner pointing at a canonical id already used is skipped, and so is any banner
            // whose id has already been seen.
            if (canonicalId != null && !seenCanonicalIds.add(canonicalId)) continue
            if (!seenIds.add(banner.id)) continue
            val fromCard = canonicalId?.let { cardsByCanonical[it] }
            // Blank banner titles fall back to the card's display title, then to the other
            // language; for example, a blank titleAr with no card shows titleEn.
            merged.add(
                HeroCarouselItem(
                    id = banner.id,
                    canonicalId = canonicalId,
                    titleAr = banner.titleAr.ifBlank { fromCard?.displayTitleAr ?: banner.titleEn },
                    titleEn = banner.titleEn.ifBlank { fromCard?.displayTitleEn ?: banner.titleAr },
                    subtitleAr = banner.subtitleAr?.takeIf { it.isNotBlank() } ?: fromCard?.overviewAr,
                    subtitleEn = banner.subtitleEn?.takeIf { it.isNotBlank() } ?: fromCard?.overviewEn,
                    backdropUrl = banner.imageUrl.ifBlank { fromCard?.backdropUrl ?: fromCard?.posterUrl },
                    rating = fromCard?.rating,
                    releaseYear = fromCard?.releaseYear,
                    mediaType = fromCard?.mediaType,
                    ctaType = banner.ctaType,
                    ctaValue = banner.ctaValue,
                    card = fromCard,
                ),
            )
        }

        // Ranking puts cards with a backdrop first, then orders by rrfScore, sourceCount and
        // rating. An unrated card counts as -1.0, so it sorts below any rated card with the same
        // earlier keys.
        val fallbackFeatured = featuredCards.sortedWith(
            compareByDescending<UnifiedMediaCard> { !it.backdropUrl.isNullOrBlank() }
                .thenByDescending { it.rrfScore }
                .thenByDescending { it.sourceCount }
                .thenByDescending { it.rating ?: -1.0 },
        )

        for (card in fallbackFeatured) {
            if (merged.size >= maxItems) break
            // This skips cards already shown through a banner, as well as repeated canonical ids
            // within featuredCards.
            if (!seenCanonicalIds.add(card.canonicalId)) continue
            // Fallback items get a prefixed id, and seenIds still guards against a banner id that
            // happens to match it.
            val syntheticId = "featured:${card.canonicalId}"
            if (!seenIds.add(syntheticId)) continue
            merged.add(
                HeroCarouselItem(
                    id = syntheticId,
                    canonicalId = card.canonicalId,
                    titleAr = card.displayTitleAr,
                    titleEn = card.displayTitleEn,
                    subtitleAr = card.overviewAr,
                    subtitleEn = card.overviewEn,
                    backdropUrl = card.backdropUrl ?: card.posterUrl,
                    rating = card.rating,
                    releaseYear = card.releaseYear,
                    mediaType = card.mediaType,
                    ctaType = "media",
                    ctaValue = null,
                    card = card,
                ),
            )
        }

        return merged
    }

    /**
     * Merges a new page of section cards into the already loaded ones.
     * Incoming cards whose [canonicalId] already exists are combined with that card; otherwise the first
     * auto-merge match from [SeemaEntityMatcher] is combined, and unmatched cards are appended.
     */
    fun mergePaginatedSectionCards(
        existing: List<UnifiedMediaCard>,
        incoming: List<UnifiedMediaCard>,
    ): List<UnifiedMediaCard> {
        // When nothing arrives, existing is returned as is, without deduplication.
        if (incoming.isEmpty()) return existing
        // With nothing loaded yet, only the first incoming card for each canonical id is kept;
        // duplicates are dropped, not combined.
        if (existing.isEmpty()) return incoming.distinctBy { it.canonicalId }
        val merged = existing.toMutableList()
        // This maps every canonical id known to refer to a slot, including ids absorbed by merges.
        // If existing repeats an id, the last index wins.
        val canonicalToIndex = merged.withIndex().associate { it.value.canonicalId to it.index }.toMutableMap()
        // Parallel to merged by index; each entry must be re-prepared whenever merged at that
        // index changes, so later cards are scored against the combined data.
        val preparedExisting = merged.mapIndexed { idx, card ->
            SeemaEntityMatcher.prepareEntity(card.toMergeInput(), idx)
        }.toMutableList()
        for (card in incoming) {
            val exactIdx = canonicalToIndex[card.canonicalId]
            if (exactIdx != null) {
                merged[exactIdx] = combineCards(merged[exactIdx], card)
                preparedExisting[exactIdx] = SeemaEntityMatcher.prepareEntity(merged[exactIdx].toMergeInput(), exactIdx)
                continue
            }
            // The index given is the slot the card would take if appended.
            val preparedIncoming = SeemaEntityMatcher.prepareEntity(card.toMergeInput(), merged.size)
            var autoIdx = -1
            // A linear scan where the first AUTO_MERGE wins, not the best score, so earlier cards
            // take priority; the cost grows with existing times incoming.
            for (i in preparedExisting.indices) {
                val score = SeemaEntityMatcher.scorePreparedEntities(preparedExisting[i], preparedIncoming)
                if (score.decision == MergeDecision.AUTO_MERGE) {
                    autoIdx = i
                    break
                }
            }
            if (autoIdx >= 0) {
                val combined = combineCards(merged[autoIdx], card)
                merged[autoIdx] = combined
                preparedExisting[autoIdx] = SeemaEntityMatcher.prepareEntity(combined.toMergeInput(), autoIdx)
                // Both ids are registered because combineCards may switch to the incoming tmdb id,
                // so a later card with either id takes the exact-match path.
                canonicalToIndex[card.canonicalId] = autoIdx
                canonicalToIndex[combined.canonicalId] = autoIdx
            } else {
                val newIdx = merged.size
                merged.add(card)
                canonicalToIndex[card.canonicalId] = newIdx
                preparedExisting.add(preparedIncoming)
            }
        }
        return merged
    }

    fun selectContinueWatchingItems(
        watchHistory: List<GuestHistoryItemDto>,
        limit: Int = 15,
    ): List<GuestHistoryItemDto> {
        // Items are kept if unwatched and started; an entry marked unwatched has no position and is
        // left out. Newest come first, so the dedup below keeps each title's latest entry.
        val sorted = watchHistory
            .filter { item -> !item.isWatched && item.positionMs > 0 }
            .sortedByDescending { it.updatedAt }
        // Because the list is sorted newest first, the set keeps only the latest entry per
        // canonical id.
        val seen = mutableSetOf<String>()
        val result = ArrayList<GuestHistoryItemDto>()
        for (item in sorted) {
            if (!seen.add(item.canonicalId)) continue
            result.add(item)
            if (result.size >= limit) break
        }
        return result
    }

    fun selectQuickLibraryItems(
        libraryItems: List<GuestLibraryItemDto>,
        limit: Int = 15,
    ): List<GuestLibraryItemDto> {
        // Kept rows are favourites or have a watchType other than "none"; unlike continue
        // watching, there is no per-title deduplication.
        return libraryItems
            .filter { item ->
                item.isFavorite || item.watchType != "none"
            }
            .sortedByDescending { it.updatedAt }
            .take(limit)
    }

    private fun combineCards(existing: UnifiedMediaCard, incoming: UnifiedMediaCard): UnifiedMediaCard {
        // Bindings are keyed by source and URL, and the insertion-ordered map keeps the existing
        // binding on equal confidence; only a strictly higher score replaces it.
        val mergedBindings = LinkedHashMap<String, UnifiedSourceBinding>()
        (existing.sourceBindings + incoming.sourceBindings).forEach { binding ->
            val key = "${binding.sourceKey}::${binding.externalUrl}"
            val prev = mergedBindings[key]
            if (prev == null || binding.confidenceScore > prev.confidenceScore) {
                mergedBindings[key] = binding
            }
        }
        val sortedBindings = mergedBindings.values.sortedWith(
            compareByDescending<UnifiedSourceBinding> { it.confidenceScore }
                .thenByDescending { it.priorityWeight },
        )
        // The canonical id is only upgraded from a local: id to a tmdb: id, never the other way.
        val incomingHasTmdbCanonical = existing.canonicalId.startsWith("local:") && incoming.canonicalId.startsWith("tmdb:")
        // Existing values win field by field, and incoming only fills nulls. Display titles prefer
        // either raw title over the existing display title. Genres and cast are joined
        // case-insensitively, keeping the first spelling.
        return existing.copy(
            canonicalId = if (incomingHasTmdbCanonical) incoming.canonicalId else existing.canonicalId,
            tmdbId = existing.tmdbId ?: incoming.tmdbId,
            imdbId = existing.imdbId ?: incoming.imdbId,
            titleAr = existing.titleAr ?: incoming.titleAr,
            titleEn = existing.titleEn ?: incoming.titleEn,
            displayTitleAr = existing.titleAr ?: incoming.titleAr ?: existing.displayTitleAr,
            displayTitleEn = existing.titleEn ?: incoming.titleEn ?: existing.displayTitleEn,
            overviewAr = existing.overviewAr ?: incoming.overviewAr,
            overviewEn = existing.overviewEn ?: incoming.overviewEn,
            posterUrl = existing.posterUrl ?: incoming.posterUrl,
            backdropUrl = existing.backdropUrl ?: incoming.backdropUrl,
            logoUrl = existing.logoUrl ?: incoming.logoUrl,
            trailerUrl = existing.trailerUrl ?: incoming.trailerUrl,
            releaseYear = existing.releaseYear ?: incoming.releaseYear,
            rating = existing.rating ?: incoming.rating,
            genres = (existing.genres + incoming.genres).distinctBy { it.lowercase() },
            cast = (existing.cast + incoming.cast).distinctBy { it.lowercase() },
            sourceCount = sortedBindings.map { it.sourceKey }.toSet().size.coerceAtLeast(
                maxOf(existing.sourceCount, incoming.sourceCount),
            ),
            sourceBindings = sortedBindings,
            qualityLabel = existing.qualityLabel ?: incoming.qualityLabel,
            posterHeaders = existing.posterHeaders.ifEmpty { incoming.posterHeaders },
        )
    }

    /**
     * Every card is presented to the matcher under the fixed source key "home_page". The title
     * falls back from English to Arabic to the English display title.
     */
    private fun UnifiedMediaCard.toMergeInput(): MergeableEntityInput =
        MergeableEntityInput(
            sourceKey = "home_page",
            mediaType = mediaType,
            title = titleEn ?: titleAr ?: displayTitleEn,
            titleAr = titleAr,
            titleEn = titleEn,
            altTitles = altTitles,
            overviewAr = overviewAr,
            overviewEn = overviewEn,
            releaseYear = releaseYear,
            tmdbId = tmdbId,
            imdbId = imdbId,
            posterUrl = posterUrl,
            tmdbPosterHash = tmdbPosterHash,
            rating = rating,
            genres = genres,
            cast = cast,
        )
}
