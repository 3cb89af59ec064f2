/*
 * Two-language enum whose Compose layout direction follows from isRtl.
 */
package com.evnovia.app.core.designsystem

import androidx.compose.ui.unit.LayoutDirection

/** Language identity; Arabic is right-to-left. */
enum class SeemaLanguage(val code: String) {
    AR("ar"),
    EN("en");

    val isRtl: Boolean get() = this == AR
    val layoutDirection: LayoutDirection
        get() = if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr

    companion object {
        /**
         * Case and surrounding whitespace are ignored, so " EN " gives EN; null or any other code
         * gives AR.
         */
        fun fromCode(raw: String?): SeemaLanguage =
            when (raw?.trim()?.lowercase()) {
                "en" -> EN
                else -> AR
            }
    }
}
