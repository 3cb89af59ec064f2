package com.evnovia.app.core.player.subtitles

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max

/**
 * Subtitle timestamp offset engine.
 *
 * Pure utility: given raw subtitle text (SRT or WebVTT) and an offset in milliseconds,
 * produces subtitle content with all cue timestamps shifted.
 *
 * Design:
 * - Stateless, falls back to the original line on anything unexpected.
 * - Works for both SRT (`,`) and WebVTT (`.`), and preserves non-cue lines as-is.
 * - Enforces minimum non-zero cue duration to avoid collapsing cues to 0-length.
 */
object SubtitleOffsetEngine {

    const val MIN_OFFSET_MS: Long = -30_000L
    const val MAX_OFFSET_MS: Long = 30_000L

    /** File cache hygiene for derived subtitle files. */
    const val MAX_CACHED_SHIFTED_FILES: Int = 10

    /**
     * Minimum duration for cues whose original duration was > 0ms.
     * Prevents collapsing real cues to zero-length after shrinking offsets.
     */
    const val MIN_NON_ZERO_CUE_DURATION_MS: Long = 100L

    /**
     * Matches a cue timing line.
     * Examples:
     *  - SRT: `00:00:12,345 --> 00:00:14,000 X1:100 Y1:200`
     *  - VTT: `00:00:12.345 --> 00:00:14.000 line:90%`
     *
     * Groups: leading whitespace, start timestamp, arrow, end timestamp, trailing settings.
     *
     * We intentionally:
     *  - require milliseconds (`.` or `,` + 1..3 digits)
     *  - allow either `HH:MM:SS.mmm` or `MM:SS.mmm`
     */
    private val CUE_TIMING_LINE_REGEX: Regex = Regex(
        pattern = """^(\s*)((?:\d{1,2}:)?\d{1,2}:\d{2}[.,]\d{1,3}|(?:\d{1,2}:)?\d{1,2}:\d{2}[.,]\d{1,3})(\s*-->\s*)((?:\d{1,2}:)?\d{1,2}:\d{2}[.,]\d{1,3}|(?:\d{1,2}:)?\d{1,2}:\d{2}[.,]\d{1,3})(\s*.*)$"""
    )

    fun detectFormat(raw: String, urlHint: String? = null): SubtitleFormat {
        // Strip optional UTF-8 BOM
        val normalized = raw.removePrefix("\uFEFF").trimStart()

        if (normalized.startsWith("WEBVTT", ignoreCase = true)) {
            return SubtitleFormat.VTT
        }

        // If URL hint is present and has a proper extension, trust it.
        val cleanUrl = urlHint
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.lowercase()
            .orEmpty()

        if (cleanUrl.endsWith(SubtitleFormat.VTT.extension)) return SubtitleFormat.VTT
        if (cleanUrl.endsWith(SubtitleFormat.SRT.extension)) return SubtitleFormat.SRT

        // Content sniffing: look for cue timing styles.
        // In VTT you usually see '.', in SRT you usually see ','.
        normalized.lineSequence()
            .take(40)
            .forEach { line ->
                val m = CUE_TIMING_LINE_REGEX.matchEntire(line.trimEnd('\r'))
                if (m != null) {
                    val startTs = m.groupValues[2]
                    return if (startTs.contains('.')) SubtitleFormat.VTT else SubtitleFormat.SRT
                }
            }

        // Default to SRT if nothing found.
        return SubtitleFormat.SRT
    }

