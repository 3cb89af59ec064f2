/*
 * Checks that a bootstrap payload in wire form decodes into SeemaBootstrapConfig, with snake_case
 * keys mapped onto banner fields and unknown keys at any depth tolerated. It then checks that the
 * decoded config round-trips through DataStoreBootstrapCacheStore together with its sync
 * timestamp.
 */
package com.evnovia.app.core.bootstrap

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootstrapBannersTest {

    @Test
    fun bannersDecodeFromWireJsonAndSurviveTheCache() = runBlocking {
        val wire = """
            {"banners":[{"id":"b1","title_ar":"عنوان","title_en":"Title","subtitle_en":"Sub",
              "image_url":"https://img/x.jpg","canonical_id":"tt1","cta_type":"media",
              "starts_at":"2025-01-01T00:00:00+00:00","ends_at":null,"sort_order":2,"extra":true}],
             "server_time":"2025-01-02T00:00:00Z","not_a_field":{"x":1}}
        """.trimIndent()
        // The banner's "extra" key and the top-level "not_a_field" object must not break decoding,
        // so seemaJson has to ignore unknown keys; the default strict kotlinx Json would throw
        // here.
        val config = seemaJson.decodeFromString(SeemaBootstrapConfig.serializer(), wire)
        val banner = config.banners.single()
        assertEquals(listOf("b1", "Title", "Sub", "https://img/x.jpg", "tt1", "2025-01-01T00:00:00+00:00"),
            listOf(banner.id, banner.titleEn, banner.subtitleEn, banner.imageUrl, banner.canonicalId, banner.startsAt))
        assertEquals(2, banner.sortOrder)
        assertNull(banner.endsAt)

        val store = DataStoreBootstrapCacheStore(ApplicationProvider.getApplicationContext())
        // The timestamp is stored beside the config rather than derived from it, so 1234L must
        // come back unchanged from read.
        store.write(config, 1234L)
        val cached = store.read()!!
        assertEquals(config, cached.config)
        assertEquals(1234L, cached.lastSyncedAtEpochMs)
    }
}
