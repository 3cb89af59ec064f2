/*
 * Stateless helpers that filter, reorder and label merged search result cards, and that turn a
 * quick search request into query strings. The media type and source filters drop cards that do
 * not match. The source filters and preferSourceBinding also move matching bindings to the front,
 * which matters because resolveCardSourceBadge treats the first binding as primary.
 * groupCardsBySource builds one row per source key, so a card bound to several sources shows up in
 * several rows. Each call works only on its arguments and returns new lists or card copies.
 */
package com.evnovia.app.feature.search

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.provider.model.SeemaMediaType

object SearchCatalogHelper {

    /**
     * A null filter means no filtering, and the same list is returned.
     */
    fun filterByMediaType(cards: List<UnifiedMediaCard>, filter: SeemaMediaType?): List<UnifiedMediaCard> =
        if (filter == null) {
            cards
        } else {
            cards.filter { it.mediaType == filter }
        }

    /**
     * A binding matches when either non-blank argument equals its field; a blank argument is
     * ignored, and when both are blank the input list is returned unchanged.
     */
    fun filterBySource(
        cards: List<UnifiedMediaCard>,
        sourceId: String?,
        sourceKey: String? = null,
    ): List<UnifiedMediaCard> =
        if (sourceId.isNullOrBlank() && sourceKey.isNullOrBlank()) {
            cards
        } else {
            cards.mapNotNull { card ->
                val matching = card.sourceBindings.filter { binding ->
                    (!sourceId.isNullOrBlank() && binding.sourceId == sourceId) ||
                        (!sourceKey.isNullOrBlank() && binding.sourceKey == sourceKey)
                }
                if (matching.isEmpty()) {
                    null
                } else {
                    // Matching bindings come first in their original order, followed by the rest,
                    // so the first binding belongs to the requested source.
                    card.copy(sourceBindings = matching + card.sourceBindings.filterNot { it in matching })
                }
            }
        }

    /**
     * Reorders like filterBySource but by key only; a card with no matching binding is returned as
     * is instead of being dropped.
     */
    fun preferSourceBinding(card: UnifiedMediaCard, sourceKey: String): UnifiedMediaCard {
        val matching = card.sourceBindings.filter { it.sourceKey == sourceKey }
        if (matching.isEmpty()) return card
        return card.copy(
            sourceBindings = matching + card.sourceBindings.filterNot { it in matching },
        )
    }

    fun resolveCardSourceBadge(
        card: UnifiedMediaCard,
        displayNameBySourceKey: Map<String, String>,
        selectedSourceId: String? = null,
        displayNameBySourceId: Map<String, String> = emptyMap(),
    ): String? {
        // A non-blank name for the selected source id is returned alone, without any "+N" suffix.
        if (!selectedSourceId.isNullOrBlank()) {
            displayNameBySourceId[selectedSourceId]?.takeIf { it.isNotBlank() }?.let { return it }
        }
        val primary = card.sourceBindings.firstOrNull() ?: return null
        // The label falls back from a name for the primary binding's id, to a name for its key, to
        // the raw key; if none of these apply, there is no badge.
        val primaryLabel = primary.sourceId?.let { displayNameBySourceId[it] }
            ?: displayNameBySourceKey[primary.sourceKey]
            ?: primary.sourceKey.takeIf { it.isNotBlank() }
            ?: return null
        // Distinct keys are counted, but the total is never below card.sourceCount. For example,
        // keys a, a, b with sourceCount 3 give 3, so the badge reads "Label +2".
        val sourceTotal = card.sourceBindings.map { it.sourceKey }.distinct().size.coerceAtLeast(card.sourceCount)
        return if (sourceTotal > 1) {
            "$primaryLabel +${sourceTotal - 1}"
        } else {
            primaryLabel
        }
    }

    fun groupCardsBySource(
        cards: List<UnifiedMediaCard>,
        displayNameBySourceKey: Map<String, String> = emptyMap(),
    ): List<SearchSourceRow> {
        if (cards.isEmpty()) return emptyList()
        data class Bucket(val card: UnifiedMediaCard, val rank: Int, val weight: Double)
        val buckets = linkedMapOf<String, MutableList<Bucket>>()
        cards.forEach { card ->
            if (card.sourceBindings.isEmpty()) {
                // A card without bindings goes to the "seema_catalog" row with the worst rank and
                // a weight of 0.5.
                buckets.getOrPut("seema_catalog") { mutableListOf() }
                    .add(Bucket(card, Int.MAX_VALUE, 0.5))
                return@forEach
            }
            // Keep only the best-ranked binding per source for this card.
            val bestBySource = linkedMapOf<String, Pair<Int, Double>>()
            card.sourceBindings.forEach { binding ->
                val key = binding.sourceKey.ifBlank { binding.sourceId ?: "seema_catalog" }
                val rank = binding.rank ?: Int.MAX_VALUE
                val existing = bestBySource[key]
                // A lower rank wins, and a missing rank counts as Int.MAX_VALUE; on a tie, the
                // first binding's weight is kept.
                if (existing == null || rank < existing.first) {
                    bestBySource[key] = rank to binding.priorityWeight
                }
            }
            bestBySource.forEach { (key, rankAndWeight) ->
                buckets.getOrPut(key) { mutableListOf() }
                    .add(Bucket(card, rankAndWeight.first, rankAndWeight.second))
            }
        }
        // Cards sort by rank ascending, then by rrfScore descending; canonicalId duplicates keep
        // their first position.
        return buckets.map { (sourceKey, bucketEntries) ->
            val sorted = bucketEntries
                .sortedWith(
                    compareBy<Bucket> { it.rank }
                        .thenByDescending { it.card.rrfScore },
                )
                .map { it.card }
                .distinctBy { it.canonicalId }
            // Rows are ordered by their highest weight, then by card count, then by key
            // alphabetically.
            val weight = bucketEntries.maxOfOrNull { it.weight } ?: 1.0
            Triple(
                weight,
                sorted.size,
                SearchSourceRow(
                    sourceKey = sourceKey,
                    displayName = displayNameBySourceKey[sourceKey]
                        ?: sourceKey.replace('_', ' ').replaceFirstChar { it.uppercase() },
                    cards = sorted,
                ),
            )
        }.sortedWith(
            compareByDescending<Triple<Double, Int, SearchSourceRow>> { it.first }
                .thenByDescending { it.second }
                .thenBy { it.third.sourceKey },
        ).map { it.third }
    }

    fun buildQuickSearchVariants(request: QuickSearchRequest): List<String> {
        val raw = listOfNotNull(
            request.initialQuery,
            request.altQuery,
            request.originCard?.titleAr,
            request.originCard?.titleEn,
        )
        // Values are trimmed, blanks are dropped, and duplicates are removed ignoring case while
        // keeping the first spelling: "Dune" and " dune " give only "Dune".
        return raw
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
    }
}
