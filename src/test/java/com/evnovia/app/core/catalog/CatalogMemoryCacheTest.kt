/*
 * Pins down CatalogMemoryCache: how two cards sharing a canonicalId are merged on put, how entries
 * past MAX_ENTRIES are evicted by recency, and how local title suggestions are ranked and trimmed.
 * Test cards reuse the id for both titles unless a title is given, so the search test controls
 * exactly which text each card offers.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.provider.model.SeemaMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogMemoryCacheTest {

    private fun card(id: String, ar: String = id, en: String = id, alt: List<String> = emptyList()) =
        UnifiedMediaCard(canonicalId = id, mediaType = SeemaMediaType.MOVIE, displayTitleAr = ar, displayTitleEn = en, altTitles = alt)

    private fun binding(source: String, confidence: Double) =
        UnifiedSourceBinding(sourceKey = source, externalUrl = "u-$source", confidenceScore = confidence, matchMethod = BindingMatchMethod.FUZZY_VERIFIED)

    @Test
    fun putMergesCardsForOneIdAndIgnoresBlankIds() {
        val cache = CatalogMemoryCache()
        // The second card brings a blank poster, no rating and a new English title: the merge
        // keeps p1 and 7.0, takes Heat, and joins bindings by source key with b ahead of a. That
        // gives sourceCount 2 from the distinct keys, not from either card's own count. The card
        // with the blank id is dropped, so one entry remains.
        cache.put(card("tmdb:movie:1").copy(posterUrl = "p1", rating = 7.0, sourceBindings = listOf(binding("a", 0.9)), sourceCount = 1))
        cache.putAll(listOf(card("tmdb:movie:1").copy(posterUrl = " ", titleEn = "Heat", sourceBindings = listOf(binding("b", 1.0), binding("a", 0.9))), card(" ")))

        val merged = cache.get("tmdb:movie:1")!!
        assertEquals("p1", merged.posterUrl)
        assertEquals(7.0, merged.rating!!, 0.0)
        assertEquals("Heat", merged.displayTitleEn)
        assertEquals(listOf("b", "a"), merged.sourceBindings.map { it.sourceKey })
        assertEquals(2, merged.sourceCount)
        assertEquals(1, cache.snapshotAll().size)
    }

    @Test
    fun leastRecentlyUsedCardIsEvictedPastCapacity() {
        val cache = CatalogMemoryCache()
        (0 until CatalogMemoryCache.MAX_ENTRIES).forEach { cache.put(card("local:movie:m$it")) }
        // Reading m0 marks it recently used, so adding one card past capacity evicts m1, the
        // oldest untouched entry, instead.
        cache.get("local:movie:m0")
        cache.put(card("local:movie:new"))
        assertNotNull(cache.get("local:movie:m0"))
        assertNull(cache.get("local:movie:m1"))
        assertEquals(CatalogMemoryCache.MAX_ENTRIES, cache.snapshotAll().size)
    }

    @Test
    fun localSuggestionsRankPrefixOverContainsOverAltTitles() {
        val cache = CatalogMemoryCache()
        cache.putAll(
            listOf(
                card("c1", en = "The Dark Knight"),
                card("c2", en = "Knight and Day"),
                card("c3", en = "Batman", alt = listOf("Dark KNIGHT Rises")),
                card("c4", ar = "الأحلام", en = "Dreams"),
            ),
        )
        // c2 starts with knight, c1 contains it, and c3 matches only through an alt title in
        // another case, which gives this order; c4 does not match.
        assertEquals(listOf("c2", "c1", "c3"), cache.searchLocalSuggestions("knight").map { it.canonicalId })
        // The Arabic query is matched after letter normalisation (alef forms).
        assertEquals(listOf("c4"), cache.searchLocalSuggestions(" الاحلام ").map { it.canonicalId })
        assertTrue(cache.searchLocalSuggestions("  ").isEmpty())
        // "a" matches several cards, but limit caps the list at one.
        assertEquals(1, cache.searchLocalSuggestions("a", limit = 1).size)
    }
}
