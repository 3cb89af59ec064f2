/*
 * Decodes subtitle bytes by trying byte-order marks, then strict UTF-8, then Windows-1256, and
 * picks a decoding by how much of the text is Arabic letters. The cleaner normalizes line endings
 * and splits the text into blank-line blocks. It keeps each block that has a valid timing line and
 * non-advertising text, and rewrites the kept blocks with fresh SRT numbers or a WEBVTT header.
 * While doing so it counts cues, dropped ads, Arabic letters and the latest cue end. From these
 * counts it derives coverage, quality and usability.
 */
package com.evnovia.app.core.player.subtitles

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.math.min

object SubtitleQualitySanitizer {
    /**
     * Groups 1 and 2 hold the start and end times, with optional hours and a comma or dot before
     * the fraction. Group 3 holds any trailing cue settings, which are written back after the end
     * time.
     */
    private val CUE_TIMING_REGEX = Regex(
        """^\s*((?:\d{1,3}:)?\d{1,2}:\d{1,2}[,.]\d{1,3})\s*-->\s*((?:\d{1,3}:)?\d{1,2}:\d{1,2}[,.]\d{1,3})(.*)$"""
    )
    private val HTML_TAG_REGEX = Regex("<[^>]+>")
    private val ASS_OVERRIDE_REGEX = Regex("""\{\\[^}]*\}""")
    /**
     * A match anywhere in a cue's tag-free text drops the whole cue and counts it in
     * strippedAdCues. Matching ignores case.
     */
    private val SPAM_AD_REGEX = Regex(
        """(?i)(opensubtitles\.org|subscene\.com|subdl\.com|yifysubtitles|addic7ed|podnapisi|""" +
            """https?://|www\.[a-z0-9-]+\.[a-z]{2,}|""" +
            """ترجمة\s*وتعديل|ترجمة\s*موقع|تحميل\s*المزيد\s*من|""" +
            """تمت\s*الترجمة\s*بواسطة|للمزيد\s*من\s*الترجمات|""" +
            """جميع\s*الحقوق\s*محفوظة|تابعونا\s*على|""" +
            """تواصل\s*معنا|advertise\s+your\s+product|""" +
            "support\\s+us\\s+and\\s+become\\s+vip)"
    )

