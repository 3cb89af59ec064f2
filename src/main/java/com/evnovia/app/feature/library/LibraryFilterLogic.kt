/*
 * Filters and sorts a guest's saved library items and watch history for the library screen, and
 * turns either kind of entry into a UnifiedMediaCard for display. filterSavedItems runs each item
 * through isActiveSavedItem, matchesStatus and matchesMedia lazily as a sequence, then orders the
 * survivors newest first by updatedAt. filterWatchHistory sorts first, then filters by media type
 * and drops repeated canonical ids. Watch types are compared only after trimming and lowercasing,
 * so stored casing and padding do not matter.
 */
package com.evnovia.app.feature.library

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType

object LibraryFilterLogic {
    fun filterSavedItems(
        items: List<GuestLibraryItemDto>,
        statusFilter: LibraryStatusFilter,
        mediaFilter: LibraryMediaFilter,
    ): List<GuestLibraryItemDto> {
        // HISTORY selects the separate watch history list, so no saved item can match it;
        // matchesStatus also returns false for it.
        if (statusFilter == LibraryStatusFilter.HISTORY) return emptyList()
        return items
            .asSequence()
            .filter(::isActiveSavedItem)
            .filter { item -> matchesStatus(item, statusFilter) }
            .filter { item -> matchesMedia(SeemaMediaType.fromWire(item.mediaType), mediaFilter) }
            .sortedByDescending { it.updatedAt }
            .toList()
    }

    fun filterWatchHistory(
        history: List<GuestHistoryItemDto>,
        mediaFilter: LibraryMediaFilter,
    ): List<GuestHistoryItemDto> {
        // Keeps only the most recent entry per canonical id.
        val seen = mutableSetOf<String>()
        // Sorting comes before the dedup filter so the first copy of an id that seen accepts is
        // the newest; for one id updated at 5 and 9, the one at 9 stays. seen is local, so each
        // call starts empty.
        return history
            .sortedByDescending { it.updatedAt }
            .filter { item -> matchesMedia(SeemaMediaType.fromWire(item.mediaType), mediaFilter) }
            .filter { item -> seen.add(item.canonicalId) }
    }

    fun isActiveSavedItem(item: GuestLibraryItemDto): Boolean {
        val watchType = item.watchType.trim().lowercase()
        // Example: a watchType of " None " becomes "none" and the item stays active only if
        // isFavorite is true; an empty or blank watchType behaves the same way.
        return item.isFavorite || (watchType.isNotEmpty() && watchType != "none")
    }

    fun matchesStatus(
        item: GuestLibraryItemDto,
        statusFilter: LibraryStatusFilter,
    ): Boolean {
        val watchType = item.watchType.trim().lowercase()
        return when (statusFilter) {
            // ALL accepts any favorite and any non-empty watch type other than none, including
            // values that no other case here names.
            LibraryStatusFilter.ALL -> isActiveSavedItem(item)
            LibraryStatusFilter.FAVORITES -> item.isFavorite
            LibraryStatusFilter.WATCHING -> watchType == "watching"
            LibraryStatusFilter.PLAN_TO_WATCH -> watchType == "plan_to_watch"
            LibraryStatusFilter.COMPLETED -> watchType == "completed"
            LibraryStatusFilter.ON_HOLD -> watchType == "on_hold"
            LibraryStatusFilter.HISTORY -> false
        }
    }

    /**
     * Only ALL accepts every media type; each other filter requires an exact match with the type
     * parsed by SeemaMediaType.fromWire.
     */
    fun matchesMedia(
        mediaType: SeemaMediaType,
        filter: LibraryMediaFilter,
    ): Boolean =
        when (filter) {
            LibraryMediaFilter.ALL -> true
            LibraryMediaFilter.MOVIE -> mediaType == SeemaMediaType.MOVIE
            LibraryMediaFilter.TV -> mediaType == SeemaMediaType.TV
            LibraryMediaFilter.ANIME -> mediaType == SeemaMediaType.ANIME
        }

    /**
     * A cached card is returned unchanged; otherwise all four titles fall back to canonicalId when
     * titleSnapshot is null or blank.
     */
    fun toDisplayCard(
        item: GuestLibraryItemDto,
        cached: UnifiedMediaCard? = null,
    ): UnifiedMediaCard =
        cached ?: UnifiedMediaCard(
            canonicalId = item.canonicalId,
            titleAr = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            titleEn = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            displayTitleAr = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            displayTitleEn = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            posterUrl = item.posterSnapshot,
            mediaType = SeemaMediaType.fromWire(item.mediaType),
        )

    /**
     * Same mapping as the library overload, applied to a watch history entry.
     */
    fun toDisplayCard(
        item: GuestHistoryItemDto,
        cached: UnifiedMediaCard? = null,
    ): UnifiedMediaCard =
        cached ?: UnifiedMediaCard(
            canonicalId = item.canonicalId,
            titleAr = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            titleEn = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            displayTitleAr = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            displayTitleEn = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId,
            posterUrl = item.posterSnapshot,
            mediaType = SeemaMediaType.fromWire(item.mediaType),
        )
}
