/*
 * Holds a provider HTTP reply's status, final URL, body and headers.
 */
package com.evnovia.app.core.provider.net

data class ProviderHttpResponse(
    val statusCode: Int,
    val finalUrl: String,
    val bodyText: String,
    val headers: Map<String, String>,
)
