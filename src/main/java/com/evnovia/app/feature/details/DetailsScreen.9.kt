package com.evnovia.app.feature.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.provider.model.SeemaMediaType
import java.util.Locale

// A row that pairs a muted label with its value, spread across the full width.
@Composable
private fun DetailsInfoRow(label: String, value: String) {
    val colors = LocalSeemaColors.current
    // SpaceBetween pins the label to the start and the value to the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary
        )
        Text(
            text = value,
            style = MaterialTheme.typography.labelMedium,
            color = colors.textPrimary
        )
    }
}

// Maps a raw series status to a display label; movies have no status label.
private fun formatSeriesStatusLabel(
    rawStatus: String?,
    inProduction: Boolean,
    mediaType: SeemaMediaType,
    strings: SeemaStrings
): String? {
    // Movies return null before the status or inProduction flag is looked at.
    if (mediaType == SeemaMediaType.MOVIE) return null
    // Lowercasing with a fixed locale keeps matching independent of the device locale; under a
    // Turkish default, "IN PRODUCTION" would lower to a dotless form and miss its case.
    val normalized = rawStatus?.trim()?.lowercase(Locale.US)
    // Unrecognised or null statuses fall back to the inProduction flag: true gives the ongoing
    // label, false gives null.
    return when (normalized) {
        "returning series", "ongoing" -> strings.detailsStatusOngoing
        "in production" -> strings.detailsStatusInProduction
        "ended" -> strings.detailsStatusEnded
        "canceled", "cancelled" -> strings.detailsStatusCanceled
        else -> if (inProduction) strings.detailsStatusOngoing else null
    }
}

// Maps a language code to its name; unknown codes are shown upper-cased.
private fun formatOriginalLanguageLabel(code: String?, isArabic: Boolean): String? {
    // Null, empty or whitespace-only codes give null; " EN " trims and lowers to "en", which maps
    // to English.
    val normalized = code?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } ?: return null
    // Codes outside this table come back upper-cased, so "pt" becomes "PT".
    return when (normalized) {
        "en" -> if (isArabic) "الإنجليزية" else "English"
        "es" -> if (isArabic) "الإسبانية" else "Spanish"
        "ar" -> if (isArabic) "العربية" else "Arabic"
        "fr" -> if (isArabic) "الفرنسية" else "French"
        "de" -> if (isArabic) "الألمانية" else "German"
        "it" -> if (isArabic) "الإيطالية" else "Italian"
        "ko" -> if (isArabic) "الكورية" else "Korean"
        "ja" -> if (isArabic) "اليابانية" else "Japanese"
        "hi" -> if (isArabic) "الهندية" else "Hindi"
        "tr" -> if (isArabic) "التركية" else "Turkish"
        else -> normalized.uppercase(Locale.US)
    }
}
