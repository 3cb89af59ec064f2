/*
 * All helpers are stateless and format with Locale.US, so the text does not change with the device
 * locale.
 */
package com.evnovia.app.core.player.state

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Formats player times, speeds, offsets and episode codes as display text. */
object PlayerTimeFormatter {
    fun formatDuration(ms: Long): String {
        // Negative input shows as 00:00. Example: 3_725_000 ms is 3_725 s, giving "01:02:05";
        // below one hour only minutes and seconds appear.
        val totalSeconds = (ms.coerceAtLeast(0L)) / 1_000L
        val hours = totalSeconds / 3_600
        val minutes = (totalSeconds % 3_600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    fun formatSeekDelta(deltaMs: Long): String {
        // Zero counts as positive and shows as "+00:00".
        val sign = if (deltaMs >= 0L) "+" else "-"
        val magnitude = abs(deltaMs)
        return sign + formatDuration(magnitude)
    }

    fun formatSpeed(speed: Float): String {
        // Rounds to hundredths after clamping to 0.25–4.0, and shows a second decimal only when
        // needed: 1.5 gives "1.5x", 2.0 gives "2.0x", 1.25 gives "1.25x".
        val quantized = (speed.coerceIn(0.25f, 4.0f) * 100f).roundToInt()
        val whole = quantized / 100
        val frac = quantized % 100
        return if (frac % 10 == 0) {
            String.format(Locale.US, "%d.%dx", whole, frac / 10)
        } else {
            String.format(Locale.US, "%d.%02dx", whole, frac)
        }
    }

    fun formatOffsetMs(offsetMs: Long): String =
        when {
            offsetMs > 0L -> String.format(Locale.US, "+%d ms", offsetMs)
            offsetMs < 0L -> String.format(Locale.US, "-%d ms", abs(offsetMs))
            else -> "0 ms"
        }

    fun formatPercent(percent: Int): String =
        String.format(Locale.US, "%d%%", percent.coerceIn(0, 200))

    fun formatEpisodeCode(seasonNumber: Int, episodeNumber: Int): String =
        String.format(
            Locale.US,
            "S%02dE%02d",
            seasonNumber.coerceAtLeast(0),
            episodeNumber.coerceAtLeast(0),
        )
}
