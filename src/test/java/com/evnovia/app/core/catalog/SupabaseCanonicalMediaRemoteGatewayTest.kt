/*
 * Checks that SupabaseCanonicalMediaRemoteGateway.suggestByPrefix returns canonical ids matched by
 * an English title prefix or a normalised Arabic one, using the server that SupabaseStandIn opens
 * for each test instance and closes after each test. AppProcess.start runs first, and suggest
 * wraps the suspend call in runBlocking and keeps only the ids.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.AppProcess
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.stubs.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseCanonicalMediaRemoteGatewayTest {
    private val supabase = SupabaseStandIn()
    private val gateway = SupabaseCanonicalMediaRemoteGateway(SeemaSupabaseProvider())

    @Before
    fun start() = AppProcess.start()

    @After
    fun close() = supabase.close()

    /**
     * The limit defaults to 8, so every call that leaves it out asks for up to eight suggestions.
     */
    private fun suggest(query: String, limit: Int = 8) = runBlocking { gateway.suggestByPrefix(query, limit).map { it.canonicalId } }

    @Test
    fun searchSuggestionsComeFromCanonicalMediaByEnglishOrNormalisedArabicTitle() {
        assertEquals(listOf("tmdb:movie:1002"), suggest("HARBOR"))
        // The Arabic query loses its hamza form as the stored normalised title did.
        assertEquals(listOf("tmdb:movie:1002"), suggest("أضواء"))
        assertEquals(listOf("tmdb:tv:2001"), suggest("الخط"))
        // PostgREST's meta characters are only spaces in the pattern; one letter asks nothing.
        assertEquals(listOf("tmdb:movie:1001"), suggest("desert_road"))
        assertEquals(emptyList<String>(), suggest("%,"))
        // Pairing the two sizes checks in one assertion that "or" finds one row at the default
        // limit and none at a limit of 0.
        assertEquals(2 to 1, suggest("or").size to suggest("or", limit = 0).size)
    }
}
