package com.evnovia.app.core.catalog

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object SeemaDateUtils {
    private val DATE_ONLY_RE = Regex("""\d{4}-\d{2}-\d{2}""")
    private val ISO_TIMESTAMP_RE =
        Regex("""(\d{4}-\d{2}-\d{2})(?:[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d+))?)?)?\s*(Z|[+-]\d{2}(?::?\d{2})?)?""")

    private fun utcFormat(pattern: String, locale: Locale = Locale.US): SimpleDateFormat =
        SimpleDateFormat(pattern, locale).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }

    /** ISO-8601 in UTC with milliseconds, e.g. 0 gives "1970-01-01T00:00:00.000Z". */
    fun formatIsoUtc(epochMs: Long): String =
        utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(epochMs)

    /** UTC midnight of a "yyyy-MM-dd" date; null for null, blank or invalid input. */
    fun parseDateOnlyUtcEpochMs(raw: String?): Long? {
        val text = raw?.trim()?.takeIf { DATE_ONLY_RE.matches(it) } ?: return null
        return runCatching { utcFormat("yyyy-MM-dd").parse(text)?.time }.getOrNull()
    }

    /** ISO timestamp (date only, or with time, fraction and zone offset) to epoch ms. */
    private fun parseIsoEpochMs(raw: String?): Long? {
        val match = ISO_TIMESTAMP_RE.matchEntire(raw?.trim().orEmpty()) ?: return null
        val (date, hh, mm, ss, fraction, zone) = match.destructured
        val dayMs = parseDateOnlyUtcEpochMs(date) ?: return null
        val seconds = (hh.toIntOrNull() ?: 0) * 3600L + (mm.toIntOrNull() ?: 0) * 60L + (ss.toIntOrNull() ?: 0)
        val millis = fraction.take(3).padEnd(3, '0').toInt()
        val offsetMinutes = if (zone.isEmpty() || zone == "Z") 0 else {
            val digits = zone.substring(1).replace(":", "")
            val minutes = digits.take(2).toInt() * 60 + (digits.drop(2).toIntOrNull() ?: 0)
            if (zone[0] == '-') -minutes else minutes
        }
        return dayMs + seconds * 1000L + millis - offsetMinutes * 60_000L
    }

    /** position / duration in 0..1; 0 when the duration is unknown. */
    fun computeProgressFraction(positionMs: Long, durationMs: Long): Float {
        if (durationMs <= 0L) return 0f
        return (positionMs.toDouble() / durationMs.toDouble()).toFloat().coerceIn(0f, 1f)
    }

    /** Whole minutes left, rounded up; null when the duration is unknown. */
    fun computeRemainingMinutes(positionMs: Long, durationMs: Long): Int? {
        if (durationMs <= 0L) return null
        val remainingMs = (durationMs - positionMs.coerceAtLeast(0L)).coerceAtLeast(0L)
        return ((remainingMs + 59_999L) / 60_000L).toInt()
    }

    /**
     * Shown from startsAt (inclusive) until endsAt (exclusive). A missing or unreadable bound
     * leaves that side open.
     */
    fun isBannerActive(startsAt: String?, endsAt: String?, nowMs: Long): Boolean {
        val startMs = parseIsoEpochMs(startsAt)
        val endMs = parseIsoEpochMs(endsAt)
        return (startMs == null || nowMs >= startMs) && (endMs == null || nowMs < endMs)
    }

    /** A "yyyy-MM-dd" air date as e.g. "Friday 5 September 2025"; null when unreadable. */
    fun formatAirDateFriendly(airDate: String?, isArabic: Boolean): String? {
        val epochMs = parseDateOnlyUtcEpochMs(airDate) ?: return null
        val locale = if (isArabic) Locale("ar") else Locale.US
        return utcFormat("EEEE d MMMM yyyy", locale).format(epochMs)
    }

    /** "m:ss", or "h:mm:ss" from one hour, e.g. 3_725_000 gives "1:02:05". */
    fun formatWatchPosition(positionMs: Long): String {
        val totalSeconds = positionMs.coerceAtLeast(0L) / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }
}
