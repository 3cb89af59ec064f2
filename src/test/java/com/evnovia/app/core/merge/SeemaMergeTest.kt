/*
 * Exercises the merge pipeline from raw source titles to ranked cards. SeemaTitleNormalizer turns
 * raw titles into normalised fields and markers. SeemaEntityMatcher scores pairs of
 * MergeableEntityInput and clusters them. SeemaRrfMerger.computeRrfRanking folds ranked source
 * lists into cards that carry canonical ids, source bindings and reciprocal-rank scores. Those ids
 * must also survive a round trip through MediaDeepLinkParser.
 */
package com.evnovia.app.core.merge

import com.evnovia.app.core.navigation.MediaDeepLinkParser
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaMediaType.MOVIE
import com.evnovia.app.core.provider.model.SeemaMediaType.TV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SeemaMergeTest {

    /**
     * Builds a matcher input with only the fields most tests need; externalUrl defaults to the
     * title, so a test need not invent one.
     */
    private fun item(title: String, year: Int? = null, type: SeemaMediaType = MOVIE, url: String = title) =
        MergeableEntityInput(mediaType = type, title = title, releaseYear = year, externalUrl = url)

    @Test
    fun sameTitleFromTwoSourcesMergesIntoOneCardThatLeadsTheFeed() {
        val a = RankedSourceList(sourceKey = "a", items = listOf(item("Inception", 2010), item("The Dark Knight", 2008)))
        val b = RankedSourceList(
            sourceKey = "b",
            items = listOf(
                item("Titanic", 1997),
                item("Arrival", 2016),
                item("مشاهدة فيلم The Dark Knight (2008) مترجم HD"),
            ),
        )
        // The scores fit weight / (60 + rank) with 1-based ranks: The Dark Knight is rank 2 in a
        // and rank 3 in b, giving 1/62 + 1/63 ≈ 0.0320, well above the 1/61 ≈ 0.0164 of a rank-1
        // single-source card.
        val cards = SeemaRrfMerger.computeRrfRanking(listOf(a, b))

        // Five inputs give four cards because b's raw title, wrapped in Arabic words with the year
        // in parentheses, matches a's The Dark Knight once normalised.
        assertEquals(4, cards.size)
        val merged = cards.first()
        // The local id is the media type, then the normalised title with underscores for spaces,
        // then the year; with no year it ends at the title, as local:movie:heat shows below.
        assertEquals("local:movie:the_dark_knight_2008", merged.canonicalId)
        assertEquals(2, merged.sourceCount)
        assertEquals(setOf("a", "b"), merged.sourceBindings.map { it.sourceKey }.toSet())
        assertEquals(1.0 / 62 + 1.0 / 63, merged.rrfScore, 1e-6)
        // Single-source cards follow by their rank; equal scores put the later year first.
        assertEquals(listOf("inception", "titanic", "arrival"), cards.drop(1).map { it.displayTitleEn })
    }

    @Test
    fun arabicAndLatinFormsOfOneTitleMatch() {
        // titleAr gives the bilingual item an Arabic form equal to the other item's title, which
        // with the same year reaches AUTO_MERGE.
        val bilingual = MergeableEntityInput(mediaType = MOVIE, title = "The Matrix", titleAr = "ذا ماتريكس", releaseYear = 1999)
        val arabicOnly = item("ذا ماتريكس", 1999)
        assertEquals(MergeDecision.AUTO_MERGE, SeemaEntityMatcher.scoreEntityMatch(bilingual, arabicOnly).decision)

        // Arabic-only against Latin-only meets through the transliterated consonant skeleton.
        val ar = item("تايتانك", 1997).copy(genres = listOf("دراما", "رومانسي"))
        val en = item("Titanic", 1997).copy(genres = listOf("دراما", "رومانسي"))
        val score = SeemaEntityMatcher.scoreEntityMatch(ar, en)
        assertEquals(MergeDecision.AUTO_MERGE, score.decision)
        // Without the shared genres the same pair only reaches VERIFY_SECONDARY, so the
        // transliterated match alone does not auto-merge.
        assertEquals(MergeDecision.VERIFY_SECONDARY, SeemaEntityMatcher.scoreEntityMatch(ar.copy(genres = emptyList()), en).decision)
        // Exactly one cluster of the three inputs has two members.
        assertEquals(1, SeemaEntityMatcher.clusterMultiSourceItems(listOf(ar, en, item("Avatar", 2009))).count { it.members.size == 2 })

        // A card from an Arabic-only source keeps an id the deep-link parser accepts.
        val id = SeemaRrfMerger.computeRrfRanking(listOf(RankedSourceList("a", items = listOf(ar)))).single().canonicalId
        // The Arabic title yields a Latin id segment beginning taytank; the assertion message is
        // the id itself.
        assertTrue(id, id.startsWith("local:movie:taytank_") && id.endsWith("_1997"))
        // Building a deep link from the id and parsing it back must give the same id.
        assertEquals(id, MediaDeepLinkParser.parseMediaCanonicalId(MediaDeepLinkParser.buildMediaDeepLink(id)))
    }

    @Test
    fun yearTypeSequelAndIdRulesKeepDifferentTitlesApart() {
        // Requires DISTINCT and returns the veto reason, so each line below checks both the
        // decision and which rule fired.
        fun veto(x: MergeableEntityInput, y: MergeableEntityInput): String? {
            val s = SeemaEntityMatcher.scoreEntityMatch(x, y)
            assertEquals(MergeDecision.DISTINCT, s.decision)
            return s.signals.hardVeto
        }
        assertEquals("remake_year_gap_veto", veto(item("Dune", 1984), item("Dune", 2021)))
        assertEquals("media_type_mismatch", veto(item("Fargo", 1996), item("Fargo", 2014, TV)))
        // Same stem and same year, yet the trailing sequel number on one side keeps them apart.
        assertEquals("movie_sequel_mismatch", veto(item("Toy Story", 1995), item("Toy Story 2", 1995)))
        // Equal titles with different TMDB ids are vetoed even without years.
        assertEquals("conflicting_tmdb_id", veto(item("Heat").copy(tmdbId = 949), item("Heat").copy(tmdbId = 5)))
        // A one-year gap is no veto, but without other evidence it only asks for verification.
        val nearYear = SeemaEntityMatcher.scoreEntityMatch(item("Dune", 2021), item("Dune", 2022))
        assertEquals(MergeDecision.VERIFY_SECONDARY to null, nearYear.decision to nearYear.signals.hardVeto)

        // Apart clusters that would build the same local id both stay in the feed.
        val ids = SeemaRrfMerger.computeRrfRanking(
            listOf(
                RankedSourceList("a", items = listOf(item("Heat").copy(imdbId = "tt0113277"))),
                RankedSourceList("b", items = listOf(item("Heat").copy(imdbId = "tt0093164"))),
            ),
        ).map { it.canonicalId }
        // Different IMDb ids keep the two Heat items in separate clusters; both would build
        // local:movie:heat, so the second in feed order gets the #2 suffix instead of being
        // dropped.
        assertEquals(listOf("local:movie:heat", "local:movie:heat#2"), ids)
    }

    @Test
    fun rrfOrdersBySectionWeightThenTies() {
        // Unweighted, Alien and Cube would tie at 1/61; b's section weight of 3.0 lifts both of
        // b's items above all of a's.
        val a = RankedSourceList("a", items = listOf(item("Alien", 1979), item("Brazil", 1985)))
        val b = RankedSourceList("b", priorityWeight = 1.0, items = listOf(item("Cube", 1997), item("Drive", 2011)))
        val weighted = SeemaRrfMerger.computeRrfRanking(listOf(a, b), sectionSourceWeights = mapOf("b" to 3.0))
        assertEquals(listOf("cube", "drive", "alien", "brazil"), weighted.map { it.displayTitleEn })
        // Cube at rank 1 under weight 3.0: 3.0 / 61 ≈ 0.0492.
        assertEquals(3.0 / 61, weighted.first().rrfScore, 1e-6)

        // Equal scores fall back to rating, then year.
        val tied = SeemaRrfMerger.computeRrfRanking(
            listOf(
                RankedSourceList("a", items = listOf(item("Alien", 1979).copy(rating = 7.0))),
                RankedSourceList("b", items = listOf(item("Cube", 1997).copy(rating = 8.0))),
                RankedSourceList("c", items = listOf(item("Drive", 2011).copy(rating = 8.0))),
            ),
        )
        // Each item is rank 1 in its own list, so all score 1/61: Alien's 7.0 puts it last, and
        // the 8.0 tie goes to Drive's later year, 2011.
        assertEquals(listOf("drive", "cube", "alien"), tied.map { it.displayTitleEn })
    }

    @Test
    fun rawSourceTitlesGiveTheirMarkers() {
        // Season and episode come from Arabic marker words, the season written as an ordinal word,
        // and a dubbing marker gives the audio hint.
        val t = SeemaTitleNormalizer.extractAndNormalizeMediaTitle("مشاهدة مسلسل Breaking Bad الموسم الثاني الحلقة 5 مدبلج")
        assertEquals("breaking bad", t.titleEnNorm)
        // Nothing Arabic is left once the markers are removed, so titleArNorm is the empty string
        // rather than null.
        assertEquals("", t.titleArNorm)
        assertEquals(listOf(2, 5), listOf(t.seasonNumber, t.episodeNumber))
        assertEquals(AudioHint.DUBBED, t.audioHint)
        assertEquals(TV, t.typeHint)
        val s = SeemaTitleNormalizer.extractAndNormalizeMediaTitle("The Office S03E07 مترجم")
        assertEquals(listOf(3, 7), listOf(s.seasonNumber, s.episodeNumber))
        assertEquals(AudioHint.SUBBED, s.audioHint)
        // A title that is only a four-digit number stays the title and is not taken as the year.
        assertEquals("1917" to null, SeemaTitleNormalizer.extractAndNormalizeMediaTitle("1917").let { it.titleEnNorm to it.year })
        // Removes diacritics, the tatweel stretch and punctuation, turns the hamza-carrying alef
        // into a bare alef and turns taa marbuta into haa.
        assertEquals("مدرسه الاحلام", SeemaTitleNormalizer.normalizeArabicText("مَدْرَسَةُ الأحـلام!"))
        // Only TMDB image URLs yield a poster hash, which is the last path segment without its
        // query; any other host gives null.
        assertEquals("abc.jpg", SeemaTitleNormalizer.extractTmdbPosterHash("https://image.tmdb.org/t/p/w500/abc.jpg?x=1"))
        assertNull(SeemaTitleNormalizer.extractTmdbPosterHash("https://cdn.example/abc.jpg"))
    }
}
