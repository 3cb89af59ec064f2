/*
 * Timeout-specific ProviderException, handing message and optional cause to its parent.
 */
package com.evnovia.app.core.provider.model

class ProviderTimeoutException(
    message: String,
    cause: Throwable? = null,
) : ProviderException(message, cause)
