/*
 * Groups catalogue entries from several providers into clusters that likely describe the same
 * title, and scores how alike any two entries are. prepareEntity turns each input into a
 * PreparedEntity with normalized Arabic and English titles, a transliteration, phonetic skeletons,
 * cleaned ids, a poster hash, genre and cast sets and a checked rating. scorePreparedEntities
 * rejects pairs whose media types are incompatible or whose external ids conflict. It merges pairs
 * with equal ids or poster hash outright, and otherwise blends title, year, type, metadata and
 * rating similarity into a score compared against two thresholds. clusterMultiSourceItems first
 * joins items sharing an id or poster hash, then scores only pairs that share a blocking key. It
 * unites auto-merge pairs in a disjoint set that refuses groups with conflicting ids or a year
 * span over one.
 */
package com.evnovia.app.core.merge

import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.SeemaMediaType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Keeps no mutable state of its own; each clustering call builds its own disjoint set, id maps and
 * buckets, and the similarity helpers use only local arrays.
 */
object SeemaEntityMatcher {

    /**
     * Scores at or above 0.86 become AUTO_MERGE, scores from 0.72 up to below 0.86 become
     * VERIFY_SECONDARY, and lower scores become DISTINCT.
     */
    const val AUTO_MERGE_THRESHOLD = 0.86
    const val VERIFY_SECONDARY_THRESHOLD = 0.72

    /**
     * The five weights sum to 1.0, so with every component in 0..1 the blended score also stays in
     * 0..1 before vetoes and clamping.
     */
    const val WEIGHT_TITLE = 0.45
    const val WEIGHT_YEAR = 0.25
    const val WEIGHT_TYPE = 0.15
    const val WEIGHT_VISUAL_META = 0.10
    const val WEIGHT_RATING = 0.05

    /**
     * Fuzzy blocking buckets with more than 60 members are skipped whole, which bounds the work to
     * 60*59/2 = 1770 comparisons per bucket; exact full-title buckets have no cap.
     */
    private const val MAX_BUCKET_SIZE = 60

    /**
     * Tokens in this set get weight 0.25 in softTfIdfSimilarity, so shared filler words add little
     * to the score.
     */
    private val SOFT_TFIDF_STOPWORDS: Set<String> = setOf(
        "the",
        "a",
        "an",
        "of",
        "and",
        "in",
        "on",
        "at",
        "to",
        "for",
        "with",
        "في",
        "من",
        "علي",
        "الي",
        "عن",
        "مع",
        "و",
        "او",
        "ثم",
        "ما",
        "لا",
    )

    /**
     * Returns 1 minus the edit distance divided by the longer length. The equality check runs
     * first, so two empty strings give 1.0, while one empty string gives 0.0. Example: "kitten" vs
     * "sitting" has distance 3 and longer length 7, giving 1 - 3/7 ≈ 0.571.
     */
    fun levenshteinRatio(a: String, b: String): Double {
        if (a == b) return 1.0
        val lenA = a.length
        val lenB = b.length
        if (lenA == 0 || lenB == 0) return 0.0

        // Putting the shorter string on the inner loop keeps each row at n+1 ints.
        val shortStr = if (lenA > lenB) b else a
        val longStr = if (lenA > lenB) a else b
        val n = shortStr.length
        val m = longStr.length

        // Row zero holds the cost of building each prefix of the short string from nothing, which
        // is j insertions.
        var prev = IntArray(n + 1) { it }
        var curr = IntArray(n + 1)

        for (i in 1..m) {
            // Turning i characters of the long string into the empty prefix costs i deletions.
            curr[0] = i
            val chLong = longStr[i - 1]
            for (j in 1..n) {
                val cost = if (chLong == shortStr[j - 1]) 0 else 1
                val del = prev[j] + 1
                val ins = curr[j - 1] + 1
                val sub = prev[j - 1] + cost
                curr[j] = minOf(del, ins, sub)
            }
            // Swapping the rows avoids a new allocation per row. After the last swap the finished
            // row sits in prev, which is why the distance is read from prev.
            val tmp = prev
            prev = curr
            curr = tmp
        }

        val distance = prev[n]
        // The distance never exceeds m, so the ratio stays within 0..1.
        return 1.0 - (distance.toDouble() / m.toDouble())
    }

    /**
     * Jaro-Winkler with a prefix bonus of 0.1 per shared leading character, up to four. Empty
     * input returns 0.0 before the equality test, so two empty strings also give 0.0. Example:
     * "martha" vs "marhta" has 6 matches and 1 transposition, so jaro = (1 + 1 + 5/6)/3 ≈ 0.944.
     * The shared prefix "mar" lifts it to about 0.961.
     */
    fun jaroWinkler(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0

        val lenA = a.length
        val lenB = b.length
        // Characters count as matching only within this distance of each other. For a longer
        // length of 6 the window is 2, and for lengths 1 or 2 it is 0, so only same-position
        // characters can match.
        val matchWindow = maxOf(0, maxOf(lenA, lenB) / 2 - 1)

        val matchedA = BooleanArray(lenA)
        val matchedB = BooleanArray(lenB)
        var matches = 0

        // Each character of a greedily takes the first still-unused equal character of b inside
        // its window, so each character of b is matched at most once.
        for (i in 0 until lenA) {
            val start = maxOf(0, i - matchWindow)
            val end = minOf(lenB - 1, i + matchWindow)
            val chA = a[i]

            for (j in start..end) {
                if (!matchedB[j] && chA == b[j]) {
                    matchedA[i] = true
                    matchedB[j] = true
                    matches++
                    break
                }
            }
        }

        if (matches == 0) return 0.0

        // Matched characters of a and of b are walked in order and paired. Both sides hold the
        // same number of matches, so k stays inside b, and each out-of-order pair adds one
        // half-transposition.
        var transpositions = 0
        var k = 0
        for (i in 0 until lenA) {
            if (matchedA[i]) {
                while (k < lenB && !matchedB[k]) {
                    k++
                }

                if (a[i] != b[k]) {
                    transpositions++
                }
                k++
            }
        }

        val mD = matches.toDouble()
        val jaro = (mD / lenA.toDouble() + mD / lenB.toDouble() + (mD - transpositions / 2.0) / mD) / 3.0

        var prefix = 0
        val maxPrefix = minOf(4, minOf(lenA, lenB))
        while (prefix < maxPrefix && a[prefix] == b[prefix]) {
            prefix++
        }

        // The bonus is at most 4 * 0.1 = 0.4 of the remaining gap, so the result cannot exceed
        // 1.0.
        return jaro + prefix * 0.1 * (1.0 - jaro)
    }

