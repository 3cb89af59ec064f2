/*
 * Redirects URLs aimed at the provider's original origin to a user-set override origin and leaves
 * all other URLs as given. Both origins are parsed once at construction. rewrite swaps in the
 * override scheme, host, port and path prefix, and the HTTP helpers allow cleartext only toward an
 * http override.
 */
package com.evnovia.app.core.provider.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Rewrites upstream URLs when the user configures a custom domain override.
 */
class DomainOverrideRewriter(
    originalOriginUrl: String?,
    customDomainOverride: String?,
    private val urlPolicy: ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION,
) {
    private val originalOrigin: HttpUrl? = originalOriginUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { it.toHttpUrlOrNull() }

    private val overrideOrigin: HttpUrl? = customDomainOverride
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { override ->
            val allowHttp = override.startsWith("http://", ignoreCase = true)
            urlPolicy.validateUrl(override, allowHttp = allowHttp)
        }

    val isActive: Boolean get() = overrideOrigin != null

    val effectiveBaseUrl: HttpUrl? get() = overrideOrigin ?: originalOrigin

    val allowsHttpDueToOverride: Boolean
        get() = overrideOrigin?.scheme.equals("http", ignoreCase = true)

    /**
     * True only when the OkHttp target is the configured HTTP override host.
     */
    fun allowsHttpForUrl(url: String): Boolean {
        val override = overrideOrigin ?: return false
        if (!override.scheme.equals("http", ignoreCase = true)) return false
        val target = url.trim().toHttpUrlOrNull() ?: return false
        if (!target.scheme.equals("http", ignoreCase = true)) return false
        return target.host.equals(override.host, ignoreCase = true) &&
            target.port == override.port
    }

    fun rewrite(targetUrl: String): String {
        val trimmed = targetUrl.trim()
        val override = overrideOrigin ?: return trimmed
        val parsed = trimmed.toHttpUrlOrNull() ?: return trimmed
        val original = originalOrigin ?: return trimmed

        val sameOrigin = parsed.host.equals(original.host, ignoreCase = true)
            && (parsed.port == original.port || (isDefaultPort(parsed) && isDefaultPort(original)))

        if (!sameOrigin) return trimmed

        val overridePath = override.encodedPath.trimEnd('/')
        val requestPath = parsed.encodedPath

        val combinedPath = when {
            overridePath.isEmpty() -> requestPath
            requestPath.startsWith("$overridePath/") || requestPath == overridePath -> requestPath
            else -> overridePath + requestPath
        }

        val builder = HttpUrl.Builder()
            .scheme(override.scheme)
            .host(override.host)
            .port(override.port)
            .encodedPath(
                if (combinedPath.startsWith("/")) combinedPath else "/$combinedPath",
            )

        // Only the request's query and fragment carry over, while the override URL adds just its
        // scheme, host, port and path.
        parsed.encodedQuery?.let { builder.encodedQuery(it) }
        parsed.encodedFragment?.let { builder.encodedFragment(it) }

        return builder.build().toString()
    }

    private fun isDefaultPort(url: HttpUrl): Boolean =
        (url.scheme == "https" && url.port == 443) ||
            (url.scheme == "http" && url.port == 80)

    companion object {
        val NO_OP = DomainOverrideRewriter(null, null)
    }
}
