/*
 * Every public entry point starts from normalizeArabicText, so all marker sets and ordinal tables
 * below are spelled in that normalized form (no hamza marks, teh marbuta as heh, lower case).
 * extractAndNormalizeMediaTitle tokenizes the normalized text, peels off markers, then derives the
 * Arabic part, the Latin part, the transliteration and the phonetic skeleton from what remains.
 * The object holds no mutable state, and its tables are private constants.
 */
package com.evnovia.app.core.merge

import com.evnovia.app.core.provider.model.SeemaMediaType
import java.text.Normalizer
import java.util.Calendar

/**
 * Title normalisation shared by entity matching, merging and local search.
 *
 * - [normalizeArabicText]: one spelling per letter (alef, yeh, teh marbuta), no diacritics or
 *   tatweel, ASCII digits, lower case, punctuation turned into single spaces.
 * - [extractAndNormalizeMediaTitle]: pulls year, season, episode, sequel, type and audio markers
 *   out of a raw source title and splits what is left into its Arabic and Latin parts.
 * - [transliterateArabicToLatinSkeleton] and [toPhoneticConsonantSkeleton]: an ASCII form of an
 *   Arabic title and a consonant skeleton, so the same title written in either script compares.
 */
object SeemaTitleNormalizer {

    /**
     * NFKD splits composed letters (hamza on alef, accented Latin letters) into a base letter plus
     * marks, which are then dropped. For example, "Spider-Man: Don't" becomes "spider man dont":
     * punctuation turns into spaces and apostrophes vanish without one.
     */
    fun normalizeArabicText(text: String): String {
        if (text.isBlank()) return ""
        val sb = StringBuilder(text.length)
        for (ch in Normalizer.normalize(text, Normalizer.Form.NFKD)) {
            when {
                // Harakat, hamza and madda marks (split off by NFKD), tatweel and apostrophes go.
                Character.getType(ch) == Character.NON_SPACING_MARK.toInt() -> Unit
                ch == '\u0640' || ch == '\'' || ch == '\u2019' || ch == '`' -> Unit
                // Arabic-Indic digits, and on the next line Extended (Persian) digits, map by
                // offset to ASCII, e.g. U+0663 becomes '3'.
                ch in '\u0660'..'\u0669' -> sb.append('0' + (ch - '\u0660'))
                ch in '\u06F0'..'\u06F9' -> sb.append('0' + (ch - '\u06F0'))
                // Alef wasla to alef, alef maksura to yeh and teh marbuta to heh, so spelling
                // variants compare equal.
                ch == '\u0671' -> sb.append('\u0627')
                ch == '\u0649' -> sb.append('\u064A')
                ch == '\u0629' -> sb.append('\u0647')
                Character.isLetterOrDigit(ch) -> sb.append(ch.lowercaseChar())
                else -> sb.append(' ')
            }
        }
        return WHITESPACE_RE.replace(sb, " ").trim()
    }

