/*
 * Keeps media cards in memory by canonical id, holds at most MAX_ENTRIES of them and evicts the
 * least recently used. put and putAll fold a card into any card already stored under the same id
 * through mergeCards, so data from several sources builds up on one card. Every read and write
 * takes the same lock. searchLocalSuggestions scores a copied snapshot, so the ranking runs
 * outside the lock.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.SeemaTitleNormalizer
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding
import javax.inject.Inject
import javax.inject.Singleton

/**
 * LRU memory cache for [UnifiedMediaCard] entries.
 *
 * - Thread-safe via a single monitor lock.
 * - O(1) lookups by [UnifiedMediaCard.canonicalId].
 * - Evicts the least-recently-used entry when capacity is exceeded.
 */
@Singleton
class CatalogMemoryCache @Inject constructor() {
    companion object {
        /**
         * When a 401st distinct id is inserted, the least recently accessed card is dropped.
         */
        const val MAX_ENTRIES = 400
    }

    private val lock = Any()

    /**
     * The true flag sets access order, so a plain get also moves the entry to the newest end. That
     * is why reads must hold the lock too.
     */
    private val lru = object : LinkedHashMap<String, UnifiedMediaCard>(128, 0.75f, true) {
        // Runs after each insert and removes one eldest entry once the size passes the cap.
        // Merging into an existing key does not grow the map, so it never evicts.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, UnifiedMediaCard>?) =
            size > MAX_ENTRIES
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    /** Put a single card into the cache. Merges with the existing entry if already present. */
    fun put(card: UnifiedMediaCard) {
        // A card with a blank id is skipped and never stored.
        if (card.canonicalId.isBlank()) return
        synchronized(lock) {
            val existing = lru[card.canonicalId]
            // Writing the merged card back also marks this id as the most recently used.
            lru[card.canonicalId] = if (existing == null) card else mergeCards(existing, card)
        }
    }

    /** Bulk-put a list of cards (most-recently loaded take priority). */
    fun putAll(cards: Collection<UnifiedMediaCard>) {
        if (cards.isEmpty()) return
        // The whole batch is applied under one lock, so no reader sees it half applied. If a list
        // repeats an id, the later card merges over the earlier one.
        synchronized(lock) {
            for (card in cards) {
                if (card.canonicalId.isBlank()) continue
                val existing = lru[card.canonicalId]
                lru[card.canonicalId] = if (existing == null) card else mergeCards(existing, card)
            }
        }
    }

    // ── Read ──────────────────────────────────────────────────────────────────

    fun get(canonicalId: String): UnifiedMediaCard? = synchronized(lock) { lru[canonicalId] }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    fun snapshotAll(): List<UnifiedMediaCard> = synchronized(lock) { lru.values.toList() }

    /**
     * Fast local typeahead search over in-memory cards.
     * Title matches rank higher than alt-title matches.
     */
    fun searchLocalSuggestions(query: String, limit: Int = 8): List<UnifiedMediaCard> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val qAr = SeemaTitleNormalizer.normalizeArabicText(q)
        val qEn = q.lowercase()
        return snapshotAll()
            .mapNotNull { card ->
                val titleAr = SeemaTitleNormalizer.normalizeArabicText(card.displayTitleAr)
                val titleEn = card.displayTitleEn.lowercase()
                // Prefix matches rank above substring matches. For the query "bat", the English
                // title "Batman" scores 95 and "The Batman" scores 70.
                val score = when {
                    // The Arabic checks are guarded because an empty normalized query would match
                    // every title.
                    qAr.isNotEmpty() && titleAr.startsWith(qAr) -> 100
                    titleEn.startsWith(qEn) -> 95
                    qAr.isNotEmpty() && titleAr.contains(qAr) -> 75
                    titleEn.contains(qEn) -> 70
                    // Alt titles are checked against the raw trimmed query, ignoring case, without
                    // normalization.
                    card.altTitles.any { it.contains(q, ignoreCase = true) } -> 60
                    else -> 0
                }
                // Cards that match nothing are dropped. Equal scores are ordered by sourceCount,
                // then by rating, with a null rating treated as -1.
                if (score == 0) null else score to card
            }
            .sortedWith(
                compareByDescending<Pair<Int, UnifiedMediaCard>> { it.first }
                    .thenByDescending { it.second.sourceCount }
                    .thenByDescending { it.second.rating ?: -1.0 },
            )
            .take(limit)
            .map { it.second }
    }

