/*
 * Open base exception for provider errors, carrying a message and an optional cause.
 */
package com.evnovia.app.core.provider.model

open class ProviderException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
