package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.BindingMatchMethod
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Layered cache-backed repository for cross-source binding resolution.
 *
 * CACHE LAYERS (fastest → slowest):
 *   1. [lruCache]  — in-process LRU + TTL stamp
 *   2. remote store via [BindingRemoteGateway]
 *
 * The repository does not persist to any local file-backed store. The caller is
 * expected to own local persistence if needed.
 *
 * CONCURRENCY:
 *   - All public functions are `suspend fun` and use a [Mutex] to serialise cache access,
 *     making the class safe to call from any coroutine / dispatcher.
 *   - The mutex is held only while the in-memory cache is read or written; remote calls
 *     are made outside it.
 */
class BindingCacheRepository(
    private val remoteGateway: BindingRemoteGateway,
    /** Maximum number of canonical entries in the in-process LRU before eviction (default 256). */
    private val maxEntries: Int = DEFAULT_MAX_LRU_ENTRIES,
    /** In-process cache TTL in ms before re-fetching from remote (default 5 min). */
    private val cacheTtlMs: Long = DEFAULT_CACHE_TTL_MS,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // bindingsBySourceId is mutated in place under the mutex, and data-class copy() shares the
    // same map, so the old and new entries alias it.
    private data class CacheEntry(
        val fetchedAtMs: Long,
        val bindingsBySourceId: LinkedHashMap<String, MediaSourceBindingRecord>,
    )

    // In-process LRU; accessed behind [mutex].
    // accessOrder=true so LinkedHashMap promotes the most-recently-accessed entry to the
    // tail (most-recently-used) on every get — this makes `eldest` actually be the LRU
    // victim instead of insertion-order (FIFO).
    private val lruCache = object : LinkedHashMap<String, CacheEntry>(64, 0.75f, true) {
        /**
         * This runs after each put. With access order on, reads also move an entry to the tail, so
         * the least recently read key is evicted.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>): Boolean =
            size > maxEntries
    }

    // Mutex is not reentrant, so a public function must never be called while it is held.
    private val mutex = Mutex()

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Returns active (non-expired) bindings for [canonicalId], trying in-process LRU then
     * remote. Remote records whose expiry timestamp has passed are stripped before returning.
     * Returns empty list when no bindings exist or the remote fetch fails.
     */
    suspend fun getBindings(canonicalId: String): List<MediaSourceBindingRecord> {
        val now = clockMs()

        // Fast path: in-process LRU hit within TTL
        mutex.withLock {
            val entry = lruCache[canonicalId]
            // The TTL bound is inclusive. expiresAt is checked only when records are fetched, so a
            // hit returns the stored map as is.
            if (entry != null && (now - entry.fetchedAtMs) <= cacheTtlMs) {
                // The values are copied, so later in-place edits to the cached map do not show up
                // in the returned list.
                return entry.bindingsBySourceId.values.toList()
            }
        }

        // LRU miss or stale → fetch from remote
        val remoteResult = try {
            remoteGateway.fetchActiveBindings(canonicalId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return emptyList()
        }

        // The time is re-read after the remote call, so the expiry filter and the cache stamp
        // reflect when the data arrived.
        val freshNow = clockMs()
        val activeBindings = remoteResult.filterNot { isTimestampExpired(it.expiresAt, freshNow) }

        mutex.withLock {
            // associateBy keeps the last record for a repeated sourceId, while the returned list
            // keeps them all.
            lruCache[canonicalId] = CacheEntry(
                fetchedAtMs = freshNow,
                bindingsBySourceId = LinkedHashMap(activeBindings.associateBy { it.sourceId }),
            )
        }

        return activeBindings
    }

    /**
     * Upserts a binding that has passed local evaluation. Only writes verified records
     * (confidenceScore >= 0.86) to both layers.
     *
     * The LRU is always updated so the very next lookup in this session succeeds.
     *
     * Returns the result of the remote write, or false when it was skipped or failed.
     */
    suspend fun upsertVerifiedBinding(
        canonicalId: String,
        sourceId: String,
        externalUrl: String,
        externalId: String? = null,
        confidenceScore: Double,
        matchMethod: BindingMatchMethod = BindingMatchMethod.FUZZY_VERIFIED,
        ttlDays: Int = 7,
    ): Boolean {
        if (confidenceScore < 0.86) return false
        // NONE and MANUAL_ADMIN are never auto-written here.
        if (matchMethod == BindingMatchMethod.MANUAL_ADMIN ||
            matchMethod == BindingMatchMethod.NONE) return false

        val record = MediaSourceBindingRecord(
            canonicalId = canonicalId,
            sourceId = sourceId,
            externalUrl = externalUrl,
            externalId = externalId,
            confidenceScore = confidenceScore,
            matchMethod = matchMethod,
            0,
        )

        // Update in-process LRU (always)
        mutex.withLock {
            val existing = lruCache[canonicalId]
            if (existing != null) {
                existing.bindingsBySourceId[sourceId] = record
                // Re-stamping restarts the TTL for the whole entry, including bindings fetched
                // earlier for other sources.
                lruCache[canonicalId] = existing.copy(fetchedAtMs = clockMs())
            } else {
                // A new entry holds only this one binding, so within the TTL getBindings returns
                // just this record rather than fetching the rest from remote.
                lruCache[canonicalId] = CacheEntry(
                    fetchedAtMs = clockMs(),
                    bindingsBySourceId = linkedMapOf(sourceId to record),
                )
            }
        }

        // Remote write (requires auth)
        if (!remoteGateway.isAuthenticated()) return false
        // The LRU is already updated at this point, so the local record stays even when the remote
        // write is skipped or fails.
        return runCatching {
            remoteGateway.upsertBinding(
                canonicalId = canonicalId,
                sourceId = sourceId,
                externalUrl = externalUrl,
                externalId = externalId,
                confidenceScore = confidenceScore,
                matchMethod = matchMethod,
                ttlDays = ttlDays,
            )
        }.getOrDefault(false)
    }

    /**
     * Reports a binding failure (broken URL) to the remote.
     * When the remote reports the binding as expired ([BindingFailureOutcome.expired] = true),
     * the entry is evicted from the local LRU as well.
     */
    suspend fun reportBindingFailure(canonicalId: String, sourceId: String): BindingFailureOutcome {
        // When unauthenticated or on failure, the default outcome is used and nothing is evicted
        // unless it reports expired.
        val outcome = if (remoteGateway.isAuthenticated()) {
            runCatching { remoteGateway.reportBindingFailure(canonicalId, sourceId) }
                .getOrDefault(BindingFailureOutcome())
        } else {
            BindingFailureOutcome()
        }
        if (outcome.expired) {
            // Only the source is removed. The entry and its stamp stay, so an emptied entry is
            // still a hit within the TTL and yields an empty list.
            evictBinding(canonicalId, sourceId)
        }
        return outcome
    }

    /**
     * Evicts a single (canonicalId, sourceId) pair from the in-process LRU without
     * touching the remote.
     */
    suspend fun evictBinding(canonicalId: String, sourceId: String): MediaSourceBindingRecord? =
        mutex.withLock {
            lruCache[canonicalId]?.bindingsBySourceId?.remove(sourceId)
        }

    /**
     * Clears the entire in-process LRU.
     */
    suspend fun clearMemoryCache() = mutex.withLock { lruCache.clear() }

    companion object {
        /** Default in-process LRU capacity. */
        const val DEFAULT_MAX_LRU_ENTRIES = 256
        /** Default in-process cache TTL before a remote re-fetch (5 min). */
        const val DEFAULT_CACHE_TTL_MS = 5 * 60_000L

        /**
         * Returns true when [isoTimestamp] is a non-null, parseable ISO-8601 string
         * whose epoch ms is at or before [nowEpochMs].
         * Returns false for null / blank / unparseable — conservative (treat as active
         * rather than incorrectly culling a valid mapping).
         */
        fun isTimestampExpired(isoTimestamp: String?, nowEpochMs: Long = System.currentTimeMillis()): Boolean {
            if (isoTimestamp.isNullOrBlank()) return false
            val epochMs = parseIsoTimestampEpochMs(isoTimestamp.trim()) ?: return false
            return epochMs <= nowEpochMs
        }

        /**
         * Lightweight ISO-8601 parser built on GregorianCalendar that handles the subset:
         *   "yyyy-MM-ddTHH:mm:ss.SSSZ"
         *   "yyyy-MM-ddTHH:mm:ssZ"
         *   "yyyy-MM-ddTHH:mm:ss+HH:MM"
         *
         * Returns null for any string that doesn't match, making callers treat it as
         * non-expired (conservative).
         */
        internal fun parseIsoTimestampEpochMs(raw: String): Long? {
            val re = ISO_TIMESTAMP_RE.matchEntire(raw) ?: return null
            val year    = re.groupValues[1].toIntOrNull()   ?: return null
            val month   = re.groupValues[2].toIntOrNull()   ?: return null
            val day     = re.groupValues[3].toIntOrNull()   ?: return null
            val hour    = re.groupValues[4].toIntOrNull()   ?: return null
            val minute  = re.groupValues[5].toIntOrNull()   ?: return null
            val second  = re.groupValues[6].toIntOrNull()   ?: return null
            val frac    = re.groupValues[7]  // may be empty
            val tzRaw   = re.groupValues[8]  // "Z", "+HH:MM", "-HHMM", "" (UTC assumed)

            // The fraction is truncated to milliseconds, not rounded: "5" gives 500 ms and
            // "123456" gives 123 ms.
            val millis = if (frac.isEmpty()) 0 else frac.take(3).padEnd(3, '0').toIntOrNull() ?: 0
            // Use GregorianCalendar for UTC calendar arithmetic.
            // The calendar treats all components as UTC, so we still need to subtract
            // the stated offset to land on the absolute instant.
            val cal = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
                isLenient = false  // reject nonsensical dates like Feb 30
                set(GregorianCalendar.YEAR, year)
                set(GregorianCalendar.MONTH, month - 1)
                set(GregorianCalendar.DAY_OF_MONTH, day)
                set(GregorianCalendar.HOUR_OF_DAY, hour)
                set(GregorianCalendar.MINUTE, minute)
                set(GregorianCalendar.SECOND, second)
                set(GregorianCalendar.MILLISECOND, millis)
            }
            // With leniency off, out-of-range fields such as month 13 or hour 25 throw here, and
            // this returns null.
            var epochMs = runCatching { cal.timeInMillis }.getOrNull() ?: return null

            // Apply explicit timezone offset correction (subtract the stated offset to get UTC)
            if (tzRaw.isNotEmpty() && !tzRaw.equals("Z", ignoreCase = true)) {
                val sign = if (tzRaw.startsWith("-")) -1 else 1
                val digits = tzRaw.substring(1).replace(":", "")
                if (digits.length == 4) {
                    val tzH = digits.substring(0, 2).toIntOrNull() ?: 0
                    val tzM = digits.substring(2, 4).toIntOrNull() ?: 0
                    // For "+05:30", 330 min gives 19,800,000 ms, which is subtracted. For
                    // "-08:00", 28,800,000 ms is added.
                    val offsetMs = sign * (tzH * 60L + tzM) * 60_000L
                    epochMs -= offsetMs
                }
            }
            return epochMs
        }

        /**
         * This also accepts a space separator, any fraction length, and an offset with or without
         * a colon. A missing zone is read as UTC.
         */
        private val ISO_TIMESTAMP_RE = Regex(
            """^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})?$"""
        )
    }
}