    fun clear() = synchronized(lock) { lru.clear() }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Merges [incoming] into [existing]; non-blank incoming values win. */
    private fun mergeCards(
        existing: UnifiedMediaCard,
        incoming: UnifiedMediaCard,
    ): UnifiedMediaCard {
        // Union source bindings
        val mergedBindings = (existing.sourceBindings + incoming.sourceBindings)
            .distinctBy { "${it.sourceKey}::${it.externalUrl}" }
            .sortedWith(
                compareByDescending<UnifiedSourceBinding> { it.confidenceScore }
                    .thenByDescending { it.priorityWeight },
            )

        // Copying the existing card keeps its canonicalId and any field not listed below. Display
        // titles prefer real titles over the older display values. sourceCount never shrinks: if
        // the existing count is 3 and the merged bindings have 2 distinct keys, it stays 3.
        return existing.copy(
            tmdbId = incoming.tmdbId ?: existing.tmdbId,
            imdbId = incoming.imdbId ?: existing.imdbId,
            titleAr = incoming.titleAr?.takeIf { it.isNotBlank() } ?: existing.titleAr,
            titleEn = incoming.titleEn?.takeIf { it.isNotBlank() } ?: existing.titleEn,
            displayTitleAr = incoming.titleAr?.takeIf { it.isNotBlank() }
                ?: existing.titleAr?.takeIf { it.isNotBlank() }
                ?: incoming.displayTitleAr.takeIf { it.isNotBlank() }
                ?: existing.displayTitleAr,
            displayTitleEn = incoming.titleEn?.takeIf { it.isNotBlank() }
                ?: existing.titleEn?.takeIf { it.isNotBlank() }
                ?: incoming.displayTitleEn.takeIf { it.isNotBlank() }
                ?: existing.displayTitleEn,
            overviewAr = incoming.overviewAr?.takeIf { it.isNotBlank() } ?: existing.overviewAr,
            overviewEn = incoming.overviewEn?.takeIf { it.isNotBlank() } ?: existing.overviewEn,
            posterUrl = incoming.posterUrl?.takeIf { it.isNotBlank() } ?: existing.posterUrl,
            tmdbPosterHash = incoming.tmdbPosterHash ?: existing.tmdbPosterHash,
            backdropUrl = incoming.backdropUrl?.takeIf { it.isNotBlank() } ?: existing.backdropUrl,
            logoUrl = incoming.logoUrl?.takeIf { it.isNotBlank() } ?: existing.logoUrl,
            trailerUrl = incoming.trailerUrl?.takeIf { it.isNotBlank() } ?: existing.trailerUrl,
            releaseYear = incoming.releaseYear ?: existing.releaseYear,
            rating = incoming.rating ?: existing.rating,
            genres = (existing.genres + incoming.genres).distinctBy { it.lowercase() },
            altTitles = (existing.altTitles + incoming.altTitles).distinctBy { it.lowercase() },
            cast = (existing.cast + incoming.cast).distinctBy { it.lowercase() },
            rrfScore = maxOf(existing.rrfScore, incoming.rrfScore),
            sourceCount = mergedBindings.map { it.sourceKey }.toHashSet().size
                .coerceAtLeast(maxOf(existing.sourceCount, incoming.sourceCount)),
            sourceBindings = mergedBindings,
        )
    }
}
