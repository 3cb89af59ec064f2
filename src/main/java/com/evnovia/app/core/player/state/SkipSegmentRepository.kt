/*
 * Looks up skip segments for a media card by asking up to three remote sources in a fixed order
 * and returning the first non-empty result. fetchSkipSegments cleans up the ids, season and
 * episode, then calls one fetch method per source. Each fetch builds a URL, sends it through
 * urlPolicy, runs the request under withTimeoutOrNull and hands the body to its matching parse
 * method. Every parser turns JSON into millisecond SkipSegment values, drops spans of one second
 * or less and sorts them by start. The only state the methods share is the constructor
 * configuration and one Json instance.
 */
package com.evnovia.app.core.player.state

import android.util.Log
import com.evnovia.app.BuildConfig
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToLong
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Skip / Intro Segment Repository.
 *
 * Fetches intro/outro/recap/credits segments from TheIntroDB (preferred), IntroDB for series,
 * and AniSkip as anime-only fallback. On network failure, timeout, or parse error the repository
 * returns an empty list — callers treat empty as "no segment" and continue playback. A missing
 * segment MUST never block playback.
 *
 * Provider chain (tried in order):
 *   1. TheIntroDB API — movies by id, series by id plus season / episode
 *   2. IntroDB API — series via imdb_id / season / episode
 *   3. AniSkip fallback (anime-only, MAL id prefix `mal:<number>`)
 *
 * URL hygiene:
 *   - Every URL is validated through [ProviderUrlPolicy] before it is requested.
 *   - Endpoint base URLs are configurable constructor params.
 *
 * No disk caching.
 *
 * Performance: each request is bounded by [timeoutMs] milliseconds (default 8 s).
 * On timeout, the in-flight fetch is dropped and the player continues normally.
 */
