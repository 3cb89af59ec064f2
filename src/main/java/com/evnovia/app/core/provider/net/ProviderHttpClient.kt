/*
 * Sends GET and POST requests to provider URLs through an OkHttpClient that keeps no cookies and
 * no cache, uses the supplied DNS resolver and handles redirects itself. getText and postText go
 * through executeRequest, and getBytes goes through executeRawRequest. Each executor rewrites and
 * validates the URL, cleans the headers once, and then loops over at most five requests. On each
 * redirect it re-validates the Location target, strips sensitive headers once the origin changes
 * and may downgrade the method to GET. Response bodies are read under a byte cap, with a
 * cancellation check before each chunk.
 */
package com.evnovia.app.core.provider.net

import com.evnovia.app.core.provider.model.ProviderSecurityException
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * The default dnsResolver is built from the same urlPolicy. readTimeoutSeconds also sets the write
 * timeout.
 */
class ProviderHttpClient(
    val urlPolicy: ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION,
    val dnsResolver: ProviderDnsResolver = ProviderDnsResolver(urlPolicy),
    connectTimeoutSeconds: Long = 8,
    readTimeoutSeconds: Long = 10
) {
    companion object {
        /**
         * 1,048,576 bytes is 1024 × 1024, a quarter of DEFAULT_MAX_BODY_BYTES.
         */
        const val MAX_JS_SCRIPT_BYTES: Int = 1_048_576
        /**
         * The loops run MAX_REDIRECT_HOPS + 1 = 5 requests, hops 0 to 4, and a redirect answered
         * at hop 4 throws, so at most four redirects are followed.
         */
        const val MAX_REDIRECT_HOPS: Int = 4
        /**
         * 4 × 1024 × 1024 = 4,194,304 bytes.
         */
        const val DEFAULT_MAX_BODY_BYTES: Int = 4 * 1024 * 1024

        const val DEFAULT_USER_AGENT: String = "AppAndroid/1.0 (+https://app.example)"

        /**
         * Strip sensitive headers from a header map before forwarding it to a
         * different origin.
         */
        fun stripSensitiveHeaders(headers: Map<String, String>): Map<String, String> {
            // ProviderUrlPolicy.isSensitiveHeader alone decides which keys are removed.
            return headers.filterKeys { !ProviderUrlPolicy.isSensitiveHeader(it) }
        }

        /**
         * Sanitize header keys/values before applying to an OkHttp request.
         * Drops any header whose key is blank after trimming or contains whitespace,
         * control or non-ASCII characters, or whose value contains CR/LF.
         */
        fun sanitizeOutboundHeaders(headers: Map<String, String>): Map<String, String> {
            // Keys are trimmed before they are stored, so " X-A " and "X-A" collide and the later
            // entry's value wins.
            val clean = LinkedHashMap<String, String>()
            for ((rawKey, rawVal) in headers) {
                val key = rawKey.trim()
                val value = rawVal.trim()
                if (key.isEmpty()) continue
                // Allowing only '!' to '~' rejects spaces, tabs, every control character and
                // anything outside ASCII in a key.
                if (key.any { it == '\r' || it == '\n' || it < '!' || it > '~' }) continue
                // A value may hold tab, space and printable ASCII. Any other character, such as
                // 'é' or DEL, drops the whole header rather than editing the value.
                if (value.any { it != '\t' && (it < ' ' || it > '~') }) continue
                clean[key] = value
            }
            return clean
        }

        /**
         * 304 is not in this set, so it is returned as a final response.
         */
        private val REDIRECT_STATUS_CODES = setOf(301, 302, 303, 307, 308)

        suspend fun readBoundedBytes(body: ResponseBody, maxBytes: Int = DEFAULT_MAX_BODY_BYTES): ByteArray {
            require(maxBytes > 0) { "maxBytes must be positive" }
            // contentLength() is -1 when the length is undeclared, so this check only rejects a
            // declared oversize. The loop below enforces the cap on the actual stream.
            val contentLength = body.contentLength()
            if (contentLength > maxBytes) {
                throw java.io.IOException("Provider response exceeds max allowed size (${contentLength} > $maxBytes bytes).")
            }
            // The starting capacity never exceeds the cap; maxBytes = 1000 preallocates 1000
            // bytes, not 16384.
            val out = ByteArrayOutputStream(minOf(maxBytes, 16384))
            val buffer = ByteArray(16384)
            var total = 0
            body.byteStream().use { input ->
                while (true) {
                    // This checks for cancellation before each blocking read. A read that is
                    // already blocked is bounded by the read timeout, not by this check.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    // read returns -1 at end of stream; 0 is also treated as the end.
                    if (read <= 0) break
                    total += read
                    // The check runs before the write, so an over-limit chunk is never buffered.
                    // With maxBytes 20000, reads of 16384 and then 16384 reach 32768 and throw; a
                    // total of exactly maxBytes is accepted.
                    if (total > maxBytes) {
                        throw java.io.IOException("Provider response stream exceeded max allowed size ($maxBytes bytes).")
                    }
                    out.write(buffer, 0, read)
                }
            }
            return out.toByteArray()
        }

        suspend fun readBoundedUtf8(body: ResponseBody, maxBytes: Int = DEFAULT_MAX_BODY_BYTES): String {
            val bytes = readBoundedBytes(body, maxBytes)
            // Malformed UTF-8 is replaced with U+FFFD instead of throwing.
            return String(bytes, Charsets.UTF_8)
        }
    }

    /**
     * Both redirect flags are off so that every 3xx reaches the loops below, which validate each
     * target before following it.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
        .dns(dnsResolver)
        .build()

    suspend fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        maxBytes: Int = DEFAULT_MAX_BODY_BYTES,
        allowHttp: Boolean = false,
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP
    ): ProviderHttpResponse = executeRequest("GET", url, null, headers, maxBytes, allowHttp, rewriter)

    suspend fun postText(
        url: String,
        bodyText: String,
        contentType: String = "application/json; charset=utf-8",
        headers: Map<String, String> = emptyMap(),
        maxBytes: Int = DEFAULT_MAX_BODY_BYTES,
        allowHttp: Boolean = false,
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP
    ): ProviderHttpResponse {
        // An unparsable contentType gives a null media type, and the body is then sent without a
        // Content-Type.
        val requestBody = bodyText.toRequestBody(contentType.toMediaTypeOrNull())
        return executeRequest("POST", url, requestBody, headers, maxBytes, allowHttp, rewriter)
    }

    /**
     * Returns only the status code and raw bytes, with no headers or final URL.
     */
    suspend fun getBytes(
        url: String,
        headers: Map<String, String> = emptyMap(),
        maxBytes: Int = DEFAULT_MAX_BODY_BYTES,
        allowHttp: Boolean = false,
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP
    ): Pair<Int, ByteArray> = executeRawRequest("GET", url, null, headers, maxBytes, allowHttp, rewriter)

    private suspend fun executeRawRequest(
        method: String,
        initialRawUrl: String,
        body: RequestBody?,
        headers: Map<String, String>,
        maxBytes: Int,
        allowHttp: Boolean,
        rewriter: DomainOverrideRewriter
    ): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
        var currentMethod = method
        var currentBody = body
        val rewrittenInitial = rewriter.rewrite(initialRawUrl)
        // HTTP is allowed if the caller, the policy's testing flag or the rewriter permits it for
        // the rewritten URL.
        val initialAllowHttp = allowHttp
            || urlPolicy.allowLoopbackForTesting
            || rewriter.allowsHttpForUrl(rewrittenInitial)
        var currentUrl = urlPolicy.validateUrl(rawUrl = rewrittenInitial, allowHttp = initialAllowHttp)
        // The origin is fixed at the first validated URL and used to judge every later hop.
        val initialOrigin = ProviderUrlPolicy.originKey(currentUrl)
        var currentHeaders = sanitizeOutboundHeaders(headers)

        // Hop 0 is the original request, and each later hop follows one redirect.
        repeat(MAX_REDIRECT_HOPS + 1) { hop ->
            coroutineContext.ensureActive()
            val isCrossOrigin = ProviderUrlPolicy.originKey(currentUrl) != initialOrigin
            val hopHeaders = if (isCrossOrigin) stripSensitiveHeaders(currentHeaders) else currentHeaders

            val reqBuilder = Request.Builder()
                .url(currentUrl)
                .header("User-Agent", DEFAULT_USER_AGENT)
            
            // Leaving out a caller Accept-Encoding lets OkHttp negotiate gzip and decompress the
            // body itself.
            hopHeaders.forEach { (key, value) ->
                if (!key.equals("Accept-Encoding", ignoreCase = true)) {
                    reqBuilder.header(key, value)
                }
            }

            if (currentMethod == "POST") {
                // OkHttp requires a body for POST, so a missing body becomes an empty one.
                reqBuilder.post(currentBody ?: ByteArray(0).toRequestBody(null))
            } else {
                reqBuilder.get()
            }

            // use closes each redirect response before the next hop starts.
            client.newCall(reqBuilder.build()).execute().use { response ->
                val code = response.code
                val location = response.header("Location")
                // A 3xx without a Location header falls through and is returned as the final
                // response.
                if (code in REDIRECT_STATUS_CODES && !location.isNullOrBlank()) {
                    if (hop >= MAX_REDIRECT_HOPS) {
                        throw ProviderSecurityException("Provider request exceeded max redirects (${MAX_REDIRECT_HOPS}).")
                    }
                    // resolve handles relative Location values against the current URL and gives
                    // null for unparsable ones.
                    val resolved = currentUrl.resolve(location.trim())
                        ?: throw ProviderSecurityException("Invalid redirect target: $location")
                    val rewrittenRedirect = rewriter.rewrite(resolved.toString())
                    val redirectAllowHttp = allowHttp
                        || urlPolicy.allowLoopbackForTesting
                        || rewriter.allowsHttpForUrl(rewrittenRedirect)
                    currentUrl = urlPolicy.validateUrl(rawUrl = rewrittenRedirect, allowHttp = redirectAllowHttp)
                    
                    if (ProviderUrlPolicy.originKey(currentUrl) != initialOrigin) {
                        // currentHeaders stays stripped from here on, even if a later redirect
                        // returns to the initial origin.
                        currentHeaders = stripSensitiveHeaders(currentHeaders)
                    }

                    // 303, and 301/302 after a POST, continue as a GET without a body.
                    if (code == 303 || ((code == 301 || code == 302) && currentMethod == "POST")) {
                        // 307 and 308 keep the method and reuse the same RequestBody on the next
                        // hop.
                        currentMethod = "GET"
                        currentBody = null
                    }
                    // This leaves only the use block, so repeat continues with the next hop.
                    return@use
                }
                
                // A null body yields an empty array, not an error.
                val bytes = response.body?.let { readBoundedBytes(it, maxBytes) } ?: ByteArray(0)
                return@withContext Pair(code, bytes)
            }
        }
        throw ProviderSecurityException("Provider request exceeded redirect limit.")
    }

    /**
     * Follows the same redirect steps as executeRawRequest, but decodes the body as UTF-8 and also
     * returns the response headers and the final URL.
     */
    private suspend fun executeRequest(
        method: String,
        initialRawUrl: String,
        body: RequestBody?,
        headers: Map<String, String>,
        maxBytes: Int,
        allowHttp: Boolean,
        rewriter: DomainOverrideRewriter
    ): ProviderHttpResponse = withContext(Dispatchers.IO) {
        var currentMethod = method
        var currentBody = body
        val rewrittenInitial = rewriter.rewrite(initialRawUrl)
        val initialAllowHttp = allowHttp
            || urlPolicy.allowLoopbackForTesting
            || rewriter.allowsHttpForUrl(rewrittenInitial)
        var currentUrl = urlPolicy.validateUrl(rawUrl = rewrittenInitial, allowHttp = initialAllowHttp)
        val initialOrigin = ProviderUrlPolicy.originKey(currentUrl)
        var currentHeaders = sanitizeOutboundHeaders(headers)

        repeat(MAX_REDIRECT_HOPS + 1) { hop ->
            coroutineContext.ensureActive()
            val isCrossOrigin = ProviderUrlPolicy.originKey(currentUrl) != initialOrigin
            val hopHeaders = if (isCrossOrigin) stripSensitiveHeaders(currentHeaders) else currentHeaders

            val reqBuilder = Request.Builder()
                .url(currentUrl)
                .header("User-Agent", DEFAULT_USER_AGENT)
            
            hopHeaders.forEach { (key, value) ->
                if (!key.equals("Accept-Encoding", ignoreCase = true)) {
                    reqBuilder.header(key, value)
                }
            }

            if (currentMethod == "POST") {
                reqBuilder.post(currentBody ?: ByteArray(0).toRequestBody(null))
            } else {
                reqBuilder.get()
            }

            client.newCall(reqBuilder.build()).execute().use { response ->
                val code = response.code
                val location = response.header("Location")
                if (code in REDIRECT_STATUS_CODES && !location.isNullOrBlank()) {
                    if (hop >= MAX_REDIRECT_HOPS) {
                        throw ProviderSecurityException("Provider request exceeded max redirects (${MAX_REDIRECT_HOPS}).")
                    }
                    val resolved = currentUrl.resolve(location.trim())
                        ?: throw ProviderSecurityException("Invalid redirect target: $location")
                    val rewrittenRedirect = rewriter.rewrite(resolved.toString())
                    val redirectAllowHttp = allowHttp
                        || urlPolicy.allowLoopbackForTesting
                        || rewriter.allowsHttpForUrl(rewrittenRedirect)
                    currentUrl = urlPolicy.validateUrl(rawUrl = rewrittenRedirect, allowHttp = redirectAllowHttp)
                    
                    if (ProviderUrlPolicy.originKey(currentUrl) != initialOrigin) {
                        currentHeaders = stripSensitiveHeaders(currentHeaders)
                    }

                    // 303, and 301/302 after a POST, continue as a GET without a body.
                    if (code == 303 || ((code == 301 || code == 302) && currentMethod == "POST")) {
                        currentMethod = "GET"
                        currentBody = null
                    }
                    return@use
                }
                
                val text = readBoundedUtf8(response.body!!, maxBytes)
                val responseHeaders = mutableMapOf<String, String>()
                // Names are lowercased with Locale.ROOT so callers look them up by lowercase key.
                // A repeated header, such as several Set-Cookie lines, keeps only its last value.
                for (index in 0 until response.headers.size) {
                    responseHeaders[response.headers.name(index).lowercase(Locale.ROOT)] = response.headers.value(index)
                }
                return@withContext ProviderHttpResponse(
                    statusCode = code,
                    finalUrl = currentUrl.toString(),
                    bodyText = text,
                    headers = responseHeaders
                )
            }
        }
        throw ProviderSecurityException("Provider request exceeded redirect limit.")
    }
}
