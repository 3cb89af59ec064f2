/*
 * Collects subtitle tracks from three sources and can download and score Arabic subtitle files.
 * The sources are tracks already attached to stream links, an edge search endpoint and the
 * OpenSubtitles v3 add-on. searchOnlineSubtitles tries the edge endpoint first and uses the add-on
 * only when the edge returns nothing and a valid IMDb id exists. Every track URL passes through
 * urlPolicy.validateUrl before it is kept. pickBestSanitizedArabicSubtitle probes a few candidates
 * through downloadAndSanitizeArabicSubtitle and picks one with bestByQuality. Network failures
 * become empty lists or null, except that coroutine cancellation is rethrown and
 * downloadSubtitleText throws on failure.
 */
package com.evnovia.app.core.player.subtitles

import com.evnovia.app.BuildConfig
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Online subtitle repository.
 *
 * Primary source: the Seema Edge subtitles endpoint (`/functions/v1/seema-subtitles`), when configured.
 *
 * Fallback: the OpenSubtitles v3 add-on.
 *
 * Subtitles already attached to provider stream links are handled via [aggregateProviderSubtitles].
 */
@Singleton
class OnlineSubtitleRepository(
    private val httpClient: ProviderHttpClient,
    private val urlPolicy: ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION,
    private val baseEndpointUrl: String = DEFAULT_OPENSUBTITLES_V3_BASE,
    private val requestTimeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val seemaSubtitlesEndpointUrl: String? = null,
) {
    /**
     * Constructor used for injection. The edge endpoint comes from
     * resolveDefaultSeemaSubtitlesEndpoint, which returns null for a non-https base URL; a null
     * endpoint turns off edge search entirely.
     */
    @Inject
    constructor(
        httpClient: ProviderHttpClient,
        urlPolicy: ProviderUrlPolicy,
    ) : this(
        httpClient = httpClient,
        urlPolicy = urlPolicy,
        baseEndpointUrl = DEFAULT_OPENSUBTITLES_V3_BASE,
        requestTimeoutMs = DEFAULT_TIMEOUT_MS,
        seemaSubtitlesEndpointUrl = resolveDefaultSeemaSubtitlesEndpoint(),
    )

    /**
     * Both JSON parsers share this instance. Unknown fields are ignored and lenient syntax is
     * accepted, so extra fields in a response do not make a whole parse fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Aggregates subtitles already attached to stream links. */
    fun aggregateProviderSubtitles(
        links: List<ProviderStreamLink>,
        arabicOnly: Boolean = false,
    ): List<ProviderSubtitleTrack> {
        // Tracks are flattened in link order, so when two links carry the same URL,
        // filterAndSortSubtitles keeps the copy from the earlier link.
        return filterAndSortSubtitles(links.flatMap { it.subtitles }, arabicOnly)
    }

    /**
     * Shared cleanup pipeline: it trims and validates each URL, normalizes the language,
     * optionally keeps only Arabic, removes duplicate URLs, fills in the label and format, sorts,
     * and in Arabic mode renumbers the labels.
     */
    fun filterAndSortSubtitles(
        tracks: List<ProviderSubtitleTrack>,
        arabicOnly: Boolean = false,
    ): List<ProviderSubtitleTrack> {
        // Keyed by the validated URL string, so the first track with a given URL wins and later
        // duplicates are skipped.
        val seenUrls = LinkedHashMap<String, ProviderSubtitleTrack>()
        for (track in tracks) {
            val cleanedUrl = track.url.trim()
            if (cleanedUrl.isEmpty()) continue
            // A URL that validateUrl rejects by throwing drops the track instead of failing the
            // whole list; plain http is allowed.
            val safeUrl = runCatching { urlPolicy.validateUrl(cleanedUrl, allowHttp = true) }.getOrNull() ?: continue
            // The language field is used unless it is blank or "und", in which case the label is
            // used. For example, language "und" with label "Arabic" normalizes to "ar".
            val normalizedLanguage = normalizeLanguageCode(
                track.language.takeIf { !it.isBlank() && !it.equals("und", ignoreCase = true) } ?: track.label,
            )
            if (arabicOnly && normalizedLanguage != "ar") continue
            val key = safeUrl.toString()
            // The duplicate check runs after the Arabic filter and uses the validated URL's string
            // form, which is also what gets stored as the track URL.
            if (seenUrls.containsKey(key)) continue
            seenUrls[key] = track.copy(
                url = key,
                language = normalizedLanguage,
                label = track.label.trim().ifBlank { defaultLanguageLabel(normalizedLanguage) },
                format = inferSubtitleFormatHint(key, track.format),
            )
        }
        // Sorted Arabic first, then English, then everything else, with ties broken by language
        // code, lowercased label and URL.
        val ordered = seenUrls.values.sortedWith(SUBTITLE_LANGUAGE_COMPARATOR)
        if (!arabicOnly) return ordered
        // In Arabic-only mode, every provider label is replaced by a numbered Arabic label
        // starting at 1, following the sorted order.
        return ordered.mapIndexed { index, track ->
            track.copy(label = "العربية ${index + 1}")
        }
    }

    /** Online lookup for movies / series / anime, trying the Edge endpoint before the OpenSubtitles add-on. */
    suspend fun searchOnlineSubtitles(
        mediaType: SeemaMediaType,
        imdbId: String?,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null,
        arabicOnly: Boolean = false,
        tmdbId: Int? = null,
    ): List<ProviderSubtitleTrack> {
        // Live media never has online subtitles, so no request is made.
        if (mediaType == SeemaMediaType.LIVE) return emptyList()
        // The id must match tt followed by digits after trimming and lowercasing: " TT0111161"
        // becomes "tt0111161", while "0111161" becomes null.
        val cleanedImdb = imdbId?.trim()?.lowercase()?.takeIf { it.matches(IMDB_ID_REGEX) }
        // Zero or negative TMDB ids count as absent.
        val cleanedTmdb = tmdbId?.takeIf { it > 0 }
        if (cleanedImdb == null && cleanedTmdb == null) return emptyList()
        val edgeEndpoint = seemaSubtitlesEndpointUrl?.trim()?.takeIf { it.isNotEmpty() }
        // An edge result is returned only if it is non-empty. An empty list, which also covers
        // edge timeouts and errors, falls through to the add-on.
        if (edgeEndpoint != null) {
            val fromEdge = searchSeemaSubtitlesEdge(
                endpointUrl = edgeEndpoint,
                mediaType = mediaType,
                imdbId = cleanedImdb,
                tmdbId = cleanedTmdb,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber,
                arabicOnly = arabicOnly,
            )
            if (fromEdge.isNotEmpty()) return fromEdge
        }
        // The add-on is addressed only by IMDb id, so lookups that have only a TMDB id stop here.
        if (cleanedImdb == null) return emptyList()
        val addonType = when (mediaType) {
            SeemaMediaType.MOVIE -> "movie"
            SeemaMediaType.TV, SeemaMediaType.ANIME -> "series"
            SeemaMediaType.LIVE -> return emptyList()
        }
        // The add-on takes an episode id of the form id:season:episode. Season 0 is allowed but
        // the episode must be positive, e.g. "tt0944947:1:2". Otherwise the bare id is used, so a
        // series without episode numbers queries the whole show.
        val videoId = if (
            addonType == "series" &&
            seasonNumber != null &&
            episodeNumber != null &&
            seasonNumber >= 0 &&
            episodeNumber > 0
        ) {
            "$cleanedImdb:$seasonNumber:$episodeNumber"
        } else {
            cleanedImdb
        }
        // For example: base + "/subtitles/series/tt0944947:1:2.json".
        val requestUrl = "$baseEndpointUrl/subtitles/$addonType/$videoId.json"
        return try {
            // On timeout the block yields null, and this return leaves the whole function with an
            // empty list.
            val response = withTimeoutOrNull(requestTimeoutMs) {
                // Response bodies are capped at 2 MiB.
                httpClient.getText(requestUrl, maxBytes = 2 * 1024 * 1024)
            } ?: return emptyList()
            // A non-2xx status or a blank body counts as "no subtitles", not as an error.
            if (response.statusCode !in 200..299 || response.bodyText.isBlank()) {
                emptyList()
            } else {
                parseOpenSubtitlesJson(response.bodyText, arabicOnly)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            emptyList()
        }
    }

    private suspend fun searchSeemaSubtitlesEdge(
        endpointUrl: String,
        mediaType: SeemaMediaType,
        imdbId: String?,
        tmdbId: Int?,
        seasonNumber: Int?,
        episodeNumber: Int?,
        arabicOnly: Boolean,
    ): List<ProviderSubtitleTrack> {
        // Unlike the add-on, where TV and anime share "series", the edge endpoint gets a distinct
        // "anime" type.
        val typeParam = when (mediaType) {
            SeemaMediaType.MOVIE -> "movie"
            SeemaMediaType.TV -> "series"
            SeemaMediaType.ANIME -> "anime"
            SeemaMediaType.LIVE -> return emptyList()
        }
        val query = buildList {
            add("action=search")
            add("type=${typeParam}")
            if (imdbId != null) add("imdb_id=$imdbId")
            if (tmdbId != null) add("tmdb_id=$tmdbId")
            // Season and episode are sent only when both are positive, so season 0 is left out
            // here even though the add-on path accepts it. Example query:
            // action=search&type=series&imdb_id=tt1&season=1&episode=2.
            if (seasonNumber != null && seasonNumber > 0 && episodeNumber != null && episodeNumber > 0) {
                add("season=$seasonNumber")
                add("episode=$episodeNumber")
            }
        }.joinToString("&")
        val requestUrl = "$endpointUrl?$query"
        return try {
            // Uses the fixed EDGE_SEARCH_TIMEOUT_MS instead of the constructor's requestTimeoutMs.
            val response = withTimeoutOrNull(EDGE_SEARCH_TIMEOUT_MS) {
                // Response bodies are capped at 2 MiB.
                httpClient.getText(requestUrl, maxBytes = 2 * 1024 * 1024)
            } ?: return emptyList()
            if (response.statusCode !in 200..299 || response.bodyText.isBlank()) {
                emptyList()
            } else {
                parseSeemaSubtitlesEdgeJson(response.bodyText, arabicOnly)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            emptyList()
        }
    }

    /**
     * Edge responses are read as an object with a "tracks" array. Entries keep the server's order
     * and are not sorted, and this parser defaults to Arabic-only, unlike the others.
     */
    internal fun parseSeemaSubtitlesEdgeJson(
        body: String,
        arabicOnly: Boolean = true,
    ): List<ProviderSubtitleTrack> {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return emptyList()
        val tracksElement = root["tracks"] ?: return emptyList()
        // A "tracks" value that is not an array yields an empty list, not an error.
        val tracks = runCatching { tracksElement.jsonArray }.getOrNull() ?: return emptyList()
        val seenUrls = mutableSetOf<String>()
        val out = ArrayList<ProviderSubtitleTrack>(tracks.size)
        for (entry in tracks) {
            // Entries that are not objects, or that lack a string url, are skipped one by one.
            val obj = runCatching { entry.jsonObject }.getOrNull() ?: continue
            val url = obj["url"]?.jsonPrimitive?.contentOrNull?.trim() ?: continue
            val safeUrl = runCatching { urlPolicy.validateUrl(url, allowHttp = true).toString() }.getOrNull()
                ?: continue
            // Duplicates are removed before the language filter, so a repeated URL is dropped even
            // if its first copy is later filtered out.
            if (!seenUrls.add(safeUrl)) continue
            val normalizedLanguage = normalizeLanguageCode(
                obj["language"]?.jsonPrimitive?.contentOrNull,
            )
            if (arabicOnly && normalizedLanguage != "ar") continue
            // The format is taken from the response and lowercased, with "vtt" used when it is
            // missing or blank; it is not inferred from the URL here.
            val format = obj["format"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase()?.ifBlank { "vtt" } ?: "vtt"
            out.add(
                ProviderSubtitleTrack(
                    url = safeUrl,
                    language = normalizedLanguage,
                    label = if (normalizedLanguage == "ar") "العربية ${out.size + 1}" else defaultLanguageLabel(normalizedLanguage),
                    format = format,
                ),
            )
        }
        return out
    }

    /**
     * Add-on responses are read as an object with a "subtitles" array holding url and lang. URLs
     * are only trimmed here; validation, duplicate removal and sorting happen in
     * filterAndSortSubtitles.
     */
    internal fun parseOpenSubtitlesJson(body: String, arabicOnly: Boolean = false): List<ProviderSubtitleTrack> {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return emptyList()
        val subtitles = root["subtitles"] ?: return emptyList()
        val entries = runCatching { subtitles.jsonArray }.getOrNull() ?: return emptyList()
        val parsed = entries.mapIndexedNotNull { index, entry ->
            val obj = runCatching { entry.jsonObject }.getOrNull() ?: return@mapIndexedNotNull null
            val url = obj["url"]?.jsonPrimitive?.contentOrNull?.trim() ?: return@mapIndexedNotNull null
            val language = normalizeLanguageCode(obj["lang"]?.jsonPrimitive?.contentOrNull?.trim())
            if (arabicOnly && language != "ar") return@mapIndexedNotNull null
            ProviderSubtitleTrack(
                url = url,
                language = language,
                label = defaultLanguageLabel(language) + if (index > 0) " #${index + 1}" else "",
                format = inferSubtitleFormatHint(url, existing = null),
            )
        }
        // Validation and ordering are delegated so that add-on results follow the same rules as
        // provider tracks.
        return filterAndSortSubtitles(parsed, arabicOnly = arabicOnly)
    }

    /**
     * Unlike the sanitize path, this method throws on a rejected URL or a non-2xx status and has
     * no timeout of its own. It returns only the decoded text and discards the detected charset
     * label.
     */
    suspend fun downloadSubtitleText(url: String): String {
        val safeUrl = urlPolicy.validateUrl(url, allowHttp = true)
        val (code, bytes) = httpClient.getBytes(safeUrl.toString(), maxBytes = MAX_SUBTITLE_BYTES)
        if (code !in 200..299) {
            error("Subtitle download failed with HTTP $code")
        }
        return SubtitleQualitySanitizer.decodeSmartArabicBytes(bytes).first
    }

    /**
     * Returns null for a timeout, a non-2xx status, an empty body or any exception other than
     * cancellation, so callers can simply skip failed candidates.
     */
    suspend fun downloadAndSanitizeArabicSubtitle(
        url: String,
        expectedDurationMs: Long = 0L,
        timeoutMs: Long = SANITIZE_DOWNLOAD_TIMEOUT_MS,
    ): SanitizedSubtitleResult? = try {
        val safeUrl = urlPolicy.validateUrl(url, allowHttp = true).toString()
        // The default timeout is SANITIZE_DOWNLOAD_TIMEOUT_MS (4.5 s). Downloads are capped at
        // MAX_SUBTITLE_BYTES.
        val (code, bytes) = withTimeoutOrNull(timeoutMs) {
            httpClient.getBytes(safeUrl, maxBytes = MAX_SUBTITLE_BYTES)
        } ?: return null
        if (code !in 200..299 || bytes.isEmpty()) return null
        val (rawText, charsetLabel) = SubtitleQualitySanitizer.decodeSmartArabicBytes(bytes)
        SubtitleQualitySanitizer.analyzeAndCleanArabicSubtitle(
            rawText = rawText,
            expectedDurationMs = expectedDurationMs,
            urlHint = safeUrl,
            detectedEncoding = charsetLabel,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (error: Throwable) {
        null
    }

    /**
     * Download/score only the top subtitle candidates instead of scanning a full list.
     */
    suspend fun pickBestSanitizedArabicSubtitle(
        candidates: List<ProviderSubtitleTrack>,
        expectedDurationMs: Long = 0L,
        maxCandidatesToProbe: Int = 3,
    ): Pair<ProviderSubtitleTrack, SanitizedSubtitleResult>? = coroutineScope {
        // At least one candidate is always probed, even when maxCandidatesToProbe is zero or
        // negative. Only the leading candidates are considered, so the order of the input list
        // matters.
        val pool = candidates
            .take(maxCandidatesToProbe.coerceAtLeast(1))
        if (pool.isEmpty()) return@coroutineScope null

        val first = pool.first()
        // A first candidate served by the edge function is probed on its own. It is accepted right
        // away if it is usable and scores at least 0.72. Otherwise the other candidates are probed
        // in parallel and the best is chosen among them plus the edge result.
        if (first.url.contains(SEEMA_SUBTITLES_EDGE_FUNCTION_PATH, ignoreCase = true)) {
            val edgeResult = downloadAndSanitizeArabicSubtitle(first.url, expectedDurationMs = expectedDurationMs)
            val edgeAcceptable = edgeResult != null &&
                edgeResult.isUsable &&
                edgeResult.qualityScore >= EXTENSION_MATCHED_MIN_SCORE
            // Non-null is guaranteed by the edgeAcceptable check above.
            if (edgeAcceptable) return@coroutineScope first to edgeResult!!
            return@coroutineScope bestByQuality(
                pool.drop(1)
                    .map { candidate ->
                        async {
                            downloadAndSanitizeArabicSubtitle(candidate.url, expectedDurationMs = expectedDurationMs)
                                ?.let { result -> candidate to result }
                        }
                    }
                    .awaitAll()
                    .filterNotNull()
                    .let { previousFallbacks ->
                        listOfNotNull(
                            edgeResult?.let { result -> first to result },
                        ) + previousFallbacks
                    },
            )
        }

        // Without an edge candidate first, the whole pool is downloaded concurrently; failed
        // probes come back null and are dropped.
        val probed = pool.map { candidate ->
            async {
                downloadAndSanitizeArabicSubtitle(candidate.url, expectedDurationMs = expectedDurationMs)
                    ?.let { result -> candidate to result }
            }
        }.awaitAll().filterNotNull()
        return@coroutineScope bestByQuality(probed)
    }

    /**
     * Prefers the highest-scoring usable result. If none is usable, it still returns the highest
     * score overall, and it returns null only for an empty list. On equal scores, maxByOrNull
     * keeps the earlier entry, which is the earlier candidate.
     */
    private fun bestByQuality(
        results: List<Pair<ProviderSubtitleTrack, SanitizedSubtitleResult>>,
    ): Pair<ProviderSubtitleTrack, SanitizedSubtitleResult>? {
        val usable = results.filter { it.second.isUsable }
        return usable.maxByOrNull { it.second.qualityScore }
            ?: results.maxByOrNull { it.second.qualityScore }
    }

    companion object {
        /**
         * Comes from build configuration.
         */
        const val DEFAULT_OPENSUBTITLES_V3_BASE = BuildConfig.SUBTITLE_ADDON_BASE_URL
        const val DEFAULT_TIMEOUT_MS = 5_000L
        const val EDGE_SEARCH_TIMEOUT_MS = 6_000L
        /**
         * 2 MiB limit on any subtitle download.
         */
        const val MAX_SUBTITLE_BYTES = 2 * 1024 * 1024
        const val SANITIZE_DOWNLOAD_TIMEOUT_MS = 4_500L
        private const val EXTENSION_MATCHED_MIN_SCORE = 0.72
        private const val SEEMA_SUBTITLES_EDGE_FUNCTION_PATH = "/functions/v1/seema-subtitles"
        private val IMDB_ID_REGEX = Regex("^tt\\d+$")

        /**
         * Returns null unless the trimmed base URL starts with https (case-insensitive); otherwise
         * the edge function path is appended directly to it.
         */
        fun resolveDefaultSeemaSubtitlesEndpoint(
            rawSupabaseUrl: String = BuildConfig.SUPABASE_URL,
        ): String? {
            val clean = rawSupabaseUrl.trim()
            if (!clean.startsWith("https://", ignoreCase = true)) return null
            return "$clean$SEEMA_SUBTITLES_EDGE_FUNCTION_PATH"
        }

        /** Sort order: language rank, language code, label, then URL. */
        val SUBTITLE_LANGUAGE_COMPARATOR: Comparator<ProviderSubtitleTrack> = compareBy<ProviderSubtitleTrack> {
            languageSortRank(it.language)
        }.thenBy { it.language }
            .thenBy { track -> track.label.lowercase() }
            .thenBy { it.url }

        fun isArabicLanguage(raw: String?): Boolean = normalizeLanguageCode(raw) == "ar"

        /**
         * Branches are checked in order and the first match wins, so any value containing "arab"
         * maps to "ar" before the other rules run. Unmatched values are lowercased and cut to 8
         * characters: "pt-br" stays "pt-br" because the pt branch needs an exact match, and
         * "nederlands" becomes "nederlan". Null or blank input gives "".
         */
        fun normalizeLanguageCode(raw: String?): String {
            val value = raw?.trim()?.lowercase().orEmpty()
            return when {
                value == "ar" || value == "ara" || value == "arabic" ||
                    value.startsWith("ar-") || value.startsWith("ar_") || value.startsWith("ara-") ||
                    value.contains("عرب") || value.contains("arab") || value.contains("العربية") -> "ar"
                value == "en" || value == "eng" ||
                    value.startsWith("en-") || value.startsWith("en_") || value.contains("english") -> "en"
                value == "ja" || value == "jpn" || value == "jp" ||
                    value.startsWith("ja-") || value.startsWith("ja_") || value.contains("japan") -> "ja"
                value == "hi" || value == "hin" ||
                    value.startsWith("hi-") || value.startsWith("hi_") || value.contains("hindi") -> "hi"
                value == "ko" || value == "kor" || value.startsWith("ko-") || value.contains("korean") -> "ko"
                value == "zh" || value == "chi" || value == "zho" ||
                    value.startsWith("zh-") || value.contains("chinese") -> "zh"
                value == "fr" || value == "fre" || value == "fra" || value.startsWith("fr-") -> "fr"
                value == "es" || value == "spa" || value.startsWith("es-") -> "es"
                value == "de" || value == "ger" || value.startsWith("de-") -> "de"
                value == "it" || value == "ita" || value == "italian" || value.startsWith("it-") -> "it"
                value == "pt" || value == "por" -> "pt"
                value == "ru" || value == "rus" || value.startsWith("ru-") -> "ru"
                value == "tr" || value == "tur" -> "tr"
                value == "ta" || value == "tam" || value.contains("tamil") -> "ta"
                value == "te" || value == "tel" || value.contains("telugu") -> "te"
                value == "ml" || value == "mal" || value.contains("malayalam") -> "ml"
                value == "bn" || value == "ben" || value.contains("bengali") -> "bn"
                value == "pa" || value == "pan" || value.contains("punjabi") -> "pa"
                value == "ur" || value == "urd" -> "ur"
                value == "fa" || value == "per" || value == "fas" -> "fa"
                value == "id" || value == "ind" -> "id"
                value.isBlank() -> ""
                else -> value.take(8)
            }
        }

        /**
         * Normalizes again, so callers may pass raw language strings.
         */
        fun languageSortRank(languageCode: String): Int {
            return when (normalizeLanguageCode(languageCode)) {
                "ar" -> 0
                "en" -> 1
                else -> 2
            }
        }

        /**
         * Codes without a fixed label are uppercased, e.g. "nl" becomes "NL", and an empty code
         * gives an empty label.
         */
        fun defaultLanguageLabel(normalizedCode: String): String = when (normalizedCode) {
            "ar" -> "العربية (AR)"
            "en" -> "English (EN)"
            "ja" -> "اليابانية (JA)"
            "hi" -> "الهندية (HI)"
            "ko" -> "الكورية (KO)"
            "zh" -> "الصينية (ZH)"
            "fr" -> "Français (FR)"
            "es" -> "Español (ES)"
            "de" -> "Deutsch (DE)"
            "it" -> "Italiano (IT)"
            "pt" -> "Português (PT)"
            "ru" -> "الروسية (RU)"
            "tr" -> "Türkçe (TR)"
            "fa" -> "الفارسية (FA)"
            "ur" -> "الأردية (UR)"
            "id" -> "الإندونيسية (ID)"
            "ta" -> "التاميلية (TA)"
            "te" -> "التيلوغوية (TE)"
            "ml" -> "المالايالامية (ML)"
            "bn" -> "البنغالية (BN)"
            "pa" -> "البنجابية (PA)"
            else -> normalizedCode.uppercase()
        }

        /**
         * Extension checks look only at the path before any query or fragment, while the format=
         * and subencoding hints are searched in the full URL. Checks run in the order vtt,
         * ass/ssa, srt. A provider-supplied format is used only when the URL gives no hint, and
         * the final default is "vtt".
         */
        private fun inferSubtitleFormatHint(url: String, existing: String?): String {
            val lc = url.lowercase()
            val path = lc.substringBefore('?').substringBefore('#')
            return when {
                path.endsWith(".vtt") || lc.contains("format=vtt") -> "vtt"
                path.endsWith(".ass") || path.endsWith(".ssa") || lc.contains("format=ass") -> "ass"
                path.endsWith(".srt") || lc.contains("format=srt") || lc.contains("subencoding") -> "srt"
                !existing.isNullOrBlank() -> existing.trim().lowercase()
                else -> "vtt"
            }
        }
    }
}