@Singleton
class SkipSegmentRepository(
    private val httpClient: ProviderHttpClient,
    private val urlPolicy: ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION,
    private val aniSkipBaseUrl: String = DEFAULT_ANISKIP_BASE,
    private val theIntroDbBaseUrl: String = DEFAULT_THEINTRODB_BASE,
    private val introDbBaseUrl: String = DEFAULT_INTRODB_BASE,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {

    /**
     * Injection entry point. It pins the three endpoints and the timeout to the companion
     * defaults, so only the primary constructor can point at other hosts or use another timeout.
     */
    @Inject
    constructor(httpClient: ProviderHttpClient, urlPolicy: ProviderUrlPolicy) : this(
        httpClient,
        urlPolicy,
        DEFAULT_ANISKIP_BASE,
        DEFAULT_THEINTRODB_BASE,
        DEFAULT_INTRODB_BASE,
        DEFAULT_TIMEOUT_MS,
    )

    /**
     * One parser serves all three responses: ignoreUnknownKeys lets extra fields through, and
     * isLenient accepts loosely formatted JSON such as unquoted keys or strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Each source is asked only when its inputs are usable. A failure inside a source shows up as
     * an empty list, so the next source is tried. The AniSkip result is returned as it is, even
     * when empty, because it is the last step.
     */
    suspend fun fetchSkipSegments(
        card: UnifiedMediaCard,
        episodeNumber: Int?,
        episodeLengthSeconds: Int? = null,
        seasonNumber: Int? = null,
    ): List<SkipSegment> {
        // LIVE cards never query any source.
        if (card.mediaType == SeemaMediaType.LIVE) return emptyList()

        // After trimming and lowercasing, only ids of the form tt plus digits survive, e.g. "
        // TT0944947 " becomes "tt0944947" while "0944947" becomes null.
        val imdbId = card.imdbId?.trim()?.lowercase()?.takeIf { IMDB_ID_REGEX.matches(it) }
        // A tmdb id of zero or less counts as absent; season and episode below 1 are treated the
        // same way.
        val tmdbId = card.tmdbId?.takeIf { it > 0 }
        val isMovie = card.mediaType == SeemaMediaType.MOVIE
        val season = seasonNumber?.takeIf { it > 0 }
        val episode = episodeNumber?.takeIf { it > 0 }

        // TheIntroDB needs at least one id, and a non-movie also needs both season and episode. A
        // series card without an episode also skips IntroDB, and AniSkip too, since both of those
        // need the episode as well.
        if (!(tmdbId == null && imdbId == null) &&
            !(!isMovie && (season == null || episode == null))) {
            val fromTheIntroDb = fetchFromTheIntroDb(
                tmdbId = tmdbId, imdbId = imdbId,
                isMovie = isMovie, seasonNumber = season, episodeNumber = episode,
                episodeLengthSeconds = episodeLengthSeconds,
            )
            if (fromTheIntroDb.isNotEmpty()) return fromTheIntroDb
        }

        // IntroDB is asked only for non-movies, and only by imdb id.
        if (!isMovie && imdbId != null && season != null && episode != null) {
            val fromIntroDb = fetchFromIntroDb(
                imdbId = imdbId, seasonNumber = season, episodeNumber = episode,
            )
            if (fromIntroDb.isNotEmpty()) return fromIntroDb
        }

        // AniSkip needs an episode number and a mal id found on the card; the season is not used.
        if (!isMovie && episode != null) {
            val malId = extractMalId(card)
            if (malId != null) {
                return fetchFromAniSkip(malId = malId, episodeNumber = episode, episodeLengthSeconds = episodeLengthSeconds)
            }
        }

        return emptyList()
    }

    /**
     * The tmdb id wins when both ids exist, e.g. tmdbId 1399 with imdbId tt0944947 gives
     * "tmdb_id=1399". Movies never get season or episode parameters.
     */
    private suspend fun fetchFromTheIntroDb(
        tmdbId: Int?, imdbId: String?,
        isMovie: Boolean, seasonNumber: Int?, episodeNumber: Int?,
        episodeLengthSeconds: Int?,
    ): List<SkipSegment> {
        val base = theIntroDbBaseUrl.trimEnd('/')
        val idToken = when {
            tmdbId != null -> "tmdb_id=$tmdbId"
            imdbId != null -> "imdb_id=$imdbId"
            else -> return emptyList()
        }
        val url = if (!isMovie && seasonNumber != null && episodeNumber != null) {
            "$base/v4/media?$idToken&season=$seasonNumber&episode=$episodeNumber"
        } else {
            "$base/v4/media?$idToken"
        }

        // Validation, the request and parsing all sit inside the try, so an exception from any of
        // these steps becomes an empty list.
        return try {
            val safeUri = urlPolicy.validateUrl(url, allowHttp = false)
            // withTimeoutOrNull cancels the request once timeoutMs has passed and yields null,
            // which separates a timeout from an HTTP failure.
            val response = withTimeoutOrNull(timeoutMs) {
                httpClient.getText(
                    url = safeUri.toString(),
                    headers = mapOf("Accept" to "application/json"),
                    maxBytes = MAX_SKIP_RESPONSE_BYTES,
                    allowHttp = false,
                )
            }
            if (response == null) {
                logSkipWarning("TheIntroDB timed out after ${timeoutMs}ms: ${url}")
                return emptyList()
            }
            // A non-2xx status or a blank body counts as no data rather than an error.
            if (response.statusCode !in 200..299 || response.bodyText.isBlank()) {
                logSkipWarning("TheIntroDB HTTP ${response.statusCode}: $url")
                return emptyList()
            }
            parseTheIntroDbResponse(
                body = response.bodyText,
                episodeLengthSeconds = episodeLengthSeconds,
            )
        } catch (cancel: CancellationException) {
            // Rethrown so that cancellation of the caller's coroutine propagates instead of being
            // swallowed by the Throwable catch below.
            throw cancel
        } catch (t: Throwable) {
            logSkipWarning("TheIntroDB error (${t.javaClass.simpleName}: ${t.message}): $url")
            emptyList()
        }
    }

    /**
     * Follows the same request pattern as fetchFromTheIntroDb, but always sends imdb id, season
     * and episode.
     */
    private suspend fun fetchFromIntroDb(
        imdbId: String, seasonNumber: Int, episodeNumber: Int,
    ): List<SkipSegment> {
        val base = introDbBaseUrl.trimEnd('/')
        val url = "$base/segments?imdb_id=$imdbId&season=$seasonNumber&episode=$episodeNumber"

        return try {
            val safeUri = urlPolicy.validateUrl(url, allowHttp = false)
            val response = withTimeoutOrNull(timeoutMs) {
                httpClient.getText(
                    url = safeUri.toString(),
                    headers = mapOf("Accept" to "application/json"),
                    maxBytes = MAX_SKIP_RESPONSE_BYTES,
                    allowHttp = false,
                )
            }
            if (response == null) {
                logSkipWarning("IntroDB timed out after ${timeoutMs}ms: ${url}")
                return emptyList()
            }
            if (response.statusCode !in 200..299 || response.bodyText.isBlank()) {
                logSkipWarning("IntroDB HTTP ${response.statusCode}: $url")
                return emptyList()
            }
            parseIntroDbResponse(response.bodyText)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Throwable) {
            logSkipWarning("IntroDB error (${t.javaClass.simpleName}: ${t.message}): $url")
            emptyList()
        }
    }

    /**
     * Unlike the other two sources, this path does not log when it fails.
     */
    private suspend fun fetchFromAniSkip(
        malId: Int, episodeNumber: Int, episodeLengthSeconds: Int?,
    ): List<SkipSegment> {
        // AniSkip expects 0 when the episode length is unknown.
        val lengthParam = episodeLengthSeconds?.takeIf { it > 0 } ?: 0
        val base = aniSkipBaseUrl.trimEnd('/')
        // Requests op, ed and recap; the parser also maps mixed-op and mixed-ed if they come back.
        val url = "$base/v2/skip-times/$malId/$episodeNumber" +
            "?types=op&types=ed&types=recap&episodeLength=$lengthParam"

        return try {
            val safeUri = urlPolicy.validateUrl(url, allowHttp = false)
            val response = withTimeoutOrNull(timeoutMs) {
                httpClient.getText(
                    url = safeUri.toString(),
                    maxBytes = MAX_SKIP_RESPONSE_BYTES,
                    allowHttp = false,
                )
            }
            if (response == null) return emptyList()
            if (response.statusCode !in 200..299 || response.bodyText.isBlank()) return emptyList()
            parseAniSkipResponse(response.bodyText)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /**
     * Each key holds an array of objects with start_ms and end_ms. A missing start becomes 0 and a
     * negative start is clamped to 0.
     */
    internal fun parseTheIntroDbResponse(
        body: String,
        episodeLengthSeconds: Int? = null,
    ): List<SkipSegment> {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return emptyList()
        val segments = ArrayList<SkipSegment>()
        // Converts seconds to milliseconds, e.g. 1440 s becomes 1_440_000 ms. It is null when the
        // length is unknown or not positive.
        val fallbackTotalMs = episodeLengthSeconds?.takeIf { it > 0 }?.let { it * 1000L }
        val keyToType = listOf(
            "intro" to SkipSegmentType.INTRO,
            "recap" to SkipSegmentType.RECAP,
            "outro" to SkipSegmentType.OUTRO,
            "credits" to SkipSegmentType.CREDITS,
        )
        for ((key, segType) in keyToType) {
            // Null or absent keys, values that are not arrays and entries that are not objects are
            // all skipped rather than failing the whole parse.
            val element = root[key]?.takeIf { it !is JsonNull } ?: continue
            val arr = runCatching { element.jsonArray }.getOrNull() ?: continue
            for (el in arr) {
                val obj = runCatching { el.jsonObject }.getOrNull() ?: continue
                val startMs = obj["start_ms"]?.takeIf { it !is JsonNull }
                    ?.jsonPrimitive?.longOrNull?.coerceAtLeast(0L) ?: 0L
                val rawEndMs = obj["end_ms"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.longOrNull
                val endMs = if (rawEndMs != null) {
                    rawEndMs
                } else {
                    // Open-ended segments only make sense for outro/credits: run to the end of the episode.
                    if (segType != SkipSegmentType.CREDITS && segType != SkipSegmentType.OUTRO) continue
                    // Example: an outro starting at 1_300_000 with a 1440 s episode ends at
                    // 1_440_000. If the length is unknown or not past start + 1000, the end
                    // becomes start + 600_000. Intro and recap entries without an end are dropped
                    // by the continue above.
                    fallbackTotalMs?.takeIf { it > startMs + 1000L }
                        ?: (startMs + DEFAULT_OPEN_CREDITS_TAIL_MS)
                }
                // Ignore segments of one second or less.
                if (endMs > startMs + 1000L) {
                    segments.add(SkipSegment(segType, startMs, endMs, "theintrodb"))
                }
            }
        }
        // sortedBy is stable, so segments with the same start keep the key order intro, recap,
        // outro, credits.
        return segments.sortedBy { it.startMs }
    }

    /**
     * Here each key holds a single object rather than an array. Both bounds are required, and no
     * credits key is read.
     */
    internal fun parseIntroDbResponse(body: String): List<SkipSegment> {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return emptyList()
        val segments = ArrayList<SkipSegment>()
        val keyToType = listOf(
            "intro" to SkipSegmentType.INTRO,
            "recap" to SkipSegmentType.RECAP,
            "outro" to SkipSegmentType.OUTRO,
        )
        for ((key, segType) in keyToType) {
            val element = root[key]?.takeIf { it !is JsonNull } ?: continue
            val obj = runCatching { element.jsonObject }.getOrNull() ?: continue
            val startMs = obj["start_ms"]?.takeIf { it !is JsonNull }
                ?.jsonPrimitive?.longOrNull?.coerceAtLeast(0L) ?: continue
            val endMs = obj["end_ms"]?.takeIf { it !is JsonNull }
                ?.jsonPrimitive?.longOrNull ?: continue
            if (endMs > startMs + 1000L) {
                segments.add(SkipSegment(segType, startMs, endMs, "introdb"))
            }
        }
        return segments.sortedBy { it.startMs }
    }

    /**
     * Times come in seconds as doubles and are rounded to milliseconds, e.g. 85.5 becomes 85_500
     * and 12.3456 becomes 12_346.
     */
    internal fun parseAniSkipResponse(body: String): List<SkipSegment> {
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return emptyList()
        val results = root["results"]?.let { runCatching { it.jsonArray }.getOrNull() }
            ?: return emptyList()
        val segments = ArrayList<SkipSegment>(results.size)
        for (el in results) {
            val obj = runCatching { el.jsonObject }.getOrNull() ?: continue
            // An absent skipType turns into "" and falls into the else branch, so the entry is
            // skipped.
            val skipTypeRaw = obj["skipType"]?.jsonPrimitive?.content?.lowercase() ?: ""
            val type = when (skipTypeRaw) {
                "op", "mixed-op" -> SkipSegmentType.INTRO
                "ed", "mixed-ed" -> SkipSegmentType.OUTRO
                "recap" -> SkipSegmentType.RECAP
                else -> continue
            }
            // An entry whose interval is missing or is not an object is skipped, as is one that
            // lacks either time.
            val interval = obj["interval"]?.let { runCatching { it.jsonObject }.getOrNull() } ?: continue
            val startSec = interval["startTime"]?.jsonPrimitive?.doubleOrNull ?: continue
            val endSec = interval["endTime"]?.jsonPrimitive?.doubleOrNull ?: continue
            val startMs = (startSec * 1000.0).roundToLong().coerceAtLeast(0L)
            val endMs = (endSec * 1000.0).roundToLong()
            if (endMs > startMs + 1000L) {
                segments.add(SkipSegment(type, startMs, endMs, "aniskip"))
            }
        }
        return segments.sortedBy { it.startMs }
    }

    /** Looks for a `mal:<number>` id in the source bindings first, then in the alternative titles. */
    private fun extractMalId(card: UnifiedMediaCard): Int? {
        // Bindings are checked before alternative titles, and the first positive match wins. For
        // example "MAL:21" gives 21, while "mal:0" is passed over and the search goes on.
        for (binding in card.sourceBindings) {
            val extId = binding.externalId?.trim() ?: continue
            val match = MAL_ID_PREFIX_REGEX.find(extId) ?: continue
            val parsed = match.groupValues[1].toIntOrNull()
            if (parsed != null && parsed > 0) return parsed
        }
        for (alt in card.altTitles) {
            val match = MAL_ID_PREFIX_REGEX.find(alt.trim()) ?: continue
            val parsed = match.groupValues[1].toIntOrNull()
            if (parsed != null && parsed > 0) return parsed
        }
        return null
    }

    /**
     * Any exception thrown by Log.w is discarded, so logging cannot turn a handled failure into a
     * crash.
     */
    private fun logSkipWarning(message: String) {
        runCatching { Log.w("SeemaSkip", message) }
    }

    companion object {
        /**
         * 128 KiB, i.e. 131_072 bytes, passed to getText as the response size limit.
         */
        private const val MAX_SKIP_RESPONSE_BYTES = 128 * 1024

        /** Default AniSkip base endpoint. */
        const val DEFAULT_ANISKIP_BASE = BuildConfig.ANISKIP_BASE_URL

        /** Default TheIntroDB base endpoint. */
        const val DEFAULT_THEINTRODB_BASE = BuildConfig.THEINTRODB_BASE_URL

        /** Default IntroDB base endpoint. */
        const val DEFAULT_INTRODB_BASE = BuildConfig.INTRODB_BASE_URL

        /** Default per-request timeout (8 s). */
        const val DEFAULT_TIMEOUT_MS: Long = 8_000L

        /**
         * 600_000 ms, i.e. ten minutes, used as the tail of an open-ended outro or credits segment
         * when the episode length gives no usable end.
         */
        private const val DEFAULT_OPEN_CREDITS_TAIL_MS = 600_000L

        /**
         * Case-insensitive and bounded by word boundaries. Because at most nine digits are
         * allowed, any match fits in an Int, and a ten-digit run such as "mal:1234567890" does not
         * match at all.
         */
        private val MAL_ID_PREFIX_REGEX = Regex("""(?i)\bmal:(\d{1,9})\b""")
        /**
         * Checked after lowercasing, so "TT" input still passes. At least one digit is required
         * after tt.
         */
        private val IMDB_ID_REGEX = Regex("^tt\\d+$")
    }
}
