package com.evnovia.app.core.navigation

import android.content.Intent
import android.net.Uri
import com.evnovia.app.core.provider.model.SeemaMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaDeepLinkParserTest {

    @Test
    fun viewIntentWithMediaLinkGivesItsCanonicalId() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("seema://media/tmdb:tv:1399"))
        assertEquals("tmdb:tv:1399", MediaDeepLinkParser.parseMediaCanonicalId(intent))
        // The media type is read from the id's middle segment and compared with what fromWire
        // makes of tv.
        assertEquals(SeemaMediaType.fromWire("tv", SeemaMediaType.MOVIE), MediaDeepLinkParser.inferMediaTypeFromCanonicalId("tmdb:tv:1399"))
    }

    @Test
    fun linksThatAreNotPlainCanonicalIdsAreRefused() {
        // Each case breaks one rule: the scheme, the host, a zero id, percent-encoded separators
        // or traversal, a plus sign or control character, an extra segment, user info, a port, or
        // angle brackets.
        listOf(
            "https://media/tmdb:movie:1",
            "seema://auth-callback/tmdb:movie:1",
            "seema://media/tmdb:movie:0",
            "seema://media/tmdb%3amovie%2f1",
            "seema://media/..%2Ftmdb:movie:1",
            "seema://media/local:movie:a+b",
            "seema://media/local:movie:%01",
            "seema://media/tmdb:movie:1/extra",
            "seema://user@media/tmdb:movie:1",
            "seema://media:8080/tmdb:movie:1",
            "seema://media/<tmdb:movie:1>",
        ).forEach { assertNull(it, MediaDeepLinkParser.parseMediaCanonicalId(it)) }
        // A single trailing slash is tolerated and dropped from the id.
        assertEquals("local:live:news_1", MediaDeepLinkParser.parseMediaCanonicalId("seema://media/local:live:news_1/"))
    }
}
