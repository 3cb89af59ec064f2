/*
 * Looks up rows of the Supabase canonical_media table through PostgREST and maps them to
 * UnifiedMediaCard values, either one row by canonical id or a few by a substring match on
 * normalized English or Arabic titles. Both paths return null or an empty list when there is no
 * client or the request fails. Coroutine cancellation still propagates.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.SeemaTitleNormalizer
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException

@Singleton
class SupabaseCanonicalMediaRemoteGateway @Inject constructor(
    private val supabaseProvider: SeemaSupabaseProvider,
) : CanonicalMediaRemoteGateway {
    override suspend fun fetchByCanonicalId(canonicalId: String): UnifiedMediaCard? {
        val client = supabaseProvider.client ?: return null
        // runCatching would also catch CancellationException, so onFailure rethrows it to keep
        // cancellation working, and any other error becomes null.
        return runCatching {
            client.postgrest
                .from("canonical_media")
                .select {
                    filter { eq("canonical_id", canonicalId) }
                    limit(1)
                }
                .decodeSingleOrNull<CanonicalMediaRowDto>()
                ?.toUnifiedMediaCard()
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    override suspend fun suggestByPrefix(
        query: String,
        limit: Int,
    ): List<UnifiedMediaCard> {
        val client = supabaseProvider.client ?: return emptyList()
        val safe = sanitizePostgrestPattern(query)
        // The length check runs after sanitizing, so input such as "(x)" shrinks to "x" and
        // returns nothing without a request.
        if (safe.length < 2) return emptyList()
        // Wildcards are added only after sanitizing, so a % or _ typed by the user cannot act as
        // one.
        val pattern = "%$safe%"
        val arSafe = sanitizePostgrestPattern(SeemaTitleNormalizer.normalizeArabicText(safe))
        // If the Arabic-normalized text is too short, the English pattern is reused for the Arabic
        // column.
        val arPattern = if (arSafe.length >= 2) "%$arSafe%" else pattern
        return runCatching {
            client.postgrest
                .from("canonical_media")
                .select {
                    filter {
                        or {
                            ilike("title_en_norm", pattern)
                            ilike("title_ar_norm", arPattern)
                        }
                    }
                    // The caller's limit is clamped, so 0 becomes 1 and 40 becomes 15.
                    limit(limit.coerceIn(1, 15).toLong())
                }
                .decodeList<CanonicalMediaRowDto>()
                .map { it.toUnifiedMediaCard() }
        }.onFailure { if (it is CancellationException) throw it }.getOrElse { emptyList() }
    }

    companion object {
        private val POSTGREST_META_CHARS = Regex("[%_,()*\"'\\\\]")

        // Replaces characters with meaning in PostgREST filter syntax, collapses whitespace and caps the length.
        internal fun sanitizePostgrestPattern(raw: String): String =
            POSTGREST_META_CHARS.replace(raw.trim(), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(64)
    }
}
