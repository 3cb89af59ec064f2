/*
 * ProviderException subtype whose message defaults to a fixed Safe Mode notice.
 */
package com.evnovia.app.core.provider.model

class ProviderSafeModeBlockedException(
    message: String = "JavaScript sandbox execution is disabled while Safe Mode is active."
) : ProviderException(message)
