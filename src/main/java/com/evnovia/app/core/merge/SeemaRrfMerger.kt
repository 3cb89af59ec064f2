package com.evnovia.app.core.merge

import com.evnovia.app.core.provider.model.SeemaMediaType
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.max

/**
 * Reciprocal Rank Fusion, golden record synthesis and episode merge.
 *
 *  - Weighted Reciprocal Rank Fusion `weight / (k + rank)`.
 *  - Impartial synthesis: each atomic field is resolved independently;
 *    TMDB CDN URLs are preferred; Arabic and English stay in separate fields.
 *  - Deterministic local canonical id for items with no TMDB id.
 *  - Per-episode merge: every `<S, E>` is grouped across all sources.
 *
 * The public entry points are [computeRrfRanking], [synthesizeGoldenRecord],
 * and [mergeUnifiedEpisodes]. All intermediate helpers are private.
 */
object SeemaRrfMerger {

    // ─────────────────────────────────────────────────────────────────────
    //  Deterministic Local Canonical ID
    //
    //  The id is byte-stable: same titles + year ⇒ same id on every run.
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Builds a deterministic canonical ID for media without a TMDB ID.
     *
     * Format: `local:<mediatype>:<slug>` where:
     * - `<slug>` is built from the English title when present, otherwise from
     *   an ASCII skeleton of the Arabic title
     *   (`SeemaTitleNormalizer.transliterateArabicToLatinSkeleton(titleAr)`),
     *   or from `untitled` when that is empty too. If nothing is left after
     *   slugging, `media` is used.
     * - **When English title is empty AND Arabic title is present**, a stable
     *   8-hex `_<sha256>` suffix of the Arabic title is appended so distinct
     *   Arabic titles that produce identical skeletons do not collide.
     * - The year is appended as `_YYYY` when known.
     */
    fun buildDeterministicLocalCanonicalId(
        mediaType: SeemaMediaType,
        titleEnNorm: String,
        titleArNorm: String,
        releaseYear: Int?
    ): String {
        // Pick the slug source: English first, Arabic skeleton second.
        val baseAsciiSource = titleEnNorm.ifEmpty {
            val skeleton = SeemaTitleNormalizer.transliterateArabicToLatinSkeleton(titleArNorm)
            skeleton.ifEmpty { "untitled" }
        }

        // Slug the ASCII source: lowercase, replace runs of non-alnum with `_`,
        // strip leading/trailing `_`, cap to 72 chars.
        val sanitized = NON_SLUG_RE.replace(baseAsciiSource.lowercase(), "_")
        // Trimming runs before the 72-char cap. A title made only of punctuation leaves nothing
        // and falls back to "media".
        val cleanBase = EDGE_UNDERSCORE_RE.replace(sanitized, "")
            .take(72)
            .ifEmpty { "media" }

        // Anti-collision: when EN is empty but AR is present, append an 8-hex
        // SHA-256 suffix so two distinct Arabic-titled entries with the same
        // skeleton do not collapse onto one canonical id.
        val hashSuffix = if (titleEnNorm.isEmpty() && titleArNorm.isNotEmpty()) {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(titleArNorm.toByteArray(Charsets.UTF_8))
            // Only the first 4 digest bytes are used, giving 8 lowercase hex chars. "%02x" keeps
            // negative bytes as two digits.
            val hex = bytes.joinToString("") { "%02x".format(it) }.take(8)
            "_$hex"
        } else ""

        // The year is appended, for example titleEn "The Matrix!" and 1999 give the slug
        // "the_matrix_1999".
        val yearSuffix = if (releaseYear != null) "_$releaseYear" else ""
        val slug = (cleanBase + hashSuffix + yearSuffix).take(120)
        return "local:${mediaType.wireValue}:$slug"
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Golden Record Synthesis
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Synthesises a single unified golden record from a fusion cluster.
     * Every atomic field is resolved independently.
     *
     * Resolution order:
     *  - title_ar / title_en : explicitly tagged field first; otherwise the
     *                          entity's normalized title.
     *  - poster/backdrop/logo/trailer : TMDB CDN URL wins over server-specific
     *  - poster_tmdb_hash : extracted from the CDN URL, else first known hash
     *  - overviews : first non-empty
     *  - rating : first non-null
     *  - genres/alt_titles/cast : union, deduped
     *  - source_bindings : union sorted by (confidence DESC, priority DESC)
     *  - canonical_id : TMDB id when known, otherwise deterministic-local
     */
    fun synthesizeGoldenRecord(
        clusterMembers: List<ClusteredEntityMember>,
        rrfScore: Double = 0.0
    ): UnifiedMediaCard {
        // primary[0] below relies on this; an empty cluster throws IllegalArgumentException.
        require(clusterMembers.isNotEmpty()) { "Cluster must contain at least one member." }

        // Order members by source priority weight (descending, with a small
        // tolerance), then members with a TMDB id first, then section rank ascending.
        val primary: List<ClusteredEntityMember> = clusterMembers.sortedWith(
            Comparator<ClusteredEntityMember> { a, b ->
                val wDiff = b.entity.input.sourcePriorityWeight - a.entity.input.sourcePriorityWeight
                // Weights within 1e-6 count as equal. A positive difference means b is heavier,
                // and returning 1 puts b first, so heavier sources lead.
                if (abs(wDiff) > 1e-6) {
                    if (wDiff > 0.0) 1 else -1
                } else {
                    val idDiff = (if (b.entity.tmdbId != null) 1 else 0) - (if (a.entity.tmdbId != null) 1 else 0)
                    // When weights tie, members with a TMDB id come first, then lower rank; a
                    // missing rank sorts as 9999, after any real rank.
                    if (idDiff != 0) idDiff
                    else (a.entity.input.rank ?: 9999) - (b.entity.input.rank ?: 9999)
                }
            }
        )
        val first = primary[0]

        // Anime is the most specific serving class — prefer it when any
        // member says anime.
        val anyAnime = primary.any { it.entity.input.mediaType == SeemaMediaType.ANIME }
        // Any anime member makes the whole card anime, which also changes the type segment of the
        // canonical id.
        val mediaType = if (anyAnime) SeemaMediaType.ANIME else first.entity.input.mediaType

        // Each id and the year are taken independently from the first member that has one, so they
        // can come from different members.
        val tmdbId = primary.firstNotNullOfOrNull { it.entity.tmdbId }
        val imdbId = primary.firstNotNullOfOrNull { it.entity.imdbId }
        val releaseYear = primary.firstNotNullOfOrNull { it.entity.year }

        // AR/EN: an explicitly tagged title field wins; otherwise fall back to
        // the entity's normalized title.
        val bestArMember = primary.firstOrNull {
            !it.entity.input.titleAr.isNullOrBlank()
        } ?: primary.firstOrNull { it.entity.titleArNorm.isNotEmpty() }
        val titleAr = bestArMember?.entity?.input?.titleAr?.trim()?.takeIf { it.isNotEmpty() }
            ?: bestArMember?.entity?.titleArNorm?.takeIf { it.isNotEmpty() }

        val bestEnMember = primary.firstOrNull {
            !it.entity.input.titleEn.isNullOrBlank()
        } ?: primary.firstOrNull { it.entity.titleEnNorm.isNotEmpty() }
        val titleEn = bestEnMember?.entity?.input?.titleEn?.trim()?.takeIf { it.isNotEmpty() }
            ?: bestEnMember?.entity?.titleEnNorm?.takeIf { it.isNotEmpty() }

        // Canonical id: TMDB when known, otherwise a stable key built from the
        // normalized titles + year.
        val canonicalId: String = if (tmdbId != null) {
            "tmdb:${mediaType.wireValue}:${tmdbId}"
        } else {
            // The local id is built from normalized titles, not the trimmed display titles, so it
            // stays stable when display spellings differ.
            buildDeterministicLocalCanonicalId(
                mediaType = mediaType,
                titleEnNorm = bestEnMember?.entity?.titleEnNorm ?: "",
                titleArNorm = bestArMember?.entity?.titleArNorm ?: "",
                releaseYear = releaseYear
            )
        }

        // Image URLs: TMDB CDN preferred.
        val posterUrl = pickBestUrl(primary) { it.input.posterUrl }
        val backdropUrl = pickBestUrl(primary) { it.input.backdropUrl }
        val logoUrl = pickBestUrl(primary) { it.input.logoUrl }
        val trailerUrl = pickBestUrl(primary) { it.input.trailerUrl }

        // poster_tmdb_hash — first try from the resolved posterUrl.
        val tmdbPosterHash = SeemaTitleNormalizer.extractTmdbPosterHash(posterUrl)
            ?: primary.firstNotNullOfOrNull { it.entity.posterHash }

        // Overviews.
        val overviewAr = primary.firstNotNullOfOrNull {
            it.entity.input.overviewAr?.trim()?.takeIf { s -> s.isNotEmpty() }
        }
        val overviewEn = primary.firstNotNullOfOrNull {
            it.entity.input.overviewEn?.trim()?.takeIf { s -> s.isNotEmpty() }
        }

        val rating = primary.firstNotNullOfOrNull { it.entity.rating }

        // Matching is case-insensitive after trimming; the first spelling seen is kept and blanks
        // are dropped.
        val genres = dedupeStrings(primary.map { it.entity.input.genres })
        val altTitles = dedupeStrings(primary.map { it.entity.input.altTitles })
        val cast = dedupeStrings(primary.map { it.entity.input.cast })

        // Source bindings — dedupe by (sourceKey, externalUrl), keep the
        // highest-confidence binding.
        val bindingsMap = LinkedHashMap<String, UnifiedSourceBinding>()
        for (item in primary) {
            val sKey = item.entity.input.sourceKey.ifBlank { item.entity.input.sourceId ?: "unknown" }
            val url = item.entity.input.externalUrl
            // A null externalUrl interpolates as "null", so all url-less entries from one source
            // share a single binding.
            val dedupeKey = "$sKey::$url"
            val candidate = UnifiedSourceBinding(
                sourceKey = sKey,
                sourceId = item.entity.input.sourceId,
                externalUrl = url,
                externalId = item.entity.input.externalId,
                confidenceScore = round3(item.confidenceScore),
                matchMethod = item.matchMethod,
                rank = item.entity.input.rank,
                priorityWeight = item.entity.input.sourcePriorityWeight
            )
            val existing = bindingsMap[dedupeKey]
            // The comparison is strict, so on equal confidence the earlier, higher-priority member
            // keeps the binding. Confidence is already rounded to three decimals here.
            if (existing == null || candidate.confidenceScore > existing.confidenceScore) {
                bindingsMap[dedupeKey] = candidate
            }
        }
        // sortedWith is stable, so bindings that tie on confidence and weight keep member priority
        // order.
        val sourceBindings = bindingsMap.values.sortedWith(
            compareByDescending<UnifiedSourceBinding> { it.confidenceScore }
                .thenByDescending { it.priorityWeight }
        )

        // display_title — prefer Arabic; fall back to English; fall back to canonical id.
        val rawTitle = first.entity.input.title.ifBlank { canonicalId }
        // The Arabic title leads display and English leads englishTitle; each falls back to the
        // other, then to the raw title or canonical id.
        val displayTitle = titleAr ?: titleEn ?: rawTitle
        val englishTitle = titleEn ?: titleAr ?: rawTitle

        // Counts distinct source keys among the deduped bindings, not cluster members.
        val distinctSources = sourceBindings.map { it.sourceKey }.toHashSet().size

        val quality = primary.firstNotNullOfOrNull {
            it.entity.input.quality?.trim()?.takeIf { s -> s.isNotEmpty() }
        }

        // When the chosen poster is not a TMDB CDN URL, carry the provider's
        // request headers alongside it so the image can be loaded the same way.
        // When the chosen poster is TMDB CDN, leave the dict empty.
        val posterHeaders: Map<String, String> = if (!isTmdbCdnUrl(posterUrl)) {
            // Prefers headers from a member whose own poster is the chosen one; otherwise the
            // first non-empty headers from any member.
            primary.firstOrNull { m ->
                val ip = m.entity.input
                ip.posterUrl?.trim() == posterUrl &&
                    ip.posterHeaders.isNotEmpty()
            }?.entity?.input?.posterHeaders ?: primary.firstNotNullOfOrNull { m ->
                m.entity.input.posterHeaders.takeIf { it.isNotEmpty() }
            } ?: emptyMap()
        } else emptyMap()

        // Technical metadata: the first non-empty value across all cluster
        // members wins.
        val originalLanguage = primary.firstNotNullOfOrNull {
            it.entity.input.originalLanguage?.trim()?.lowercase()?.takeIf { s -> s.isNotEmpty() }
        }
        val runtimeMinutes = primary.firstNotNullOfOrNull {
            // A zero or negative runtime counts as unknown.
            it.entity.input.runtimeMinutes?.takeIf { m -> m > 0 }
        }

        return UnifiedMediaCard(
            canonicalId = canonicalId,
            mediaType = mediaType,
            tmdbId = tmdbId,
            imdbId = imdbId,
            titleAr = titleAr,
            titleEn = titleEn,
            displayTitleAr = displayTitle,
            displayTitleEn = englishTitle,
            overviewAr = overviewAr,
            overviewEn = overviewEn,
            posterUrl = posterUrl,
            tmdbPosterHash = tmdbPosterHash,
            backdropUrl = backdropUrl,
            logoUrl = logoUrl,
            trailerUrl = trailerUrl,
            releaseYear = releaseYear,
            rating = rating,
            genres = genres,
            altTitles = altTitles,
            cast = cast,
            rrfScore = round6(rrfScore),
            sourceCount = distinctSources,
            sourceBindings = sourceBindings,
            qualityLabel = quality,
            posterHeaders = posterHeaders,
            originalLanguage = originalLanguage,
            runtimeMinutes = runtimeMinutes
        )
    }

    /**
     * A TMDB CDN URL from any member beats a non-TMDB URL from a higher-priority member; otherwise
     * the first non-empty trimmed URL wins.
     */
    private fun pickBestUrl(
        primary: List<ClusteredEntityMember>,
        selector: (PreparedEntity) -> String?
    ): String? {
        // TMDB CDN first.
        primary.firstOrNull { isTmdbCdnUrl(selector(it.entity)) }?.let {
            return selector(it.entity)?.trim()
        }
        primary.forEach { member ->
            val url = selector(member.entity)?.trim()
            if (!url.isNullOrEmpty()) return url
        }
        return null
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Reciprocal Rank Fusion
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Runs Reciprocal Rank Fusion over the supplied multi-source ranked
     * lists and returns the global ordered feed of canonical items.
     *
     * Duplicate `canonical_id` values are suffixed (`#2`, `#3`, …) so the
     * feed never drops distinct entries that share a synthetic key.
     */
    fun computeRrfRanking(
        sourceLists: List<RankedSourceList>,
        sectionSourceWeights: Map<String, Double> = emptyMap(),
        k: Int = 60,
    ): List<UnifiedMediaCard> {
        // k is clamped to at least 1, so with ranks starting at 1 the denominator is always at
        // least 2.
        val safeK = max(1, k)

        val mergeInputs: MutableList<MergeableEntityInput> = mutableListOf()
        sourceLists.forEach { list ->
            val weight = sectionSourceWeights[list.sourceKey]
                ?: list.sourceId?.let { sectionSourceWeights[it] }
                ?: list.priorityWeight
            // Rank is the 1-based position in the source list and replaces any rank the item
            // already carried.
            list.items.forEachIndexed { idx, item ->
                mergeInputs.add(item.copy(
                    sourceKey = item.sourceKey.ifBlank { list.sourceKey },
                    sourceId = item.sourceId ?: list.sourceId,
                    sourcePriorityWeight = weight,
                    rank = idx + 1
                ))
            }
        }

        if (mergeInputs.isEmpty()) return emptyList()

        val clusters = SeemaEntityMatcher.clusterMultiSourceItems(mergeInputs)

        val mergedCards: List<UnifiedMediaCard> = clusters.map { cluster ->
            val bestRankAndWeightPerSource = HashMap<String, Pair<Int, Double>>()
            for (member in cluster.members) {
                val sKey = member.entity.input.sourceKey.ifBlank { "unknown" }
                // A member with no rank counts as rank 1, the strongest position.
                val rank = member.entity.input.rank ?: 1
                val sWeight = run {
                    val raw = (sectionSourceWeights[sKey]
                        ?: member.entity.input.sourceId?.let { sectionSourceWeights[it] }
                        ?: member.entity.input.sourcePriorityWeight)
                    // Negative weights are clamped to zero, so a source can add nothing but never
                    // lowers a score.
                    max(0.0, raw)
                }
                val existing = bestRankAndWeightPerSource[sKey]
                // Only a source's best (lowest) rank counts, together with the weight seen at that
                // rank, so several items from one source in a cluster add one term, not several.
                if (existing == null || rank < existing.first) {
                    bestRankAndWeightPerSource[sKey] = Pair(rank, sWeight)
                }
            }

            // Each source adds weight / (k + best rank). With k = 60 and weight 1.0, ranks 1 and 3
            // from two sources give 1/61 + 1/63 ≈ 0.016393 + 0.015873 = 0.032266.
            val rrfScore = bestRankAndWeightPerSource.values.sumOf { (rank, weight) ->
                weight / (safeK + rank).toDouble()
            }

            synthesizeGoldenRecord(cluster.members, rrfScore)
        }

        // Scores were rounded to six decimals in synthesizeGoldenRecord, so clusters whose raw
        // scores differ only past that point tie here and fall through to sourceCount, rating,
        // year and finally canonicalId, which makes the order deterministic.
        val sortedCards = mergedCards.sortedWith(
            compareByDescending<UnifiedMediaCard> { it.rrfScore }
                .thenByDescending { it.sourceCount }
                .thenByDescending { it.rating ?: -1.0 }
                .thenByDescending { it.releaseYear ?: -1 }
                .thenBy { it.canonicalId }
        )

        // The first card keeps the base id; subsequent same-id cards get
        // ordinal suffixes so all of them remain visible.
        val seenIds = HashMap<String, Int>(sortedCards.size * 2)
        // Suffixing runs after sorting, so the highest-ranked card keeps the bare id and later
        // duplicates become "<id>#2", "<id>#3" in feed order.
        return sortedCards.map { card ->
            val n = (seenIds[card.canonicalId] ?: 0) + 1
            seenIds[card.canonicalId] = n
            if (n == 1) card else card.copy(canonicalId = "${card.canonicalId}#$n")
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Episode Merge
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Per-episode merge by `(season, episode)` with atomic field resolution
     * across every source carrying episode metadata for one parent series.
     * Unique episodes from any source appear in the unified list.
     */
    fun mergeUnifiedEpisodes(sourceEpisodeLists: List<List<SourceEpisodeInput>>): List<UnifiedEpisode> {
        val groups = LinkedHashMap<Pair<Int, Int>, MutableList<SourceEpisodeInput>>()
        sourceEpisodeLists.forEach { list ->
            list.forEach { ep ->
                val key = Pair(max(0, ep.seasonNumber), max(0, ep.episodeNumber))
                groups.getOrPut(key) { mutableListOf<SourceEpisodeInput>() }.add(ep)
            }
        }

        return groups.map { (key, items) ->
            val sorted = items.sortedByDescending { it.priorityWeight }
            val sources = LinkedHashMap<String, UnifiedEpisodeSourceRef>()
            sorted.forEach { ep ->
                val dedupeKey = "${ep.sourceKey}::${ep.externalUrl}"
                // The first entry per (sourceKey, externalUrl) is kept, which is the
                // highest-priority one.
                if (!sources.containsKey(dedupeKey)) {
                    sources[dedupeKey] = UnifiedEpisodeSourceRef(
                        sourceKey = ep.sourceKey,
                        sourceId = ep.sourceId,
                        externalUrl = ep.externalUrl,
                        externalId = ep.externalId,
                        audioHint = ep.audioHint,
                        priorityWeight = ep.priorityWeight
                    )
                }
            }

            // A TMDB still from any source wins over a non-TMDB still from a higher-priority
            // source.
            val tmdbStillUrl = sorted
                .firstOrNull { isTmdbCdnUrl(it.stillUrl) }
                ?.stillUrl
                ?.trim()
            val stillUrl = tmdbStillUrl
                ?: sorted.firstNotNullOfOrNull {
                    it.stillUrl?.trim()?.takeIf { s -> s.isNotEmpty() }
                }

            val thumbnailHeaders: Map<String, String> = if (!isTmdbCdnUrl(stillUrl)) {
                sorted.firstOrNull { ep ->
                    ep.stillUrl?.trim() == stillUrl &&
                        ep.thumbnailHeaders.isNotEmpty()
                }?.thumbnailHeaders ?: sorted.firstNotNullOfOrNull { ep ->
                    ep.thumbnailHeaders.takeIf { it.isNotEmpty() }
                } ?: emptyMap()
            } else emptyMap()

            val titleAr = sorted.firstNotNullOfOrNull {
                it.titleAr?.trim()?.takeIf { s -> s.isNotEmpty() }
            }
            val titleEn = sorted.firstNotNullOfOrNull {
                it.titleEn?.trim()?.takeIf { s -> s.isNotEmpty() }
            }
            val overviewAr = sorted.firstNotNullOfOrNull {
                it.overviewAr?.trim()?.takeIf { s -> s.isNotEmpty() }
            }
            val overviewEn = sorted.firstNotNullOfOrNull {
                it.overviewEn?.trim()?.takeIf { s -> s.isNotEmpty() }
            }
            val airDate = sorted.firstNotNullOfOrNull {
                it.airDate?.trim()?.takeIf { s -> s.isNotEmpty() }
            }
            val runtimeMinutes = sorted.firstNotNullOfOrNull { ep ->
                ep.runtimeMinutes?.takeIf { it > 0 }
            }

            UnifiedEpisode(
                seasonNumber = key.first,
                episodeNumber = key.second,
                titleAr = titleAr,
                titleEn = titleEn,
                overviewAr = overviewAr,
                overviewEn = overviewEn,
                stillUrl = stillUrl,
                thumbnailHeaders = thumbnailHeaders,
                airDate = airDate,
                runtimeMinutes = runtimeMinutes,
                sources = sources.values.toList()
            )
        }.sortedWith(
            compareBy<UnifiedEpisode> { it.seasonNumber }
                .thenBy { it.episodeNumber }
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────

    private fun isTmdbCdnUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // This is a substring check, so the marker can appear anywhere in the URL.
        return url.contains("image.tmdb.org/t/p/")
    }

    private fun dedupeStrings(lists: List<List<String>>): List<String> {
        val seen = HashSet<String>()
        val out = mutableListOf<String>()
        lists.forEach { list ->
            list.forEach { raw ->
                val trimmed = raw.trim()
                if (trimmed.isNotEmpty()) {
                    val lower = trimmed.lowercase()
                    if (seen.add(lower)) out.add(trimmed)
                }
            }
        }
        return out
    }

    /**
     * Rounds half away from zero to three decimals, for example 0.12345 becomes 0.123.
     */
    private fun round3(v: Double): Double = kotlin.math.round(v * 1000.0) / 1000.0
    private fun round6(v: Double): Double = kotlin.math.round(v * 1_000_000.0) / 1_000_000.0

    // Pre-compiled regexes for the slug pipeline — avoids per-call alloc.
    private val NON_SLUG_RE: Regex = "[^a-z0-9]+".toRegex()
    private val EDGE_UNDERSCORE_RE: Regex = "^_+|_+$".toRegex()
}