    /**
     * Example: "Breaking Bad S02E05 1080p" gives tokens [breaking, bad, s02e05, 1080p]. s02e05
     * sets season 2 and episode 5, 1080p is noise, and the kept words are "breaking bad" with no
     * year or sequel, typed TV.
     */
    fun extractAndNormalizeMediaTitle(
        rawTitle: String,
        year: Int? = null,
        type: SeemaMediaType? = null,
    ): NormalizedMediaTitle {
        val all = normalizeArabicText(rawTitle).split(' ').filter { it.isNotEmpty() }
        val kept = ArrayList<String>(all.size)
        var season: Int? = null
        var episode: Int? = null
        var audio: AudioHint? = null
        var detectedType: SeemaMediaType? = null
        var i = 0
        while (i < all.size) {
            val tok = all[i]
            // A season or episode word is consumed only when a count follows it. A bare "season"
            // matches no branch and stays in the title.
            val next = all.getOrNull(i + 1)?.let { parseCount(it) }
            val se = SEASON_EPISODE_RE.matchEntire(tok)
            when {
                // This i++ plus the one at the loop's end skips the number token.
                tok in SEASON_WORDS && next != null -> { season = next; i++ }
                tok in EPISODE_WORDS && next != null -> { episode = next; i++ }
                se != null -> {
                    season = se.groupValues[1].toInt()
                    // A token such as "s03" with no episode sets the season and leaves any episode
                    // found earlier.
                    episode = se.groupValues[2].toIntOrNull() ?: episode
                }
                tok in DUBBED_WORDS -> audio = AudioHint.DUBBED
                // Dubbed wins regardless of order: subbed is set only when nothing is set yet,
                // while dubbed overwrites.
                tok in SUBBED_WORDS -> if (audio == null) audio = AudioHint.SUBBED
                tok in TYPE_WORDS -> detectedType = detectedType ?: TYPE_WORDS[tok]
                tok in NOISE_WORDS -> Unit
                else -> kept.add(tok)
            }
            i++
        }

        // A 4-digit year after the first word is a release-year marker; a title that is itself a
        // year ("1917") keeps it.
        val maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1
        // Takes the last 4-digit year from 1900 to next year. Index 0 is excluded, so "1917" or
        // "2012 movie" keep it, while "dune 2021" gives year 2021 and words [dune].
        val yearIdx = kept.indexOfLast { it.length == 4 && it.toIntOrNull() in 1900..maxYear }
        val detectedYear = if (yearIdx > 0) kept.removeAt(yearIdx).toInt() else null
        // A title made only of markers falls back to all tokens, so the words are empty only for
        // blank input.
        val words = kept.ifEmpty { all }

        val partIdx = words.indexOfFirst { it in PART_WORDS }
        // The word after the first part word is parsed first. Otherwise the last word of a
        // multi-word title counts if it is 1..19 or a listed Roman numeral, e.g. "rocky ii" gives
        // 2. The number stays in the words.
        val sequel = words.getOrNull(partIdx + 1)?.takeIf { partIdx >= 0 }?.let { parseCount(it) }
            ?: words.lastOrNull()?.takeIf { words.size > 1 }?.let { last ->
                last.toIntOrNull()?.takeIf { it in 1..19 } ?: ROMAN_NUMERALS[last]
            }

        // Digit-only words go to both lists, so "الجزء 2" puts 2 in the Arabic part and in
        // otherWords.
        val arWords = words.filter { w -> w.any { isArabicLetter(it) } || w.all { it.isDigit() } }
        val otherWords = words.filter { w -> w.none { isArabicLetter(it) } }
        val hasArabic = words.any { w -> w.any { isArabicLetter(it) } }
        val titleArNorm = if (hasArabic) arWords.joinToString(" ") else ""
        // The Latin part is dropped only when Arabic is present and the non-Arabic words have no
        // letters, e.g. just digits.
        val titleEnNorm = if (!hasArabic || otherWords.any { w -> w.any { it.isLetter() } }) {
            otherWords.joinToString(" ")
        } else {
            ""
        }
        val translitEn = if (titleArNorm.isNotEmpty()) transliterateArabicToLatinSkeleton(titleArNorm) else ""

        return NormalizedMediaTitle(
            rawTitle = rawTitle,
            normalizedFull = words.joinToString(" "),
            titleArNorm = titleArNorm,
            titleEnNorm = titleEnNorm,
            translitEn = translitEn,
            phoneticSkeleton = toPhoneticConsonantSkeleton(titleEnNorm.ifEmpty { translitEn }),
            year = year ?: detectedYear,
            seasonNumber = season,
            episodeNumber = episode,
            sequelNumber = sequel,
            typeHint = type ?: detectedType ?: if (season != null || episode != null) SeemaMediaType.TV else null,
            audioHint = audio,
        )
    }

    /** Letter-by-letter ASCII form of an Arabic title; Latin letters, digits and spaces stay. */
    fun transliterateArabicToLatinSkeleton(text: String): String {
        val sb = StringBuilder()
        // The input is normalized again, so raw text is accepted as well, and accented Latin
        // letters lose their marks.
        for (ch in normalizeArabicText(text)) {
            val latin = ARABIC_TO_LATIN[ch]
            when {
                latin != null -> sb.append(latin)
                // Any other character, such as Cyrillic letters or symbols, is dropped. The
                // collapse below removes the gaps this leaves.
                ch in 'a'..'z' || ch in '0'..'9' || ch == ' ' -> sb.append(ch)
            }
        }
        return WHITESPACE_RE.replace(sb, " ").trim()
    }

    /**
     * Per word: sound-alike letters folded together (c/k/q, s/z, f/v/ph, b/p, g/j), vowels and
     * the weak letters h, w, y dropped, repeated letters collapsed.
     */
    fun toPhoneticConsonantSkeleton(text: String): String =
        text.lowercase().split(' ').mapNotNull { word ->
            var s = word.filter { it in 'a'..'z' || it in '0'..'9' }
            // Order matters: ph→f runs before p→b and ch→sh before [cq]→k. Example: "phoenix" →
            // "foenix" → "foeniks", which the loop reduces to "fnks".
            for ((from, to) in PHONETIC_RULES) s = from.replace(s, to)
            val out = StringBuilder()
            for (ch in s) {
                // Letters are compared with the last kept one, so a pair split by a dropped vowel
                // also merges, e.g. "anna" gives "n".
                if (ch !in "aeiouhwy" && out.lastOrNull() != ch) out.append(ch)
            }
            // A word left empty, such as "you", is dropped rather than leaving an empty slot.
            out.toString().takeIf { it.isNotEmpty() }
        }.joinToString(" ")

