/*
 * ProviderException subtype that requires a message; the underlying cause is optional.
 */
package com.evnovia.app.core.provider.model

class ProviderScriptVerificationException(
    message: String,
    cause: Throwable? = null
) : ProviderException(message, cause)
