package com.evnovia.app.core.navigation

import android.content.Intent
import com.evnovia.app.core.provider.model.SeemaMediaType
import java.net.URI
import java.net.URLDecoder

/**
 * Parses `seema://media/{canonicalId}` URIs into validated canonical IDs.
 */
object MediaDeepLinkParser {

    /**
     * Matches e.g. "tmdb:tv:42" (no leading zero) or "local:live:news_1" (1–120 lowercase letters,
     * digits or underscores).
     */
    val CANONICAL_ID_REGEX = Regex(
        """^(tmdb:(movie|tv|anime):[1-9]\d*|local:(movie|tv|anime|live):[a-z0-9_]{1,120})$""",
    )

    /** Smuggling / traversal patterns rejected in the raw URI. */
    private val FORBIDDEN_RAW_CHARS = Regex("""[\s<>"'`\\]""")
    /**
     * Encoded slash, backslash, NUL, dot, angle brackets and quotes are rejected before decoding,
     * so they cannot turn into real characters afterwards.
     */
    private val FORBIDDEN_ENCODED_SEQS = Regex("""(?i)(%2f|%5c|%00|%2e|%3c|%3e|%22|%27)""")

    /**
     * Returns a safe canonical ID string, or null if the intent is not a valid Seema media link.
     */
    fun parseMediaCanonicalId(intent: Intent?): String? {
        val data = intent?.dataString ?: intent?.data?.toString() ?: return null
        return parseMediaCanonicalId(data)
    }

    fun parseMediaCanonicalId(rawUri: String?): String? {
        val trimmed = rawUri?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (trimmed.any { it < ' ' || it.code == 0x7F }) return null
        if (FORBIDDEN_RAW_CHARS.containsMatchIn(trimmed)) return null

        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        if (!uri.scheme.equals("seema", ignoreCase = true)) return null
        if (!uri.host.equals("media", ignoreCase = true)) return null
        if (!uri.rawUserInfo.isNullOrEmpty() || uri.port != -1) return null

        val rawPath = uri.rawPath ?: return null
        if (!rawPath.startsWith("/")) return null
        if (FORBIDDEN_ENCODED_SEQS.containsMatchIn(rawPath)) return null
        // '+' is rejected because URLDecoder turns it into a space.
        if (rawPath.contains("..") || rawPath.contains('+')) return null

        // One trailing slash is allowed; any inner slash means more than one segment.
        val segment = rawPath.removePrefix("/").removeSuffix("/")
        if (segment.isEmpty() || segment.contains('/')) return null

        // decode throws on malformed percent escapes; runCatching turns that into null.
        val decoded = runCatching {
            URLDecoder.decode(segment, "UTF-8")
        }.getOrNull() ?: return null
        if (decoded.any { it < ' ' || it.code == 0x7F }) return null
        if (!CANONICAL_ID_REGEX.matches(decoded)) return null
        return decoded
    }

    /**
     * canonicalId is neither validated nor encoded here.
     */
    fun buildMediaDeepLink(canonicalId: String): String =
        "seema://media/$canonicalId"

    /**
     * "tmdb:anime:5" gives "anime"; an ID without a colon passes null, and MOVIE is the fallback.
     */
    fun inferMediaTypeFromCanonicalId(canonicalId: String): SeemaMediaType {
        val parts = canonicalId.split(':')
        val typeWire = parts.getOrNull(1)
        return SeemaMediaType.fromWire(typeWire, SeemaMediaType.MOVIE)
    }
}
