package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderScriptVerificationException
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.updater.ApkVerifier
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads a `js_sandbox` provider's script (`script_url`), verifies it against the
 * declared `script_sha256` (fail-closed, using [ApkVerifier.normalizeSha256] +
 * `MessageDigest.isEqual`), and caches the verified script on disk by its hash.
 */
class VerifiedScriptCache(
    private val cacheRootDir: File,
    private val httpClient: ProviderHttpClient,
) {
    internal val scriptsDir: File = File(cacheRootDir, "provider_scripts")

    /**
     * There is one Mutex per normalized hash. Entries are added here and never removed.
     */
    private val hashLocks: ConcurrentHashMap<String, Mutex> = ConcurrentHashMap()

    /**
     * Returns the verified script source text. Enforces (in order): a non-empty script URL, a
     * well-formed `script_sha256`, the URL policy for the rewritten URL, then SHA-256
     * verification of the downloaded bytes against the declared hash, THEN caches it on disk
     * keyed by that hash (so a tampered download is never written to disk).
     *
     * @param scriptUrl the manifest's `script_url` (validated by the URL policy, fail-closed).
     * @param expectedSha256 the manifest's `script_sha256`.
     * @throws ProviderScriptVerificationException on any verification failure (fail-closed).
     */
    suspend fun getVerifiedScript(
        scriptUrl: String?,
        expectedSha256: String?,
        headers: Map<String, String> = emptyMap(),
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP,
    ): String {
        val url = scriptUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ProviderScriptVerificationException("js_sandbox script_url is missing (fail-closed).")

        val normalizedSha = ApkVerifier.normalizeSha256(expectedSha256)
            ?: throw ProviderScriptVerificationException(
                "js_sandbox script_sha256 is missing or malformed (must be 64 lowercase hex chars, fail-closed).",
            )

        // Validate the rewritten URL against the URL policy. HTTP is allowed only when the
        // loopback test switch is on or the rewriter opts the rewritten host in.
        val rewrittenUrl = rewriter.rewrite(url)
        val allowHttp = httpClient.urlPolicy.allowLoopbackForTesting ||
            rewriter.allowsHttpForUrl(rewrittenUrl)
        httpClient.urlPolicy.validateUrl(rewrittenUrl, allowHttp)

        // Single-flight: serialise concurrent callers keyed by the expected hash so N callers
        // for ONE script_sha256 perform the download+hash exactly once while the DISTINCT-hash
        // calls still run in parallel. The first acquirer re-checks the cache and writes it;
        // the rest then hit that cache.
        val hashLock = hashLocks.getOrPut(normalizedSha) { Mutex() }
        return hashLock.withLock {
            // The file name comes only from the normalized hash, so the same script reached
            // through different URLs shares one file.
            val cached = File(scriptsDir, "$normalizedSha.js")
            val cachedText = withContext(Dispatchers.IO) {
                if (cached.exists() && cached.isFile) {
                    val cachedLen = cached.length()
                    // The length is checked before reading, so an empty or oversized file is never
                    // loaded into memory. Such a file falls through to a fresh download, which
                    // overwrites it.
                    if (cachedLen in 1L..MAX_SCRIPT_BYTES) {
                        val bytes = cached.readBytes()
                        // Every cache hit is re-hashed. A file whose contents no longer match its
                        // hash name is deleted and fetched again rather than served.
                        if (matchesSha256ConstantTime(bytes, normalizedSha)) {
                            String(bytes, Charsets.UTF_8)
                        } else {
                            // A failed delete still yields null, so the download path runs.
                            runCatching { cached.delete() }
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            // This leaves the locked block with the cached text and skips the network.
            if (cachedText != null) return@withLock cachedText

            val response = httpClient.getText(url, headers, MAX_SCRIPT_BYTES, false, rewriter)
            // A non-2xx status fails before any body check, so nothing is written to disk.
            if (response.statusCode !in 200..299) {
                throw ProviderScriptVerificationException(
                    "Failed to download js_sandbox script (HTTP ${response.statusCode}).",
                )
            }
            // The hash is taken over the UTF-8 encoding of the decoded body text, so the declared
            // hash must match those bytes.
            val scriptBytes = response.bodyText.toByteArray(Charsets.UTF_8)
            if (scriptBytes.isEmpty()) {
                throw ProviderScriptVerificationException("Downloaded js_sandbox script is empty.")
            }

            if (!matchesSha256ConstantTime(scriptBytes, normalizedSha)) {
                val actualHex = sha256Hex(scriptBytes)
                throw ProviderScriptVerificationException(
                    "js_sandbox SHA-256 mismatch: expected $normalizedSha but got $actualHex.",
                )
            }

            // Verified - cache it on disk (write-to-temp-then-rename, direct write as fallback).
            withContext(Dispatchers.IO) {
                scriptsDir.mkdirs()
                // The temp name is per hash. The lock keeps two callers for one hash from writing
                // it at the same time.
                val tmp = File(scriptsDir, "$normalizedSha.tmp")
                tmp.writeBytes(scriptBytes)
                // If the rename fails, the bytes go straight to the final name and the temp file
                // is removed. An exception from either write reaches the caller.
                if (!tmp.renameTo(cached)) {
                    cached.writeBytes(scriptBytes)
                    runCatching { tmp.delete() }
                }
            }
            // The text returned is the one whose UTF-8 bytes were just verified and written.
            response.bodyText
        }
    }

    companion object {
        // 1 MiB ceiling
        private const val MAX_SCRIPT_BYTES = 1_048_576

        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // The 32 digest bytes give 64 lowercase hex chars, for example byte 0x0a becomes "0a",
            // the same form as the normalized expected hash.
            return digest.joinToString("") { "%02x".format(it) }
        }

        /**
         * Constant-time SHA-256 match: no early-out branch at the first differing hex char, so a
         * mismatch leaks no per-char timing signal about the expected hash.
         */
        fun matchesSha256ConstantTime(bytes: ByteArray, normalizedExpectedHex: String): Boolean {
            val actualHex = sha256Hex(bytes)
            return MessageDigest.isEqual(
                normalizedExpectedHex.toByteArray(Charsets.US_ASCII),
                actualHex.toByteArray(Charsets.US_ASCII),
            )
        }
    }
}
