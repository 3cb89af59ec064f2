/*
 * Implements the asynchronous HTTP GET function that provider scripts call. Each call checks the
 * deadline, reads a URL and an optional headers JSON from its arguments, and consults the
 * sub-request budget on a counter shared between calls. It then merges headers and fetches through
 * the engine's HTTP client with the domain rewriter. Non-2xx responses throw; otherwise the body
 * text goes back to JavaScript, converted first when QuickJS cannot return it as it is.
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.converter.canConvertReturnInternally
import com.dokar.quickjs.converter.typeOfInstance
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.core.provider.model.ProviderTimeoutException
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderHttpClient
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.typeOf

internal class WhitelistedHostGetBinding<R>(
    private val quickJs: QuickJs,
    private val deadlineNano: Long,
    private val clampedTimeoutMs: Long,
    private val engine: QuickJsRuntimeEngine,
    private val subRequestCounter: AtomicInteger,
    private val maxSubRequests: Int,
    private val configuredHeaders: Map<String, String>,
    private val rewriter: DomainOverrideRewriter,
) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        with(quickJs) {
            val converters = typeConverters
            // Checked on entry; the message carries the marker invokeProviderMethod classifies
            // as a timeout.
            if (System.nanoTime() > deadlineNano) {
                throw ProviderTimeoutException(
                    "__SEEMA_TIMEOUT__ (${clampedTimeoutMs}ms)",
                )
            }
            val url = args.getOrNull(0)?.toString()?.trim()
                ?: throw ProviderSecurityException("seemaHttpGet requires a URL argument.")
            val customHeadersJson = args.getOrNull(1)?.toString()
            engine.enforceSubRequestBudget(subRequestCounter, maxSubRequests)
            // On duplicate names the script's headers win: a configured User-Agent A plus a custom
            // User-Agent B sends B. Keys are compared case-sensitively.
            val mergedHeaders = configuredHeaders + QuickJsRuntimeEngine.parseHeadersJson(customHeadersJson)
            val http = engine.httpClient.getText(
                url = url,
                headers = mergedHeaders,
                // 4 MiB response cap
                maxBytes = ProviderHttpClient.DEFAULT_MAX_BODY_BYTES,
                rewriter = rewriter,
            )
            // Only statuses 200 to 299 pass; a 304 or a 404 throws with the status and the URL.
            if (http.statusCode !in 200..299) {
                throw ProviderException("seemaHttpGet HTTP ${http.statusCode} for $url")
            }
            // Values QuickJS cannot return directly are converted through the type converters.
            var result: Any? = http.bodyText
            if (!canConvertReturnInternally(result)) {
                result = converters.convert(result, typeOfInstance(converters, result), typeOf<JsObject>())
            }
            return result
        }
    }
}
