/*
 * Checks BindingCacheRepository over SupabaseBindingRemoteGateway against a SupabaseStandIn opened
 * for each test: which bindings reach the server, how they are read back, and how repeated failure
 * reports expire them. Fresh repositories over the same provider keep memory-cache reads apart
 * from server reads. The media_source_bindings rows are read and edited directly to set up and
 * check server state.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.AppProcess
import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.stubs.SupabaseStandIn
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseBindingTest {

    @Before
    fun startProcess() = AppProcess.start()

    /**
     * When signedIn is true, signs in by email before returning; the non-null assertion throws if
     * the provider has no client.
     */
    private suspend fun provider(signedIn: Boolean) = SeemaSupabaseProvider().also {
        if (signedIn) it.client!!.auth.signInWith(Email) {
            email = "viewer@stand-in.test"
            password = "stand-in-password"
        }
    }

    /**
     * Each call makes a separate memory cache over the same provider and the same server rows.
     */
    private fun repository(provider: SeemaSupabaseProvider) = BindingCacheRepository(SupabaseBindingRemoteGateway(provider))

    @Test
    fun aMatchIsSavedUsedNextTimeAndExpiresAfterRepeatedFailures() = runBlocking {
        SupabaseStandIn().use { supabase ->
            val provider = provider(signedIn = true)
            // ttlDays asks for 90, yet the stored lifetime checked below is at most 30 days.
            assertTrue(
                repository(provider).upsertVerifiedBinding(
                    canonicalId = "tmdb:tv:1399", sourceId = "src-stremio", externalUrl = "stremio:series:tt0944947",
                    externalId = "tt0944947", confidenceScore = 0.93, matchMethod = BindingMatchMethod.IMDB_ID, ttlDays = 90,
                ),
            )
            // A new repository has an empty memory cache and reads the binding from Supabase.
            val reader = repository(provider)
            val binding = reader.getBindings("tmdb:tv:1399").single()
            assertEquals("tt0944947", binding.externalId)
            assertEquals(BindingMatchMethod.IMDB_ID, binding.matchMethod)
            // The lifetime is clamped to 30 days.
            val lifetime = Duration.between(Instant.now(), Instant.parse(binding.expiresAt))
            // The 29-day lower bound allows for the time that passes between the write and this
            // check.
            assertTrue(lifetime > Duration.ofDays(29) && lifetime <= Duration.ofDays(30))

            val first = reader.reportBindingFailure("tmdb:tv:1399", "src-stremio")
            assertTrue(first.found && first.failCount == 1 && !first.expired)
            // The failure that expires it on the server drops it from this repository's cache too.
            val rows = supabase.rows("media_source_bindings")
            val i = rows.indexOfFirst { it["canonical_id"] == JsonPrimitive("tmdb:tv:1399") }
            // Sets the row to two earlier failures, the last one 60 seconds ago, so the next
            // report starts from that count; the test expects that report to expire the binding.
            rows[i] = JsonObject(rows[i] + mapOf("fail_count" to JsonPrimitive(2), "last_failure_at" to JsonPrimitive(Instant.now().minusSeconds(60).toString())))
            assertTrue(reader.reportBindingFailure("tmdb:tv:1399", "src-stremio").expired)
            // The same reader now returns nothing, so the expiry also cleared its cached copy.
            assertTrue(reader.getBindings("tmdb:tv:1399").isEmpty())
            assertTrue(repository(provider).getBindings("tmdb:tv:1399").isEmpty())
        }
    }

    @Test
    fun signedOutLowConfidenceAndAdminBindingsAreNotWritten() = runBlocking {
        SupabaseStandIn().use { supabase ->
            val guest = repository(provider(signedIn = false))
            // Signed out, even a confidence of 0.99 is refused for the server.
            assertFalse(guest.upsertVerifiedBinding("tmdb:movie:13", "src-rest", "https://x.test/forrest", confidenceScore = 0.99))
            // The local cache keeps the match for this session even so.
            assertEquals("https://x.test/forrest", guest.getBindings("tmdb:movie:13").single().externalUrl)
            // Signed out, a failure report finds nothing, here for a title that was never written.
            assertFalse(guest.reportBindingFailure("tmdb:movie:550", "src-rest").found)
            assertTrue(supabase.rows("media_source_bindings").none { it["canonical_id"] == JsonPrimitive("tmdb:movie:13") })

            val user = repository(provider(signedIn = true))
            // Signed in, a confidence of 0.5 is still refused, and on the next line a MANUAL_ADMIN
            // match is refused even at 0.99.
            assertFalse(user.upsertVerifiedBinding("tmdb:movie:13", "src-rest", "https://x.test/forrest", confidenceScore = 0.5))
            assertFalse(user.upsertVerifiedBinding("tmdb:movie:13", "src-rest", "https://x.test/forrest", confidenceScore = 0.99, matchMethod = BindingMatchMethod.MANUAL_ADMIN))
            assertTrue(supabase.rows("media_source_bindings").none { it["canonical_id"] == JsonPrimitive("tmdb:movie:13") })
        }
    }
}
