/*
 * Subtype of ProviderException for security failures, carrying a message and optional cause.
 */
package com.evnovia.app.core.provider.model

class ProviderSecurityException(message: String, cause: Throwable? = null) : ProviderException(message, cause)