    /**
     * Returns the text paired with a label for the decoding used. A byte-order mark decides the
     * charset outright and is cut from the text.
     */
    fun decodeSmartArabicBytes(bytes: ByteArray): Pair<String, String> {
        if (bytes.isEmpty()) return "" to "empty"
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8) to "utf-8-bom"
        }
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE) to "utf-16le"
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE) to "utf-16be"
        }
        // Null when any byte sequence is malformed for UTF-8.
        val strictUtf8 = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrNull()
        // Null if the runtime lacks this charset, which leaves only the UTF-8 paths.
        val cp1256 = runCatching { Charset.forName("windows-1256") }.getOrNull()
        if (strictUtf8 != null) {
            val utf8Arabic = computeArabicLetterRatio(strictUtf8)
            if (utf8Arabic >= 0.15) return strictUtf8 to "utf-8"
            // Valid UTF-8 with little Arabic may still be a legacy Windows-1256 file.
            val cpText = cp1256?.let { String(bytes, it) }
            if (cpText != null) {
                val cpArabic = computeArabicLetterRatio(cpText)
                // Needs at least 0.30 Arabic and a lead of more than 0.20 over UTF-8. For example,
                // 0.05 against 0.80 switches, but 0.14 against 0.30 does not, since 0.30 is not
                // above 0.34.
                if (cpArabic >= 0.30 && cpArabic > utf8Arabic + 0.20) return cpText to "windows-1256"
            }
            return strictUtf8 to "utf-8"
        }
        if (cp1256 != null) {
            val cpText = String(bytes, cp1256)
            if (computeArabicLetterRatio(cpText) >= 0.15) return cpText to "windows-1256"
        }
        // Malformed sequences are replaced here instead of failing.
        return String(bytes, Charsets.UTF_8) to "utf-8-lenient"
    }

    fun analyzeAndCleanArabicSubtitle(
        rawText: String,
        expectedDurationMs: Long = 0L,
        urlHint: String? = null,
        detectedEncoding: String = "utf-8",
    ): SanitizedSubtitleResult {
        val normalized = rawText
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        val format = SubtitleOffsetEngine.detectFormat(normalized, urlHint)
        val blocks = normalized.split(Regex("\\n{2,}"))
        val out = StringBuilder(normalized.length + 32)
        var cueCount = 0
        var strippedAdCues = 0
        var lastCueEndMs = 0L
        var arabicLetters = 0
        var totalLetters = 0
        var srtIndex = 1
        if (format == SubtitleFormat.VTT) out.appendLine("WEBVTT").appendLine()

        for (block in blocks) {
            val lines = block.split('\n').map { it.trimEnd() }.filter { it.isNotBlank() }
            if (lines.isEmpty()) continue
            if (lines.first().startsWith("WEBVTT", true) ||
                lines.first().startsWith("NOTE", true)
            ) continue
            // The timing line need not come first, so an SRT index line above it is dropped and
            // replaced by srtIndex.
            val tIdx = lines.indexOfFirst { CUE_TIMING_REGEX.matches(it) }
            if (tIdx < 0) continue
            val tm = CUE_TIMING_REGEX.matchEntire(lines[tIdx]) ?: continue
            val start = SubtitleOffsetEngine.parseTimestampMs(tm.groupValues[1]) ?: continue
            val end = SubtitleOffsetEngine.parseTimestampMs(tm.groupValues[2]) ?: continue
            // Cues of zero or negative length are dropped.
            if (end <= start) continue
            val payload = lines.drop(tIdx + 1)
                .mapNotNull { line ->
                    line.replace(ASS_OVERRIDE_REGEX, "")
                        .trim()
                        .takeIf { it.isNotEmpty() }
                }
            if (payload.isEmpty()) continue
            // Tags are stripped only for ad matching and letter counting; the written payload
            // keeps them.
            val plain = HTML_TAG_REGEX.replace(payload.joinToString(" "), "").trim()
            if (plain.isEmpty()) continue
            if (SPAM_AD_REGEX.containsMatchIn(plain)) {
                strippedAdCues++
                continue
            }
            for (ch in plain) {
                if (ch.isLetter()) {
                    totalLetters++
                    if ((ch in '\u0600'..'\u06FF') ||
                        (ch in '\u0750'..'\u077F') ||
                        (ch in '\u08A0'..'\u08FF')
                    ) arabicLetters++
                }
            }
            // lastCueEndMs keeps the largest end seen, so cues that are out of order still give
            // the full span.
            cueCount++
            if (end > lastCueEndMs) lastCueEndMs = end
            val sep = if (format == SubtitleFormat.VTT) '.' else ','
            if (format == SubtitleFormat.SRT) {
                out.appendLine(srtIndex++)
            }
            out.append(SubtitleOffsetEngine.formatTimestampMs(start, sep))
                .append(" --> ")
                .append(SubtitleOffsetEngine.formatTimestampMs(end, sep))
                .appendLine(tm.groupValues[3])
            payload.forEach { out.appendLine(it) }
            out.appendLine()
        }

        val arabicRatio = if (totalLetters > 0) arabicLetters.toDouble() / totalLetters else 0.0
        // Scored only for media of five minutes or more that has cues. For example, cues ending at
        // 80 minutes of a 90-minute film give a ratio of 0.89 and a score of 1.0. The shared
        // bounds 0.72 and 1.08 fall into the first branch. Otherwise the score is 0.75.
        val coverageScore = if (expectedDurationMs >= 5 * 60_000L && lastCueEndMs > 0L) {
            val coverageRatio = lastCueEndMs.toDouble() / expectedDurationMs.toDouble()
            when {
                coverageRatio in 0.72..1.08 -> 1.0
                coverageRatio in 0.55..0.72 || coverageRatio in 1.08..1.20 -> 0.55
                else -> 0.10
            }
        } else {
            0.75
        }

        val minCueFloor = if (expectedDurationMs >= 15 * 60_000L) 20 else 5
        // The 0.40 coverage floor rejects only the 0.10 score.
        val isUsable = cueCount >= minCueFloor &&
            arabicRatio >= 0.25 &&
            coverageScore >= 0.40
        // For example, coverage 1.0, an Arabic ratio of 0.35 and 300 cues give 0.45 + 0.175 + 0.20
        // = 0.825.
        val qualityScore = (
            (coverageScore * 0.45) +
                (min(1.0, arabicRatio / 0.70) * 0.35) +
                (min(1.0, cueCount / 150.0) * 0.20)
            ).coerceIn(0.0, 1.0)

        return SanitizedSubtitleResult(
            out.toString().trimEnd() + "\n",
            format,
            cueCount,
            arabicRatio,
            lastCueEndMs,
            coverageScore,
            qualityScore,
            isUsable,
            detectedEncoding,
            strippedAdCues,
        )
    }

    internal fun computeArabicLetterRatio(text: String): Double {
        var arabic = 0
        var letters = 0
        // Only the first 16384 characters are examined, which bounds the cost on large inputs.
        val span = min(text.length, 16_384)
        for (i in 0 until span) {
            val ch = text[i]
            if (!ch.isLetter()) continue
            letters++
            if ((ch in '\u0600'..'\u06FF') ||
                (ch in '\u0750'..'\u077F') ||
                (ch in '\u08A0'..'\u08FF')
            ) arabic++
        }
        // Text with no letters gives 0.0, which is below every Arabic threshold.
        return if (letters > 0) arabic.toDouble() / letters.toDouble() else 0.0
    }
}