    /**
     * Shift all cue timestamps in [raw] by [offsetMs].
     *
     * - SRT and WebVTT supported.
     * - Non-cue lines are preserved.
     * - Invalid timing lines are preserved.
     */
    fun shiftSubtitleContent(raw: String, offsetMs: Long, formatHint: SubtitleFormat? = null): String {
        val clampedOffset = offsetMs.coerceIn(MIN_OFFSET_MS, MAX_OFFSET_MS)

        // Preserve BOM at the beginning if present.
        val hasBom = raw.startsWith("\uFEFF")
        val content = if (hasBom) raw.removePrefix("\uFEFF") else raw

        val fmt = formatHint ?: detectFormat(content, urlHint = null)
        val decimalSep = if (fmt == SubtitleFormat.VTT) '.' else ','

        val lines = content
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .split('\n')

        val out = StringBuilder(content.length + 32)
        if (hasBom) out.append("\uFEFF")

        for (i in lines.indices) {
            val line = lines[i]

            val match = CUE_TIMING_LINE_REGEX.matchEntire(line)
            if (match == null) {
                out.append(line)
            } else {
                val leading = match.groupValues[1]
                val startTs = match.groupValues[2]
                val arrow = match.groupValues[3]
                val endTs = match.groupValues[4]
                val trailing = match.groupValues[5]

                val start = parseTimestampMs(startTs)
                val end = parseTimestampMs(endTs)

                if (start == null || end == null) {
                    out.append(line)
                } else {
                    val origDuration = (end - start).coerceAtLeast(0L)

                    val startShifted = (start + clampedOffset).coerceAtLeast(0L)
                    val rawEndShifted = (end + clampedOffset).coerceAtLeast(0L)

                    val endShifted = if (origDuration > 0L) {
                        max(rawEndShifted, startShifted + MIN_NON_ZERO_CUE_DURATION_MS)
                    } else {
                        rawEndShifted
                    }

                    out.append(leading)
                    out.append(formatTimestampMs(startShifted, decimalSep))
                    out.append(arrow)
                    out.append(formatTimestampMs(endShifted, decimalSep))
                    out.append(trailing)
                }
            }

            if (i < lines.lastIndex) out.append('\n')
        }

        return out.toString()
    }

    /**
     * Parse timestamps like:
     *  - `HH:MM:SS.mmm`
     *  - `MM:SS.mmm`
     *  - `HH:MM:SS,mmm`
     *  - `MM:SS,mmm`
     */
    fun parseTimestampMs(token: String): Long? {
        val t = token.trim().replace(',', '.')
        val dotIndex = t.lastIndexOf('.')
        if (dotIndex <= 0) return null

        val hms = t.substring(0, dotIndex)
        val msPart = t.substring(dotIndex + 1)

        if (msPart.isEmpty() || msPart.length > 3 || !msPart.all { it in '0'..'9' }) return null
        val ms = msPart.padEnd(3, '0').toLongOrNull() ?: return null

        val parts = hms.split(':')
        return when (parts.size) {
            2 -> {
                val mm = parts[0].toLongOrNull() ?: return null
                val ss = parts[1].toLongOrNull() ?: return null
                if (mm < 0 || ss < 0) return null
                ((mm * 60L) + ss) * 1000L + ms
            }
            3 -> {
                val hh = parts[0].toLongOrNull() ?: return null
                val mm = parts[1].toLongOrNull() ?: return null
                val ss = parts[2].toLongOrNull() ?: return null
                if (hh < 0 || mm < 0 || ss < 0) return null
                ((hh * 3600L) + (mm * 60L) + ss) * 1000L + ms
            }
            else -> null
        }
    }

    fun formatTimestampMs(totalMs: Long, decimalSeparator: Char): String {
        val ms = totalMs.coerceAtLeast(0L)
        val hh = ms / 3_600_000L
        val mm = (ms % 3_600_000L) / 60_000L
        val ss = (ms % 60_000L) / 1_000L
        val mmm = ms % 1_000L
        return "%02d:%02d:%02d%c%03d".format(Locale.US, hh, mm, ss, decimalSeparator, mmm)
    }

    /**
     * Write the shifted subtitle content into app cache and return the new file.
     *
     * File naming includes a hash of the original URL/key + clamped offset.
     */
    fun writeShiftedSubtitleFile(
        cacheRootDir: File,
        sourceUrlOrKey: String,
        shiftedContent: String,
        offsetMs: Long,
        format: SubtitleFormat,
    ): File {
        val dir = File(cacheRootDir, "seema_subtitles")
        if (!dir.exists()) dir.mkdirs()

        val hash = sha256Hex(sourceUrlOrKey).take(12)
        val offsetTag = "%+dms".format(Locale.US, offsetMs.coerceIn(MIN_OFFSET_MS, MAX_OFFSET_MS))
        val outName = "shifted_${hash}_${offsetTag}.${format.extension}"
        val outFile = File(dir, outName)

        outFile.writeText(shiftedContent, Charsets.UTF_8)

        pruneCacheDir(dir, MAX_CACHED_SHIFTED_FILES)
        return outFile
    }

    private fun pruneCacheDir(dir: File, maxFiles: Int) {
        val files = dir.listFiles { f -> f.isFile && f.name.startsWith("shifted_") } ?: return
        val sorted = files.sortedByDescending { it.lastModified() }
        if (sorted.size <= maxFiles) return

        sorted.drop(maxFiles).forEach { runCatching { it.delete() } }
    }

    private fun sha256Hex(value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(value.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append(String.format(Locale.US, "%02x", b.toInt() and 0xFF))
        }
        return sb.toString()
    }
}
