/*
 * Enumerates the values held by the overlay-mode state that OpenPreferredAuthCallback receives.
 */
package com.evnovia.app.core.ui.shell

internal enum class AuthOverlayMode {
    None,
    EmailOrGoogle,
    TvQr,
    TvEmailOtp,
}
