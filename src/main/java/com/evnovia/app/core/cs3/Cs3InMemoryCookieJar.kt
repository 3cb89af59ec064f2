/*
 * Stores cookies in memory for OkHttp, bucketed by lowercase cookie domain. Saving groups incoming
 * cookies by domain, replaces same-named ones and caps each bucket; loading scans the request host
 * and its dotted parent domains, prunes expired cookies and keeps one cookie per name. Each bucket
 * list is guarded by its own monitor, and a second map of access times decides which hosts are
 * evicted once the host cap is passed.
 */
package com.evnovia.app.core.cs3

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Singleton
class Cs3InMemoryCookieJar(
    private val clockMs: () -> Long,
) : CookieJar {

    @Inject
    constructor() : this(System::currentTimeMillis)

    private val cookiesByHost = ConcurrentHashMap<String, MutableList<Cookie>>()
    private val hostLastAccessMs = ConcurrentHashMap<String, Long>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val nowMs = clockMs()

        val grouped = LinkedHashMap<String, MutableList<Cookie>>()
        for (cookie in cookies) {
            val hostKey = normalizeHostKey(cookie.domain)
            if (hostKey.isEmpty()) continue
            grouped.getOrPut(hostKey) { ArrayList() }.add(cookie)
        }
        for ((hostKey, incoming) in grouped) {
            val bucket = cookiesByHost.computeIfAbsent(hostKey) { ArrayList() }
            val isEmptyAfterUpdate = synchronized(bucket) {
                pruneExpiredLocked(bucket, nowMs)
                for (cookie in incoming) {
                    // A cookie with the same name, domain and path replaces the stored one.
                    bucket.removeAll { existing ->
                        existing.name == cookie.name &&
                            existing.domain.equals(cookie.domain, ignoreCase = true) &&
                            existing.path == cookie.path
                    }
                    // An incoming cookie that is already expired is not stored, but the removal
                    // above has still deleted any matching stored cookie.
                    if (cookie.expiresAt > nowMs) {
                        bucket.add(cookie)
                    }
                }
                // Drop the oldest cookies once the per-host cap is exceeded.
                while (bucket.size > MAX_COOKIES_PER_HOST) {
                    // New cookies are appended, so index 0 is the oldest; with 64 stored and one
                    // new cookie the size reaches 65 and one removal restores the cap.
                    bucket.removeAt(0)
                }
                bucket.isEmpty()
            }
            if (isEmptyAfterUpdate) {
                // The two-argument remove only drops the entry while the map still holds this same
                // list.
                cookiesByHost.remove(hostKey, bucket)
                hostLastAccessMs.remove(hostKey)
            } else {
                hostLastAccessMs[hostKey] = nowMs
            }
        }
        evictOverflowHostsIfNeeded()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (cookiesByHost.isEmpty()) return emptyList()
        val nowMs = clockMs()
        // Only buckets keyed by the host or one of its parent domains are scanned, and OkHttp's
        // matches then applies domain, path and secure rules to each cookie.
        val candidateKeys = buildCandidateHostKeys(url.host)
        if (candidateKeys.isEmpty()) return emptyList()

        val matched = ArrayList<Cookie>()
        for (hostKey in candidateKeys) {
            val bucket = cookiesByHost[hostKey] ?: continue
            val bucketEmpty = synchronized(bucket) {
                pruneExpiredLocked(bucket, nowMs)
                for (cookie in bucket) {
                    if (cookie.matches(url)) matched.add(cookie)
                }
                bucket.isEmpty()
            }
            if (bucketEmpty) {
                cookiesByHost.remove(hostKey, bucket)
                hostLastAccessMs.remove(hostKey)
            } else {
                hostLastAccessMs[hostKey] = nowMs
            }
        }
        if (matched.size <= 1) return matched

        // Most specific cookie (longest path, then longest domain) wins for each name.
        val sorted = matched.sortedWith(
            compareByDescending<Cookie> { it.path.length }
                .thenByDescending { it.domain.length },
        )
        // sortedWith is stable, so on equal path and domain lengths the earlier match, found under
        // the more specific host key, is kept; for example sid with path /api wins over sid with
        // path /.
        val seenNames = HashSet<String>(sorted.size * 2)
        val deduped = ArrayList<Cookie>(sorted.size)
        for (cookie in sorted) {
            if (seenNames.add(cookie.name)) deduped.add(cookie)
        }
        return deduped
    }

    fun cookieHeaderFor(url: HttpUrl): String? {
        val cookies = loadForRequest(url)
        if (cookies.isEmpty()) return null
        // Pairs whose name contains CR, LF, NUL, ';' or '=', or whose value contains CR, LF or
        // NUL, are left out, and an empty result becomes null.
        val header = cookies.asSequence()
            .filter { isSafeHeaderToken(it.name) && isSafeHeaderValue(it.value) }
            .joinToString(separator = "; ") { cookie -> "${cookie.name}=${cookie.value}" }
        return header.ifEmpty { null }
    }

    fun cookieHeaderFor(rawUrl: String): String? {
        val parsed = rawUrl.trim().toHttpUrlOrNull() ?: return null
        return cookieHeaderFor(parsed)
    }

    fun hostCount(): Int = cookiesByHost.size

    fun clear() {
        cookiesByHost.clear()
        hostLastAccessMs.clear()
    }

    // Caller must hold the bucket's lock.
    private fun pruneExpiredLocked(bucket: MutableList<Cookie>, nowMs: Long) {
        // Expiry is inclusive: a cookie whose expiresAt equals nowMs is removed.
        val iterator = bucket.iterator()
        while (iterator.hasNext()) {
            val cookie = iterator.next()
            if (cookie.expiresAt <= nowMs) iterator.remove()
        }
    }

    // Evicts the least recently accessed hosts beyond the host cap.
    private fun evictOverflowHostsIfNeeded() {
        // With 258 hosts the excess is 2, so the two hosts with the oldest access stamps are
        // removed; a host with no stamp sorts as 0 and goes first.
        val excess = cookiesByHost.size - MAX_TOTAL_HOSTS
        if (excess <= 0) return
        val victims = cookiesByHost.keys
            .sortedBy { hostLastAccessMs[it] ?: 0L }
            .take(excess)
        for (victim in victims) {
            cookiesByHost.remove(victim)
            hostLastAccessMs.remove(victim)
        }
    }

    companion object {
        const val MAX_COOKIES_PER_HOST: Int = 64
        const val MAX_TOTAL_HOSTS: Int = 256

        /**
         * Trims whitespace and lowercases with Locale.US, so keys for one domain compare equal
         * regardless of case.
         */
        private fun normalizeHostKey(rawHost: String): String =
            rawHost.trim().lowercase(Locale.US).trimStart(*charArrayOf()).trimEnd(*charArrayOf())

        // The host itself plus each parent domain that still contains a dot.
        private fun buildCandidateHostKeys(rawHost: String): List<String> {
            val normalized = normalizeHostKey(rawHost)
            if (normalized.isEmpty()) return emptyList()
            val out = ArrayList<String>(4)
            out.add(normalized)
            var dotIdx = normalized.indexOf('.')
            // For a.b.example.com the dots at 1, 3 and 11 yield b.example.com and example.com,
            // while com is skipped for lacking a dot; a leading dot at index 0 ends the loop at
            // once.
            while (dotIdx > 0 && dotIdx < normalized.length - 1) {
                val parent = normalized.substring(dotIdx + 1)
                if (parent.contains('.')) out.add(parent)
                dotIdx = normalized.indexOf('.', dotIdx + 1)
            }
            return out
        }

        private fun isSafeHeaderToken(token: String): Boolean {
            if (token.isEmpty()) return false
            return token.none { it == '\r' || it == '\n' || it == '\u0000' || it == ';' || it == '=' }
        }

        private fun isSafeHeaderValue(value: String): Boolean =
            value.none { it == '\r' || it == '\n' || it == '\u0000' }
    }
}