    /**
     * Splits on the space character only and drops duplicate tokens. When the two token sets share
     * a token and one set contains the other, the result is 1.0. Example: "dark knight" vs "the
     * dark knight" returns 1.0 here.
     */
    fun tokenSetRatio(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0

        val tokensA = a.split(" ").filterTo(LinkedHashSet()) { it.isNotEmpty() }
        val tokensB = b.split(" ").filterTo(LinkedHashSet()) { it.isNotEmpty() }

        if (tokensA.isEmpty() || tokensB.isEmpty()) return 0.0

        val intersection = ArrayList<String>()
        val diffA = ArrayList<String>()
        val diffB = ArrayList<String>()

        for (tok in tokensA) {
            if (tokensB.contains(tok)) intersection.add(tok) else diffA.add(tok)
        }
        for (tok in tokensB) {
            if (!tokensA.contains(tok)) diffB.add(tok)
        }

        if (intersection.isNotEmpty()) {
            if (diffA.isEmpty() || diffB.isEmpty()) return 1.0
        }

        // Sorting each group makes the comparison ignore word order.
        intersection.sort()
        diffA.sort()
        diffB.sort()

        val t0 = intersection.joinToString(" ")
        // With no shared tokens, t0 is empty and t1 and t2 are just the sorted leftovers, so no
        // leading space is added.
        val t1 = if (intersection.isNotEmpty()) "$t0 ${diffA.joinToString(" ")}" else diffA.joinToString(" ")
        val t2 = if (intersection.isNotEmpty()) "$t0 ${diffB.joinToString(" ")}" else diffB.joinToString(" ")

        // Without a common core only the two leftover strings are compared. Otherwise the best of
        // the three pairings wins, so a strong shared core can lift the score.
        return if (t0.isEmpty()) {
            levenshteinRatio(t1, t2)
        } else {
            maxOf(
                levenshteinRatio(t0, t1),
                levenshteinRatio(t0, t2),
                levenshteinRatio(t1, t2),
            )
        }
    }

    /**
     * A cosine-style score in which tokens pair up fuzzily. Each token of a takes its best partner
     * in b whose Jaro-Winkler is at least tokenThreshold, and adds the product of both normalized
     * weights and that similarity. A token of b may serve several tokens of a, so the sum is
     * clamped to 1. Example: "batman" vs "batman begins" uses weights of 1.35 each, giving
     * 1.35/1.35 * 1.35/1.909 ≈ 0.707.
     */
    fun softTfIdfSimilarity(a: String, b: String, tokenThreshold: Double = 0.85): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0

        val tokensA = a.split(" ").filter { it.isNotEmpty() }.distinct()
        val tokensB = b.split(" ").filter { it.isNotEmpty() }.distinct()
        if (tokensA.isEmpty() || tokensB.isEmpty()) return 0.0

        // Weights depend only on token length and the stopword set, not on any corpus statistics.
        // Tokens of 1–2 characters get 0.60, 3–4 characters get 1.0, and longer ones get 1.35.
        fun tokenWeight(tok: String): Double {
            if (SOFT_TFIDF_STOPWORDS.contains(tok)) return 0.25
            return if (tok.length <= 2) 0.60 else if (tok.length <= 4) 1.0 else 1.35
        }

        val weightsA = DoubleArray(tokensA.size) { tokenWeight(tokensA[it]) }
        val weightsB = DoubleArray(tokensB.size) { tokenWeight(tokensB[it]) }
        val normA = sqrt(weightsA.sumOf { it * it })
        val normB = sqrt(weightsB.sumOf { it * it })
        if (normA <= 0.0 || normB <= 0.0) return 0.0