    /** The poster file name of a TMDB CDN image URL (its poster path without the slash). */
    fun extractTmdbPosterHash(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // Takes the first path segment after the size segment, up to ?, # or /, e.g.
        // ".../t/p/w500/abc.jpg?x=1" gives "abc.jpg".
        return TMDB_POSTER_RE.find(url)?.groupValues?.get(1)
    }

    private fun isArabicLetter(ch: Char): Boolean = ch in '\u0600'..'\u06FF' && ch.isLetter()

    /**
     * Tries a plain number in 0..9999, then an ordinal, then the ordinal without a trailing heh
     * (the normalized feminine ending), then a Roman numeral.
     */
    private fun parseCount(tok: String): Int? =
        tok.toIntOrNull()?.takeIf { it in 0..9999 }
            ?: ARABIC_ORDINALS[tok]
            ?: ARABIC_ORDINALS[tok.removeSuffix("\u0647")]
            ?: ROMAN_NUMERALS[tok]

    private val WHITESPACE_RE = Regex("\\s+")
    /**
     * Applied with matchEntire to already lower-cased tokens, so "s1e10" matches while "s1e10x"
     * does not.
     */
    private val SEASON_EPISODE_RE = Regex("s(\\d{1,2})(?:e(\\d{1,4}))?")
    private val TMDB_POSTER_RE = Regex("image\\.tmdb\\.org/t/p/[^/]+/([^/?#]+)")

    private val PHONETIC_RULES: List<Pair<Regex, String>> = listOf(
        Regex("ph") to "f",
        Regex("ch") to "sh",
        Regex("ck") to "k",
        Regex("c(?=[eiy])") to "s",
        Regex("[cq]") to "k",
        Regex("x") to "ks",
        Regex("z") to "s",
        Regex("v") to "f",
        Regex("p") to "b",
        Regex("g") to "j",
    )

    private val ARABIC_TO_LATIN: Map<Char, String> = mapOf(
        'ا' to "a", 'ب' to "b", 'ت' to "t", 'ث' to "th", 'ج' to "j", 'ح' to "h", 'خ' to "kh",
        'د' to "d", 'ذ' to "dh", 'ر' to "r", 'ز' to "z", 'س' to "s", 'ش' to "sh", 'ص' to "s",
        'ض' to "d", 'ط' to "t", 'ظ' to "z", 'ع' to "a", 'غ' to "gh", 'ف' to "f", 'ق' to "q",
        'ك' to "k", 'ل' to "l", 'م' to "m", 'ن' to "n", 'ه' to "h", 'و' to "w", 'ي' to "y",
        'ء' to "", 'پ' to "p", 'چ' to "ch", 'ڤ' to "v", 'گ' to "g", 'ک' to "k", 'ی' to "y",
    )

    /**
     * Keys are in normalized spelling, since NFKD already stripped the hamza from alef.
     */
    private val ARABIC_ORDINALS: Map<String, Int> = mapOf(
        "الاول" to 1, "الاولي" to 1, "الثاني" to 2, "الثالث" to 3, "الرابع" to 4, "الخامس" to 5,
        "السادس" to 6, "السابع" to 7, "الثامن" to 8, "التاسع" to 9, "العاشر" to 10,
    )
    /**
     * Single letters i, v and x are absent, so they never count as numbers.
     */
    private val ROMAN_NUMERALS: Map<String, Int> =
        mapOf("ii" to 2, "iii" to 3, "iv" to 4, "vi" to 6, "vii" to 7, "viii" to 8, "ix" to 9)

    private val SEASON_WORDS = setOf("season", "الموسم", "موسم")
    private val EPISODE_WORDS = setOf("episode", "ep", "الحلقه", "حلقه")
    private val PART_WORDS = setOf("part", "الجزء", "جزء")
    private val DUBBED_WORDS = setOf("dubbed", "مدبلج", "مدبلجه")
    private val SUBBED_WORDS = setOf("subbed", "مترجم", "مترجمه")
    private val TYPE_WORDS: Map<String, SeemaMediaType> = mapOf(
        "فيلم" to SeemaMediaType.MOVIE, "افلام" to SeemaMediaType.MOVIE,
        "مسلسل" to SeemaMediaType.TV, "مسلسلات" to SeemaMediaType.TV,
        "انمي" to SeemaMediaType.ANIME, "كرتون" to SeemaMediaType.ANIME,
    )
    private val NOISE_WORDS = setOf(
        "مشاهده", "تحميل", "اون", "لاين", "اونلاين", "كامل", "كامله", "حصريا", "بجوده", "عاليه",
        "hd", "fhd", "uhd", "4k", "2160p", "1080p", "720p", "480p", "360p", "bluray", "webrip", "hdrip", "hdtv",
    )
}
