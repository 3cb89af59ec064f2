/*
 * Checks the sync of the guest state with an account, run through AccountDevice against
 * SupabaseStandIn. It covers the guest library and history pushed on sign-in and pulled back after
 * the local state is cleared, cloud searches and quality merged into the local stores, and a burst
 * of edits pushed as one. It also checks the pure merge and cap functions of GuestStateStore.
 * SupabaseStandIn is opened with use, so it closes even when an assertion fails. The server side
 * is read back through rows(table), and asynchronous results are polled with await, which idles
 * the main looper until its read returns non-null.
 */
package com.evnovia.app.core.auth

import com.evnovia.app.AppProcess
import com.evnovia.app.core.auth.AccountDevice.Companion.await
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.stubs.SupabaseStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {

    /**
     * Runs the startup initializers before each test body, where each AccountDevice is built.
     */
    @Before
    fun startProcess() = AppProcess.start()

    private val movie = UnifiedMediaCard(canonicalId = "tmdb:movie:438631", mediaType = SeemaMediaType.MOVIE, displayTitleAr = "كثيب", displayTitleEn = "Dune")
    private val show = UnifiedMediaCard(canonicalId = "tmdb:tv:1399", mediaType = SeemaMediaType.TV, displayTitleAr = "صراع العروش", displayTitleEn = "Game of Thrones")

    /**
     * The sign-in must succeed because of getOrThrow, and awaitSynced then blocks until
     * activeProfileId is set, so the assertions that follow see the finished sync.
     */
    private suspend fun AccountDevice.signIn() =
        repository.signInWithEmail("viewer@stand-in.test", "stand-in-password").getOrThrow().let { awaitSynced() }

    /**
     * Collects one column across all rows as a set of strings, so row order and duplicates do not
     * matter. A row without the column adds null.
     */
    private fun SupabaseStandIn.column(table: String, name: String) = rows(table).map { it[name]?.jsonPrimitive?.content }.toSet()

    @Test
    fun guestLibraryIsMergedOnSignInPulledOnAnotherDeviceAndHistoryDeletesReachTheCloud() = runBlocking {
        SupabaseStandIn().use { supabase ->
            val device = AccountDevice()
            device.library.toggleFavorite(movie)
            device.library.setLibraryStatus(show, "watching")
            // Guest progress for season 1, episode 2, stopped at 60 000 of 100 000 ms.
            device.library.recordWatchProgress(show, 1, 2, positionMs = 60_000, durationMs = 100_000)
            device.signIn()
            // Both guest items reached library_items on sign-in, and the position arrived as the
            // text "60000".
            assertEquals(setOf(movie.canonicalId, show.canonicalId), supabase.column("library_items", "canonical_id"))
            assertEquals(setOf("60000"), supabase.column("watch_history", "position_ms"))

            // Another device of the account: nothing stored on it until it signs in.
            device.repository.signOut().getOrThrow()
            // Clearing pending local state after sign-out leaves the device empty, like a second
            // device.
            device.guestStore.clearAllPending()
            device.signIn()
            // await's read is not a suspending function, so the snapshot is taken with runBlocking
            // and polled until both library items are back.
            val pulled = await { runBlocking { device.guestStore.snapshot() }.takeIf { it.libraryItems.size == 2 } }
            // The movie returns as a favorite and the show returns with the status "watching", so
            // both came from the cloud rows.
            assertEquals(true to "watching", pulled.libraryItems.first { it.canonicalId == movie.canonicalId }.isFavorite to
                pulled.libraryItems.first { it.canonicalId == show.canonicalId }.watchType)
            assertEquals(60_000L, pulled.watchHistory.single().positionMs)

            device.library.removeFromContinueWatching(show.canonicalId, 1, 2)
            // Removing the episode from continue watching deletes its cloud history row, while
            // both library rows stay.
            await { supabase.rows("watch_history").takeIf { it.isEmpty() } }
            assertEquals(2, supabase.rows("library_items").size)
        }
    }

    @Test
    fun signInTakesCloudSearchesAndQualityWhereLocalHasNoneAndKeepsTheLocalLanguage() = runBlocking {
        SupabaseStandIn().use { supabase ->
            val userId = "6f1c2d3e-0000-4000-8000-000000000001"
            supabase.rows("account_search_history") += JsonObject(mapOf("user_id" to JsonPrimitive(userId), "queries" to JsonArray(listOf(JsonPrimitive("dune"), JsonPrimitive("Arcane")))))
            supabase.rows("account_preferences") += JsonObject(mapOf("user_id" to JsonPrimitive(userId), "preferred_quality" to JsonPrimitive("4k"), "preferred_language" to JsonPrimitive("en")))
            val device = AccountDevice()
            // The local "Dune" and the cloud "dune" merge into one entry in the local spelling,
            // placed first, giving ["Dune", "Arcane"].
            device.searchHistory.addQuery("Dune")
            device.signIn()
            // Searches merge, the local spelling first; AUTO quality takes the cloud's; the language stays.
            assertEquals(listOf("Dune", "Arcane"), device.searchHistory.snapshot())
            // AccountDevice resets quality to AUTO, so the cloud's "4k" is taken and read as
            // UHD_4K, while the cloud's "en" leaves the language at AR.
            assertEquals(PreferredPlaybackQuality.UHD_4K, device.quality.preferredQualityFlow.first())
            assertEquals(SeemaLanguage.AR, device.language.languageFlow.first())
            val cloud = supabase.rows("account_search_history").single()
            // The merged search list is also written back to the cloud row.
            assertEquals(listOf("Dune", "Arcane"), (cloud["queries"] as JsonArray).map { it.jsonPrimitive.content })

            // A quality chosen on the device is not replaced by the cloud's.
            device.repository.signOut().getOrThrow()
            device.quality.setPreferredQuality(PreferredPlaybackQuality.HD_720P)
            // Adding a pair to a JsonObject builds a new map in which that key is replaced. Here
            // the cloud quality becomes 1080p while the local one is 720p.
            supabase.rows("account_preferences")[0] = JsonObject(supabase.rows("account_preferences")[0] + ("preferred_quality" to JsonPrimitive("1080p")))
            device.signIn()
            assertEquals(PreferredPlaybackQuality.HD_720P, device.quality.preferredQualityFlow.first())
            // The preferences' DataStore outlives this test's application (one per process).
            device.quality.setPreferredQuality(PreferredPlaybackQuality.AUTO)
        }
    }

    @Test
    fun aBurstOfLocalChangesIsPushedOnceAfterItSettles() = runBlocking {
        SupabaseStandIn().use { supabase ->
            val pushes = mutableListOf<Set<String>>()
            // Wraps the merge_guest_state RPC so that each call's p_library canonical ids are
            // recorded before the original handler still writes the rows.
            val merge = supabase.rpcs.getValue("merge_guest_state")
            supabase.rpcs["merge_guest_state"] = { args, user ->
                synchronized(pushes) { pushes += (args["p_library"] as JsonArray).map { it.jsonObject["canonical_id"]!!.jsonPrimitive.content }.toSet() }
                merge(args, user)
            }
            val device = AccountDevice()
            device.signIn()
            // Three favorites are toggled back to back. The third is the show card under another
            // id.
            val burst = listOf(movie, show, show.copy(canonicalId = "tmdb:tv:94605"))
            burst.forEach { device.library.toggleFavorite(it) }
            val ids = burst.map { it.canonicalId }.toSet()
            // Waits until the cloud library holds exactly the three ids.
            await { supabase.column("library_items", "canonical_id").takeIf { it == ids } }
            // No push carried part of the burst: it went up as one.
            assertTrue(synchronized(pushes) { pushes.filter { it.any(ids::contains) }.all { it == ids } })
        }
    }

    @Test
    fun localAndCloudRowsMergeByKeyNewestFirstWithinTheCap() {
        // Only id, date, title and duration vary. Season, episode and position are fixed.
        fun history(id: String, at: String, title: String? = null, duration: Long = 0) = GuestHistoryItemDto(
            canonicalId = id, mediaType = "movie", titleSnapshot = title, seasonNumber = 0, episodeNumber = 0,
            positionMs = 1, durationMs = duration, isWatched = false, updatedAt = at,
        )
        val cloud = listOf(history("a", "2026-01-02", "A", 90), history("b", "2026-01-02"), history("c", "2026-01-01"))
        val local = listOf(history("a", "2026-01-03"), history("b", "2026-01-01", "old"), history("c", "2026-01-01", "tie"))
        // Traced through the rows above: for a, local 01-03 is newer than cloud 01-02, so it wins
        // and fills its blank title and duration from the cloud's "A" and 90. For b, local 01-01
        // is older, so the cloud row, with a null title, is kept. For c, the dates tie and the
        // local "tie" is kept.
        val merged = GuestStateStore.mergeHistoryLists(local, cloud).associateBy { it.canonicalId }
        // Newer local wins, filling its blanks from the cloud; older local yields; a tie keeps local.
        assertEquals(Triple("2026-01-03", "A", 90L), merged.getValue("a").let { Triple(it.updatedAt, it.titleSnapshot, it.durationMs) })
        assertEquals(null, merged.getValue("b").titleSnapshot)
        assertEquals("tie", merged.getValue("c").titleSnapshot)
        // The local 01-01 row, not a favorite, is older than the cloud 01-02 favorite titled "M",
        // so the cloud row wins.
        val library = GuestStateStore.mergeLibraryLists(
            listOf(GuestLibraryItemDto("m", "movie", isFavorite = false, updatedAt = "2026-01-01")),
            listOf(GuestLibraryItemDto("m", "movie", titleSnapshot = "M", isFavorite = true, updatedAt = "2026-01-02")),
        ).single()
        assertEquals(true to "M", library.isFavorite to library.titleSnapshot)

        // At most 500 rows, the newest; an upsert or a cloud merge beyond that drops the oldest.
        val full = (0 until 500).map { history("id$it", "2026-02-%02dT%03d".format(1 + it % 28, it)) }
        // The dates compare as strings, and their zero-padded form makes that order follow time.
        // Here the smallest is "2026-02-01T000", row id0.
        val oldest = full.minBy { it.updatedAt }
        // Adding a row dated 2026-03-01 keeps 500 rows, drops id0, and puts the new row first,
        // which shows the list is ordered newest first.
        val kept = GuestStateStore.mergeHistoryBounded(full, history("new", "2026-03-01"))
        assertEquals(500, kept.size)
        assertTrue(kept.none { it.canonicalId == oldest.canonicalId } && kept.first().canonicalId == "new")
        // Merging a single cloud row into a full local list is capped at 500 in the same way.
        assertEquals(500, GuestStateStore.mergeHistoryLists(full, listOf(history("cloud", "2027-01-01"))).size)
    }
}