        var sum = 0.0
        for (i in tokensA.indices) {
            val tokA = tokensA[i]
            var bestSim = 0.0
            var bestWeightB = 0.0
            for (j in tokensB.indices) {
                val sim = if (tokA == tokensB[j]) 1.0 else jaroWinkler(tokA, tokensB[j])
                // The strict comparison keeps the first of several equally good partners, and that
                // partner's weight is the one used.
                if (sim >= tokenThreshold && sim > bestSim) {
                    bestSim = sim
                    bestWeightB = weightsB[j]
                }
            }
            if (bestSim >= tokenThreshold) {
                sum += (weightsA[i] / normA) * (bestWeightB / normB) * bestSim
            }
        }
        return sum.coerceIn(0.0, 1.0)
    }

    /** Symmetric multi-token coverage that does not only match from the smaller token side. */
    fun symmetricTitleSimilarity(a: String, b: String): Double {
        // Coverage counts, for each token, its best Jaro-Winkler partner on the other side, but
        // only when that score is at least 0.86. Each side's coverage is that sum divided by its
        // token count, and their harmonic mean caps the better of the token-set and soft scores.
        // Example: "batman" vs "batman begins" gives coverages 1 and 0.5 and a harmonic mean of
        // 0.667. That caps the token-set score of 1.0 at 0.667.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        val tokensA = a.split(" ").filter { it.isNotEmpty() }.distinct()
        val tokensB = b.split(" ").filter { it.isNotEmpty() }.distinct()
        if (tokensA.isEmpty() || tokensB.isEmpty()) return 0.0

        val soft = softTfIdfSimilarity(a, b)
        val rawSet = tokenSetRatio(a, b)
        // With equal token counts the coverage cap is not applied at all.
        if (tokensA.size == tokensB.size) return maxOf(rawSet, soft)

        var matchedA = 0.0
        for (ta in tokensA) {
            var best = 0.0
            for (tb in tokensB) {
                val s = if (ta == tb) 1.0 else jaroWinkler(ta, tb)
                if (s > best) best = s
            }
            // Partners below 0.86 add nothing, so a token with no close partner lowers that side's
            // coverage.
            if (best >= 0.86) matchedA += best
        }
        var matchedB = 0.0
        for (tb in tokensB) {
            var best = 0.0
            for (ta in tokensA) {
                val s = if (tb == ta) 1.0 else jaroWinkler(tb, ta)
                if (s > best) best = s
            }
            if (best >= 0.86) matchedB += best
        }
        val covA = (matchedA / tokensA.size.toDouble()).coerceIn(0.0, 1.0)
        val covB = (matchedB / tokensB.size.toDouble()).coerceIn(0.0, 1.0)
        val symF1 = if (covA + covB > 0.0) (2.0 * covA * covB) / (covA + covB) else 0.0

        // Symmetric coverage blocks shorter/looser titles from inheriting much stronger
        // similarity from a much longer or more specific title.
        return if (minOf(tokensA.size, tokensB.size) <= 2) {
            minOf(maxOf(rawSet, soft), symF1)
        } else {
            // Titles of three or more tokens on both sides get 0.08 of slack above the harmonic
            // mean.
            minOf(maxOf(rawSet, soft), (symF1 + 0.08).coerceAtMost(1.0))
        }
    }

    /**
     * Returns true when a playable duration is implausible for the expected runtime: shorter
     * than two minutes, or further from the expected minutes than the allowed tolerance.
     * Live entries, unknown or sub-20-minute expected runtimes and non-positive durations are
     * never flagged.
     */
    fun isSuspiciousRuntimeMismatch(
        expectedMinutes: Int?,
        actualDurationMs: Long,
        mediaType: SeemaMediaType,
    ): Boolean {
        if (mediaType == SeemaMediaType.LIVE) return false
        val expected = expectedMinutes ?: return false
        if (expected < 20 || actualDurationMs <= 0L) return false
        // Any positive duration under 120000 ms counts as a mismatch, whatever the expected
        // runtime.
        if (actualDurationMs < 2L * 60_000L) return true
        val actualMin = actualDurationMs / 60_000.0
        val diff = abs(actualMin - expected)
        // Example: a 120-minute movie allows max(18, 30) = 30 minutes, so 90 minutes passes and 89
        // is flagged. A 45-minute episode allows max(16, 15.75) = 16.
        val allowedTolerance = if (mediaType == SeemaMediaType.MOVIE && expected >= 60) {
            maxOf(18.0, expected * 0.25)
        } else {
            maxOf(16.0, expected * 0.35)
        }
        return diff > allowedTolerance
    }

    /**
     * TV and ANIME score 0.8 against each other. Every other pair of different types scores 0.0,
     * which makes scorePreparedEntities return DISTINCT at once.
     */
    private fun computeTypeCompatibility(typeA: SeemaMediaType, typeB: SeemaMediaType): Double {
        if (typeA == typeB) return 1.0
        if ((typeA == SeemaMediaType.TV && typeB == SeemaMediaType.ANIME) ||
            (typeA == SeemaMediaType.ANIME && typeB == SeemaMediaType.TV)
        ) {
            return 0.8
        }
        return 0.0
    }

    /**
     * TV and ANIME share the "episodic" bucket, so they share id-map keys and blocking keys. The
     * when has no else branch, so adding a media type forces this mapping to be updated.
     */
    private fun getTypeBucket(mediaType: SeemaMediaType): String {
        return when (mediaType) {
            SeemaMediaType.MOVIE -> "movie"
            SeemaMediaType.TV, SeemaMediaType.ANIME -> "episodic"
            SeemaMediaType.LIVE -> "live"
        }
    }

    /**
     * An empty set on either side gives 0.0, so missing genres or cast never count as agreement.
     * Example: {drama, crime} vs {drama} gives 1/2 = 0.5.
     */
    private fun jaccardSimilarity(setA: Set<String>, setB: Set<String>): Double {
        if (setA.isEmpty() || setB.isEmpty()) return 0.0
        val (smaller, larger) = if (setA.size <= setB.size) setA to setB else setB to setA
        var intersection = 0
        for (item in smaller) {
            if (larger.contains(item)) intersection++
        }
        val union = setA.size + setB.size - intersection
        return if (union != 0) intersection.toDouble() / union.toDouble() else 0.0
    }

    /**
     * The primary title is title, or titleAr and then titleEn when title is blank. The index is
     * kept on the result so clustering can map entities back to input positions.
     */
    fun prepareEntity(input: MergeableEntityInput, index: Int = 0): PreparedEntity {
        val primaryRaw = input.title.ifBlank { input.titleAr ?: input.titleEn ?: "" }
        val norm = SeemaTitleNormalizer.extractAndNormalizeMediaTitle(primaryRaw, input.releaseYear, input.mediaType)

        // A separate title is normalized only when the primary title produced no text for that
        // script and the separate title differs from title.
        val dedicatedAr = if (norm.titleArNorm.isEmpty() && !input.titleAr.isNullOrBlank() && input.titleAr != input.title) {
            SeemaTitleNormalizer.extractAndNormalizeMediaTitle(input.titleAr, input.releaseYear, input.mediaType).titleArNorm
        } else {
            ""
        }

        val dedicatedEn = if (norm.titleEnNorm.isEmpty() && !input.titleEn.isNullOrBlank() && input.titleEn != input.title) {
            SeemaTitleNormalizer.extractAndNormalizeMediaTitle(input.titleEn, input.releaseYear, input.mediaType).titleEnNorm
        } else {
            ""
        }

        val titleArNorm = norm.titleArNorm.ifEmpty { dedicatedAr }
        val titleEnNorm = norm.titleEnNorm.ifEmpty { dedicatedEn }
        // A transliteration is built only for entities with Arabic text and no English text, so
        // scoring can compare them against the other side's English title.
        val translitEn = if (titleEnNorm.isEmpty() && titleArNorm.isNotEmpty()) {
            norm.translitEn.ifEmpty { SeemaTitleNormalizer.transliterateArabicToLatinSkeleton(titleArNorm) }
        } else {
            ""
        }

        // Phonetic skeletons come from the transliteration (Arabic side) and the English title.
        // Blocking and scoring compare them across scripts.
        val phoneticAr = if (translitEn.isNotEmpty()) SeemaTitleNormalizer.toPhoneticConsonantSkeleton(translitEn) else ""
        val phoneticEn = if (titleEnNorm.isNotEmpty()) SeemaTitleNormalizer.toPhoneticConsonantSkeleton(titleEnNorm) else ""

        val altTitlesNorm = input.altTitles.map { SeemaTitleNormalizer.normalizeArabicText(it) }.filter { it.isNotEmpty() }

        // An explicit hash wins after trimming and dropping a leading slash. A blank one falls
        // back to extracting a hash from posterUrl.
        val posterHash = input.tmdbPosterHash?.trim()?.removePrefix("/")?.takeIf { it.isNotEmpty() }
            ?: SeemaTitleNormalizer.extractTmdbPosterHash(input.posterUrl)

        // IMDb ids are lowercased so a difference in case alone does not look like a conflict.
        // TMDB ids of zero or below are treated as absent.
        val imdbId = input.imdbId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val tmdbId = input.tmdbId?.takeIf { it > 0 }

        val genresSet = input.genres.mapNotNull { g -> SeemaTitleNormalizer.normalizeArabicText(g).takeIf { it.isNotEmpty() } }.toHashSet()
        val castSet = input.cast.mapNotNull { c -> SeemaTitleNormalizer.normalizeArabicText(c).takeIf { it.isNotEmpty() } }.toHashSet()
        // NaN, infinite or out-of-range ratings become null, which later gives the neutral rating
        // similarity of 0.5.
        val rating = input.rating?.takeIf { !it.isInfinite() && !it.isNaN() && it in 0.0..10.0 }

        return PreparedEntity(
            index = index,
            input = input,
            norm = norm,
            titleArNorm = titleArNorm,
            titleEnNorm = titleEnNorm,
            translitEn = translitEn,
            phoneticAr = phoneticAr,
            phoneticEn = phoneticEn,
            altTitlesNorm = altTitlesNorm,
            year = norm.year,
            tmdbId = tmdbId,
            imdbId = imdbId,
            posterHash = posterHash,
            genresSet = genresSet,
            castSet = castSet,
            rating = rating,
        )
    }

    /**
     * Every key starts with the media bucket, so only entities in the same bucket ever share a
     * key. Full-title keys feed the exact buckets and all other keys feed the fuzzy ones. Example:
     * the English movie title "dark knight" yields movie:en_full:dark knight, movie:en_tok:dark,
     * movie:en_tok:knight and movie:en_pre:kni.
     */
    private fun collectBlockingKeys(e: PreparedEntity): Set<String> {
        val bucket = getTypeBucket(e.input.mediaType)
        val keys = HashSet<String>()

        if (e.titleArNorm.isNotEmpty()) {
            keys.add("$bucket:ar_full:${e.titleArNorm}")
            var longestAr = ""
            for (tok in e.titleArNorm.split(" ")) {
                if (tok.length >= 3) {
                    keys.add(bucket + ":ar_tok:" + tok)
                    // For tokens of five or more characters the leading "ال" is stripped before
                    // the longest token is chosen, so the prefix key comes from the stem.
                    val stem = if (tok.startsWith("ال") && tok.length >= 5) tok.substring(2) else tok
                    if (stem.length > longestAr.length) longestAr = stem
                }
            }
            if (longestAr.length >= 3) {
                keys.add(bucket + ":ar_pre:" + longestAr.substring(0, 3))
            }
        }

        if (e.titleEnNorm.isNotEmpty()) {
            keys.add("$bucket:en_full:${e.titleEnNorm}")
            var longestEn = ""
            for (tok in e.titleEnNorm.split(" ")) {
                if (tok.length >= 3) {
                    keys.add(bucket + ":en_tok:" + tok)
                    if (tok.length > longestEn.length) longestEn = tok
                }
            }
            if (longestEn.length >= 3) {
                keys.add(bucket + ":en_pre:" + longestEn.substring(0, 3))
            }
        }

        // Phonetic keys from both the Arabic and the English side share the ":phonetic:"
        // namespace. This lets an Arabic-only entity land in the same bucket as an English-titled
        // one.
        if (e.phoneticAr.length >= 3) {
            val spaceIdx = e.phoneticAr.indexOf(' ')
            val firstWord = if (spaceIdx == -1) e.phoneticAr else e.phoneticAr.substring(0, spaceIdx)
            if (firstWord.length >= 3) keys.add(bucket + ":phonetic:" + firstWord.substring(0, 3))
        }

        if (e.phoneticEn.length >= 3) {
            val spaceIdx = e.phoneticEn.indexOf(' ')
            val firstWord = if (spaceIdx == -1) e.phoneticEn else e.phoneticEn.substring(0, spaceIdx)
            if (firstWord.length >= 3) keys.add(bucket + ":phonetic:" + firstWord.substring(0, 3))
        }

        // Each alt-title token of three or more characters adds its first four characters as a
        // key.
        for (alt in e.altTitlesNorm) {
            for (tok in alt.split(" ")) {
                if (tok.length >= 3) {
                    val prefix = if (tok.length >= 4) tok.substring(0, 4) else tok
                    keys.add(bucket + ":alt:" + prefix)
                }
            }
        }

        return keys
    }

    fun scoreEntityMatch(
        rawA: MergeableEntityInput,
        rawB: MergeableEntityInput,
    ): EntityMatchScore {
        // Convenience wrapper that prepares both inputs on every call. Repeated comparisons are
        // cheaper through scorePreparedEntities with entities prepared once.
        val a = prepareEntity(rawA, 0)
        val b = prepareEntity(rawB, 1)
        return scorePreparedEntities(a, b)
    }

    /**
     * Checks run in a fixed order: type compatibility, conflicting TMDB id, conflicting IMDb id,
     * equal TMDB id, equal IMDb id, equal poster hash, then the fuzzy blend. Because conflicts are
     * tested first, an equal IMDb id cannot rescue a pair whose TMDB ids differ.
     */
    fun scorePreparedEntities(
        a: PreparedEntity,
        b: PreparedEntity,
    ): EntityMatchScore {
        val typeSim = computeTypeCompatibility(a.input.mediaType, b.input.mediaType)
        if (typeSim == 0.0) {
            return EntityMatchScore(
                score = 0.0,
                decision = MergeDecision.DISTINCT,
                matchMethod = BindingMatchMethod.NONE,
                signals = EntityMatchSignals(0.0, 0.0, 0.0, 0.0, 0.0, "media_type_mismatch"),
            )
        }

        if (a.tmdbId != null && b.tmdbId != null && a.tmdbId != b.tmdbId) {
            return EntityMatchScore(
                score = 0.0,
                decision = MergeDecision.DISTINCT,
                matchMethod = BindingMatchMethod.NONE,
                signals = EntityMatchSignals(0.0, 0.0, typeSim, 0.0, 0.0, "conflicting_tmdb_id"),
            )
        }

        if (a.imdbId != null && b.imdbId != null && a.imdbId != b.imdbId) {
            return EntityMatchScore(
                score = 0.0,
                decision = MergeDecision.DISTINCT,
                matchMethod = BindingMatchMethod.NONE,
                signals = EntityMatchSignals(0.0, 0.0, typeSim, 0.0, 0.0, "conflicting_imdb_id"),
            )
        }

        if (a.tmdbId != null && b.tmdbId != null && a.tmdbId == b.tmdbId) {
            return EntityMatchScore(
                score = 1.0,
                decision = MergeDecision.AUTO_MERGE,
                matchMethod = BindingMatchMethod.TMDB_ID,
                signals = EntityMatchSignals(1.0, 1.0, typeSim, 1.0, 1.0, null),
            )
        }

        if (a.imdbId != null && b.imdbId != null && a.imdbId == b.imdbId) {
            return EntityMatchScore(
                score = 1.0,
                decision = MergeDecision.AUTO_MERGE,
                matchMethod = BindingMatchMethod.IMDB_ID,
                signals = EntityMatchSignals(1.0, 1.0, typeSim, 1.0, 1.0, null),
            )
        }

        // An equal poster hash scores 0.99, which still clears the auto-merge threshold.
        if (a.posterHash != null && b.posterHash != null && a.posterHash == b.posterHash) {
            return EntityMatchScore(
                score = 0.99,
                decision = MergeDecision.AUTO_MERGE,
                matchMethod = BindingMatchMethod.POSTER_HASH,
                signals = EntityMatchSignals(1.0, 1.0, typeSim, 1.0, 1.0, null),
            )
        }

        val enTitleJaroWinkler = if (a.titleEnNorm.isNotEmpty() && b.titleEnNorm.isNotEmpty()) {
            jaroWinkler(a.titleEnNorm, b.titleEnNorm)
        } else {
            0.0
        }
        val softEn = if (a.titleEnNorm.isNotEmpty() && b.titleEnNorm.isNotEmpty()) {
            softTfIdfSimilarity(a.titleEnNorm, b.titleEnNorm)
        } else {
            0.0
        }
        // The English score is the better of Jaro-Winkler and soft TF-IDF, capped by the symmetric
        // similarity but never cut below 80% of that raw value. Example: a raw 0.95 with a
        // symmetric 0.60 ends at 0.76.
        val enSimRaw = max(enTitleJaroWinkler, softEn)
        val enSim = if (a.titleEnNorm.isNotEmpty() && b.titleEnNorm.isNotEmpty()) {
            minOf(enSimRaw, symmetricTitleSimilarity(a.titleEnNorm, b.titleEnNorm).coerceAtLeast(0.80 * enSimRaw))
        } else {
            0.0
        }

        val arSim = if (a.titleArNorm.isNotEmpty() && b.titleArNorm.isNotEmpty()) {
            symmetricTitleSimilarity(a.titleArNorm, b.titleArNorm)
        } else {
            0.0
        }

        // Alt titles of each side are compared with the other side's primary titles in both
        // directions. Alt titles are never compared with each other.
        var altSim = 0.0
        for (altB in b.altTitlesNorm) {
            if (a.titleArNorm.isNotEmpty()) {
                altSim = max(altSim, symmetricTitleSimilarity(a.titleArNorm, altB))
            }
            if (a.titleEnNorm.isNotEmpty()) {
                altSim = max(altSim, symmetricTitleSimilarity(a.titleEnNorm, altB))
            }
        }
        for (altA in a.altTitlesNorm) {
            if (b.titleArNorm.isNotEmpty()) {
                altSim = max(altSim, symmetricTitleSimilarity(altA, b.titleArNorm))
            }
            if (b.titleEnNorm.isNotEmpty()) {
                altSim = max(altSim, symmetricTitleSimilarity(altA, b.titleEnNorm))
            }
        }

        // Cross-script matching takes the better of transliteration-to-English and
        // phonetic-to-phonetic Jaro-Winkler. The 0.85 factor keeps this channel at or below 0.85.
        var translitSim = 0.0
        if (a.translitEn.isNotEmpty() && b.titleEnNorm.isNotEmpty()) {
            val directTranslit = jaroWinkler(a.translitEn, b.titleEnNorm)
            val phoneticSim = if (a.phoneticAr.length >= 3 && b.phoneticEn.length >= 3) {
                jaroWinkler(a.phoneticAr, b.phoneticEn)
            } else {
                0.0
            }
            translitSim = max(translitSim, max(directTranslit, phoneticSim) * 0.85)
        }
        if (b.translitEn.isNotEmpty() && a.titleEnNorm.isNotEmpty()) {
            val directTranslit = jaroWinkler(b.translitEn, a.titleEnNorm)
            val phoneticSim = if (b.phoneticAr.length >= 3 && a.phoneticEn.length >= 3) {
                jaroWinkler(b.phoneticAr, a.phoneticEn)
            } else {
                0.0
            }
            translitSim = max(translitSim, max(directTranslit, phoneticSim) * 0.85)
        }

        var titleSim = max(max(enSim, arSim), max(altSim, translitSim))
        var hardVeto: String? = null
        // Two movies with different sequel numbers get their title similarity cut to at most 0.70
        // and are tagged with a veto.
        if (a.input.mediaType == SeemaMediaType.MOVIE &&
            b.input.mediaType == SeemaMediaType.MOVIE &&
            a.norm.sequelNumber != b.norm.sequelNumber
        ) {
            titleSim = minOf(titleSim * 0.72, 0.70)
            hardVeto = "movie_sequel_mismatch"
        }

        // An unknown year on either side gives the neutral 0.5. A gap of 0 gives 1.0, a gap of 1
        // gives 0.75, and any larger gap gives 0.0.
        var yearSim = 0.5
        var yearDiff: Int? = null
        if (a.year != null && b.year != null) {
            yearDiff = kotlin.math.abs(a.year - b.year)
            yearSim = when {
                yearDiff == 0 -> 1.0
                yearDiff == 1 -> 0.75
                else -> 0.0
            }
        }

        // This signal is all or nothing: 1.0 when either the genre or the cast overlap reaches
        // 0.40, else 0.0.
        val visualMetaSim = if (jaccardSimilarity(a.genresSet, b.genresSet) >= 0.40 ||
            jaccardSimilarity(a.castSet, b.castSet) >= 0.40
        ) {
            1.0
        } else {
            0.0
        }

        // Example: ratings 7.0 and 8.5 differ by 1.5, giving 1 - 1.5/5 = 0.7. Gaps of 5 or more
        // give 0.
        val ratingSim = if (a.rating != null && b.rating != null) {
            1.0 - (min(kotlin.math.abs(a.rating - b.rating) / 5.0, 1.0))
        } else {
            0.5
        }

        // Example: a perfect title, same year, same type, no metadata overlap and no ratings give
        // 0.45 + 0.25 + 0.15 + 0 + 0.025 = 0.875, which is AUTO_MERGE. A one-year gap with the
        // same other signals gives 0.8125, which is VERIFY_SECONDARY.
        var score = titleSim * WEIGHT_TITLE +
            yearSim * WEIGHT_YEAR +
            typeSim * WEIGHT_TYPE +
            visualMetaSim * WEIGHT_VISUAL_META +
            ratingSim * WEIGHT_RATING

        // Any of these branches caps the score at 0.65, below the secondary threshold, and the
        // first veto reason set is kept. A two-year gap with a title of 0.95 or more escapes the
        // cap. Its year similarity of 0.0 still limits the score to 0.75, so it can never
        // auto-merge.
        if (yearDiff != null && yearDiff >= 2 && titleSim < 0.95) {
            score = min(score, 0.65)
            hardVeto = hardVeto ?: "year_gap_veto"
        } else if (yearDiff != null && yearDiff >= 3) {
            score = min(score, 0.65)
            hardVeto = hardVeto ?: "remake_year_gap_veto"
        } else if (hardVeto == "movie_sequel_mismatch") {
            score = min(score, 0.65)
        }

        score = score.coerceIn(0.0, 1.0)
        // Rounding to four decimals happens before the thresholds are applied, so 0.85996 becomes
        // 0.86 and auto-merges.
        score = round(score * 10000.0) / 10000.0

        val decision = when {
            score >= AUTO_MERGE_THRESHOLD -> MergeDecision.AUTO_MERGE
            score >= VERIFY_SECONDARY_THRESHOLD -> MergeDecision.VERIFY_SECONDARY
            else -> MergeDecision.DISTINCT
        }

        return EntityMatchScore(
            score = score,
            decision = decision,
            matchMethod = if (decision == MergeDecision.AUTO_MERGE) BindingMatchMethod.FUZZY_VERIFIED else BindingMatchMethod.NONE,
            signals = EntityMatchSignals(
                titleSim = round(titleSim * 10000.0) / 10000.0,
                yearSim = yearSim,
                typeSim = typeSim,
                visualOrMetaSim = visualMetaSim,
                ratingSim = round(ratingSim * 10000.0) / 10000.0,
                hardVeto = hardVeto,
            ),
        )
    }

    /**
     * Union-find over entity indices with per-set aggregates: year range, TMDB id and IMDb id.
     * Aggregates are read and written only at root indices, so values left at former roots go
     * stale and are never consulted.
     */
    private class GuardedDisjointSet(entities: Array<PreparedEntity>) {
        private val parent = IntArray(entities.size) { it }
        private val rank = IntArray(entities.size)
        private val minYear = arrayOfNulls<Int>(entities.size)
        private val maxYear = arrayOfNulls<Int>(entities.size)
        private val tmdbId = arrayOfNulls<Int>(entities.size)
        private val imdbId = arrayOfNulls<String>(entities.size)

        init {
            for (i in entities.indices) {
                val e = entities[i]
                minYear[i] = e.year
                maxYear[i] = e.year
                tmdbId[i] = e.tmdbId
                imdbId[i] = e.imdbId
            }
        }

        /**
         * The first pass finds the root and the second points every node on the path straight at
         * it, which shortens later lookups.
         */
        fun find(x: Int): Int {
            var root = x
            while (parent[root] != root) {
                root = parent[root]
            }
            var curr = x
            while (parent[curr] != root) {
                val next = parent[curr]
                parent[curr] = root
                curr = next
            }
            return root
        }

        /**
         * Lets the clustering loop skip a pair before scoring it. Equal roots return false because
         * the pair is already in one set. Unlike tryUnion, the year span is checked only when both
         * sets have known years.
         */
        fun canMergeRoots(rootA: Int, rootB: Int): Boolean {
            if (rootA == rootB) return false
            val tmdbA = tmdbId[rootA]
            val tmdbB = tmdbId[rootB]
            if (tmdbA != null && tmdbB != null && tmdbA != tmdbB) return false

            val imdbA = imdbId[rootA]
            val imdbB = imdbId[rootB]
            if (imdbA != null && imdbB != null && imdbA != imdbB) return false

            val minA = minYear[rootA]
            val minB = minYear[rootB]
            val maxA = maxYear[rootA]
            val maxB = maxYear[rootB]

            if (minA != null && minB != null && maxA != null && maxB != null) {
                val mergedMin = min(minA, minB)
                val mergedMax = max(maxA, maxB)
                if (mergedMax - mergedMin > 1) return false
            }

            return true
        }

        /**
         * Returns true when the two items end up in one set, including when they already were.
         * Example: sets spanning 2019–2019 and 2021–2021 give a span of 2, so they are rejected
         * for a fuzzy match but joined for an id match. After that, no set with a known year can
         * fuzzily join the widened range.
         */
        fun tryUnion(a: Int, b: Int, isDeterministicIdMatch: Boolean): Boolean {
            val rootA = find(a)
            val rootB = find(b)
            if (rootA == rootB) return true

            val tmdbA = tmdbId[rootA]
            val tmdbB = tmdbId[rootB]
            if (tmdbA != null && tmdbB != null && tmdbA != tmdbB) return false

            val imdbA = imdbId[rootA]
            val imdbB = imdbId[rootB]
            if (imdbA != null && imdbB != null && imdbA != imdbB) return false

            val minA = minYear[rootA]
            val minB = minYear[rootB]
            val maxA = maxYear[rootA]
            val maxB = maxYear[rootB]

            // When one side has no year, the merged range is the known side's range, so a yearless
            // set adopts it.
            val mergedMin = if (minA != null && minB != null) min(minA, minB) else (minA ?: minB)
            val mergedMax = if (maxA != null && maxB != null) max(maxA, maxB) else (maxA ?: maxB)

            if (!isDeterministicIdMatch && mergedMin != null && mergedMax != null) {
                if (mergedMax - mergedMin > 1) return false
            }

            val newRoot: Int
            val childRoot: Int
            when {
                // Union by rank hangs the shallower tree under the deeper one, and rank grows only
                // on ties.
                rank[rootA] < rank[rootB] -> {
                    newRoot = rootB
                    childRoot = rootA
                }
                rank[rootA] > rank[rootB] -> {
                    newRoot = rootA
                    childRoot = rootB
                }
                else -> {
                    newRoot = rootA
                    childRoot = rootB
                    rank[rootA]++
                }
            }

            parent[childRoot] = newRoot
            minYear[newRoot] = mergedMin
            maxYear[newRoot] = mergedMax
            // Conflicting ids were rejected above, so the two ids are either equal or one is null,
            // and the known id is carried to the new root.
            tmdbId[newRoot] = tmdbA ?: tmdbB
            imdbId[newRoot] = imdbA ?: imdbB

            return true
        }
    }

    /**
     * Runs three phases in order: unions on shared ids and poster hashes, then scoring within
     * exact full-title buckets, then scoring within fuzzy buckets. Clusters come out in the order
     * of their lowest input index, with members in input order.
     */
    fun clusterMultiSourceItems(items: List<MergeableEntityInput>): List<EntityCluster> {
        val n = items.size
        if (n == 0) return emptyList()

        val prepared = Array(n) { i ->
            prepareEntity(items[i], i)
        }

        val dsu = GuardedDisjointSet(prepared)
        // Confidence starts at 1.0 and drops only through fuzzy unions. The starting method
        // reflects the strongest identifier each item carries itself.
        val memberConfidence = DoubleArray(n) { 1.0 }
        val memberMethod = Array(n) { i ->
            val p = prepared[i]
            when {
                p.tmdbId != null -> BindingMatchMethod.TMDB_ID
                p.imdbId != null -> BindingMatchMethod.IMDB_ID
                p.posterHash != null -> BindingMatchMethod.POSTER_HASH
                else -> BindingMatchMethod.FUZZY_VERIFIED
            }
        }

        // Each map keeps the first index seen for a bucket-qualified key, and later items try to
        // join that index. If the union is refused, the later item is not stored, so further items
        // with the same key also try only the first.
        val byTmdb = HashMap<String, Int>(n)
        val byImdb = HashMap<String, Int>(n)
        val byPoster = HashMap<String, Int>(n)

        for (i in 0 until n) {
            val e = prepared[i]
            val bucket = getTypeBucket(e.input.mediaType)

            e.tmdbId?.let { id ->
                val k = "$bucket:$id"
                val existing = byTmdb[k]
                if (existing != null) {
                    if (dsu.tryUnion(existing, i, isDeterministicIdMatch = true)) {
                        memberConfidence[i] = 1.0
                        memberMethod[i] = BindingMatchMethod.TMDB_ID
                    }
                } else {
                    byTmdb[k] = i
                }
            }

            e.imdbId?.let { id ->
                val k = "$bucket:$id"
                val existing = byImdb[k]
                if (existing != null) {
                    if (dsu.tryUnion(existing, i, isDeterministicIdMatch = true)) {
                        memberConfidence[i] = max(memberConfidence[i], 1.0)
                        if (BindingMatchMethod.IMDB_ID.rank > memberMethod[i].rank) {
                            memberMethod[i] = BindingMatchMethod.IMDB_ID
                        }
                    }
                } else {
                    byImdb[k] = i
                }
            }

            e.posterHash?.let { hash ->
                val k = "$bucket:$hash"
                val existing = byPoster[k]
                if (existing != null) {
                    if (dsu.tryUnion(existing, i, isDeterministicIdMatch = true)) {
                        memberConfidence[i] = max(memberConfidence[i], 0.99)
                        if (BindingMatchMethod.POSTER_HASH.rank > memberMethod[i].rank) {
                            memberMethod[i] = BindingMatchMethod.POSTER_HASH
                        }
                    }
                } else {
                    byPoster[k] = i
                }
            }
        }

        // Full-title keys go to the exact buckets, which are never skipped for size, and every
        // other key goes to the fuzzy buckets.
        val exactBuckets = HashMap<String, MutableList<Int>>()
        val fuzzyBuckets = HashMap<String, MutableList<Int>>()

        for (i in 0 until n) {
            val keys = collectBlockingKeys(prepared[i])
            for (key in keys) {
                val bucketMap = if (key.contains(":ar_full:") || key.contains(":en_full:")) exactBuckets else fuzzyBuckets
                bucketMap.getOrPut(key) { mutableListOf() }.add(i)
            }
        }

        // For 0 <= a < b < n the key a*n + b is unique, so a pair found in several buckets is
        // scored once. Example: with n = 10 the pair (3, 7) has key 37. Pairs skipped by the root
        // check are not recorded and may be checked again in a later bucket.
        val comparedPairs = HashSet<Long>(n * 2)
        val nLong = n.toLong()

        fun processBucketMap(bucketMap: Map<String, List<Int>>, isExact: Boolean) {
            for (indices in bucketMap.values) {
                val size = indices.size
                if (size < 2) continue

                if (!isExact && size > MAX_BUCKET_SIZE) continue

                for (aIdx in 0 until size) {
                    val i = indices[aIdx]
                    val entI = prepared[i]

                    for (bIdx in aIdx + 1 until size) {
                        val j = indices[bIdx]

                        // Roots are looked up again for every pair because unions made earlier in
                        // the loop change them.
                        val rootI = dsu.find(i)
                        val rootJ = dsu.find(j)
                        if (!dsu.canMergeRoots(rootI, rootJ)) continue

                        val a = min(i, j)
                        val b = max(i, j)
                        val pairKey = a * nLong + b
                        if (!comparedPairs.add(pairKey)) continue

                        val entJ = prepared[j]
                        // Movies with different sequel numbers are skipped before scoring, because
                        // the sequel veto would keep them below the merge threshold anyway.
                        if (entI.input.mediaType == SeemaMediaType.MOVIE &&
                            entJ.input.mediaType == SeemaMediaType.MOVIE &&
                            entI.norm.sequelNumber != entJ.norm.sequelNumber
                        ) {
                            continue
                        }

                        val res = scorePreparedEntities(entI, entJ)
                        if (res.decision == MergeDecision.AUTO_MERGE) {
                            // A pair that matched on id or poster hash bypasses the year-span
                            // guard in tryUnion, the same as in the first phase.
                            val isDet = res.matchMethod == BindingMatchMethod.TMDB_ID ||
                                res.matchMethod == BindingMatchMethod.IMDB_ID ||
                                res.matchMethod == BindingMatchMethod.POSTER_HASH
                            if (dsu.tryUnion(i, j, isDet)) {
                                val method = if (res.matchMethod == BindingMatchMethod.NONE) BindingMatchMethod.FUZZY_VERIFIED else res.matchMethod
                                // Only the later member of the pair is marked, with its confidence
                                // lowered to the pair score. Its method is replaced when the new
                                // method's rank is at least as high.
                                memberConfidence[j] = min(memberConfidence[j], res.score)
                                if (method.rank >= memberMethod[j].rank) {
                                    memberMethod[j] = method
                                }
                            }
                        }
                    }
                }
            }
        }

        // Exact buckets run first, so full-title unions widen year ranges before the fuzzy phase.
        // The guards in that phase check those wider ranges.
        processBucketMap(exactBuckets, isExact = true)
        processBucketMap(fuzzyBuckets, isExact = false)

        val groups = LinkedHashMap<Int, MutableList<ClusteredEntityMember>>()

        for (i in 0 until n) {
            val root = dsu.find(i)
            groups.getOrPut(root) { mutableListOf() }.add(ClusteredEntityMember(prepared[i], memberConfidence[i], memberMethod[i]))
        }

        // The cluster method starts at FUZZY_VERIFIED and rises to the highest-ranked member
        // method. The cluster confidence is the largest member confidence.
        return groups.values.map { members ->
            var bestMethod = BindingMatchMethod.FUZZY_VERIFIED
            var maxConfidence = 0.0
            for (m in members) {
                if (m.matchMethod.rank > bestMethod.rank) bestMethod = m.matchMethod
                if (m.confidenceScore > maxConfidence) maxConfidence = m.confidenceScore
            }
            EntityCluster(
                members = members,
                bestMatchMethod = bestMethod,
                maxConfidence = maxConfidence,
            )
        }
    }
}

/**
 * A blank sourceKey falls back to sourceId, so the key is blank only when both are. A blank
 * sourceId becomes null, and the item's mediaType is passed on as is.
 */
fun ProviderSourceItem.toMergeableEntityInput(): MergeableEntityInput = MergeableEntityInput(
    sourceKey = sourceKey.ifBlank { sourceId },
    sourceId = sourceId.takeIf { it.isNotBlank() },
    sourcePriorityWeight = sourcePriorityWeight,
    externalUrl = externalUrl,
    externalId = externalId,
    mediaType = mediaType,
    title = title,
    titleAr = titleAr,
    titleEn = titleEn,
    altTitles = altTitles,
    overviewAr = overviewAr,
    overviewEn = overviewEn,
    releaseYear = releaseYear,
    tmdbId = tmdbId,
    imdbId = imdbId,
    posterUrl = posterUrl,
    backdropUrl = backdropUrl,
    logoUrl = logoUrl,
    trailerUrl = trailerUrl,
    tmdbPosterHash = null,
    rating = rating,
    genres = genres,
    cast = cast,
    rank = rank,
    quality = quality,
    posterHeaders = extraHeaders,
    originalLanguage = originalLanguage,
    runtimeMinutes = runtimeMinutes,
)
