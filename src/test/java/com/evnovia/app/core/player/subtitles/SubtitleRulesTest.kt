/*
 * Checks OnlineSubtitleRepository on two things: normalising language codes and names to short
 * codes, and parsing the add-on's JSON into ordered, optionally Arabic-only tracks.
 */
package com.evnovia.app.core.player.subtitles

import com.evnovia.app.core.provider.net.ProviderHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test

class SubtitleRulesTest {
    @Test
    fun languagesAndFormatsAreNormalisedAndArabicComesFirst() {
        assertEquals(
            listOf("ar", "ar", "ar", "ar", "en", "en", "ja", ""),
            listOf("ara", "Arabic", "ar-EG", "العربية", "eng", "en_US", "jpn", " ").map(OnlineSubtitleRepository::normalizeLanguageCode),
        )
        // The add-on's entries: codes normalised, the format from the path or the query, Arabic first,
        // then English; with arabicOnly the rest go.
        val body = """{"subtitles":[{"url":"https://s.example/c.srt","lang":"fre"},{"url":"https://s.example/b?format=ass","lang":"eng"},""" +
            """{"url":"https://s.example/a.vtt?x=1","lang":"ara"},{"url":"https://s.example/d","lang":"Arabic"}]}"""
        val repository = OnlineSubtitleRepository(ProviderHttpClient())
        val all = repository.parseOpenSubtitlesJson(body)
        // Arabic comes first in input order, then English, then the rest; fre becomes fr.
        assertEquals(listOf("ar", "ar", "en", "fr"), all.map { it.language })
        // a.vtt gets its format from the path despite the query, d has neither and gets vtt, b
        // takes format=ass from the query, and c is srt by extension.
        assertEquals(listOf("vtt", "vtt", "ass", "srt"), all.map { it.format })
        assertEquals(listOf("https://s.example/a.vtt?x=1", "https://s.example/d"), repository.parseOpenSubtitlesJson(body, arabicOnly = true).map { it.url })
    }
}
