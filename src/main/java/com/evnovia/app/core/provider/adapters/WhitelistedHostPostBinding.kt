/*
 * Serves a JavaScript POST helper by validating the call, merging headers and sending the request
 * through the engine's HTTP client with the domain rewriter. The deadline is fixed when the
 * binding is built, so every call after it fails at once, and each call draws on a sub-request
 * counter that anything holding the same AtomicInteger also uses.
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.core.provider.model.ProviderTimeoutException
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderHttpClient
import java.util.concurrent.atomic.AtomicInteger

/**
 * Async binding: JS `seemaHttpPost(url, body, headersJson?)` → Promise<string>.
 *
 * Checks the deadline and the sub-request budget before posting; the body defaults to an
 * empty string and the content type to JSON unless a `content-type` header is given.
 * Non-2xx responses throw a [ProviderException].
 */
internal class WhitelistedHostPostBinding(
    private val js: QuickJs,
    private val deadlineNano: Long,
    private val clampedTimeoutMs: Long,
    private val engine: QuickJsRuntimeEngine,
    private val subRequestCounter: AtomicInteger,
    private val maxSubRequests: Int,
    private val configuredHeaders: Map<String, String>,
    private val rewriter: DomainOverrideRewriter,
) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        if (System.nanoTime() > deadlineNano) {
            throw ProviderTimeoutException("__SEEMA_TIMEOUT__ ($clampedTimeoutMs" + "ms)")
        }
        // Only a null or absent first argument fails here; a blank string passes on as the URL
        // after trimming.
        val url = args.getOrNull(0)?.toString()?.trim()
            ?: throw ProviderSecurityException("seemaHttpPost requires a URL argument.")
        val body = args.getOrNull(1)?.toString().orEmpty()
        val headersJson = args.getOrNull(2)?.toString()

        // The budget check runs before header parsing or any network work, so an exhausted budget
        // stops the call without sending anything.
        engine.enforceSubRequestBudget(subRequestCounter, maxSubRequests)

        val override = QuickJsRuntimeEngine.parseHeadersJson(headersJson)
        // The lookup ignores case, so a script header "Content-Type: text/plain" replaces the JSON
        // default.
        val contentType = override.entries.firstOrNull {
            it.key.equals("content-type", ignoreCase = true)
        }?.value ?: "application/json; charset=utf-8"
        // For a key present in both maps the script header wins, since map plus keeps the
        // right-hand value; keys that differ only in case are both kept.
        val requestHeaders = configuredHeaders + override

        val response = engine.httpClient.postText(
            url = url,
            bodyText = body,
            contentType = contentType,
            headers = requestHeaders,
            maxBytes = ProviderHttpClient.DEFAULT_MAX_BODY_BYTES,
            rewriter = rewriter,
        )
        // A status such as 404 or 500 fails here; only 200 through 299 returns the body text to
        // the script.
        if (response.statusCode !in 200..299) {
            throw ProviderException("seemaHttpPost HTTP ${response.statusCode} for $url")
        }
        return response.bodyText
    }
}
