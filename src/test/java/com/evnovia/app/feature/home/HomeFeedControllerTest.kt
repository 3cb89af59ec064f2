/*
 * Tests HomeFeedController's SDUI section loading against HeldSource, a single provider registered
 * directly in a ProviderRegistry. HeldSource parks its first getHome call on a CompletableDeferred
 * and records every page asked, so the test can start a load, start a newer one that answers
 * first, then release the old one and see it discarded. Paging is then driven through
 * loadNextSduiPage, and the recorded pages show how many requests reached the source. The
 * controller runs on Dispatchers.Default, so checks poll with until() and plain sleeps rather than
 * a test dispatcher.
 */
package com.evnovia.app.feature.home

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderHomePage
import com.evnovia.app.core.provider.model.ProviderHomeRow
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.ProviderStreamBundle
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.SupabaseBindingRemoteGateway
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A source whose first home answer ([first]) waits for [held]; later answers give [later]. */
private class HeldSource(
    private val first: List<String>,
    private val later: List<String>,
    private val held: CompletableDeferred<Unit>,
) : SeemaProvider {
    override val id = "held"
    override val internalName = id
    override val displayName = id
    override val language = "en"
    override val adapterType = "rest_json"
    override val supportedTypes = setOf(SeemaMediaType.MOVIE)
    override val priorityWeight = 1.0
    /**
     * Written from the controller's background coroutines and read by the test thread, hence a
     * thread-safe list.
     */
    val pagesAsked = CopyOnWriteArrayList<Int>()

    override suspend fun getHome(page: Int, category: String?): ProviderHomePage {
        // Only the very first call sees an empty list and gets the first titles; every later call,
        // page 1 or not, gets the later ones.
        val titles = if (pagesAsked.isEmpty()) first else later
        pagesAsked += page
        // The identity check makes only the first call wait for held.
        if (titles === first) held.await()
        val items = titles.map { ProviderSourceItem(externalUrl = it, title = it, titleEn = it, releaseYear = 2020, mediaType = SeemaMediaType.MOVIE) }
        // hasNextPage is always true, so only the controller can decide that paging ends.
        return ProviderHomePage(listOf(ProviderHomeRow("", "Latest", "latest", items)), hasNextPage = true)
    }

    override suspend fun search(query: String, page: Int) = ProviderSearchPage()
    override suspend fun getDetails(externalUrl: String): ProviderMediaDetails? = null
    override suspend fun getStreams(episodeRef: ProviderEpisodeRef) = ProviderStreamBundle(emptyList())
}

@RunWith(RobolectricTestRunner::class)
class HomeFeedControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Section id "s" is also the key under which the controller publishes this section's state.
     */
    private val section = HomeSectionDto("s", "trending", "", "Trending", "trending_unified")

    /**
     * Each controller gets its own registry, breaker and cache, with HeldSource as the registry's
     * only provider; its scope is never cancelled.
     */
    private fun controller(source: SeemaProvider): HomeFeedController {
        val http = ProviderHttpClient()
        val registry = ProviderRegistry(
            http, VerifiedScriptCache(File(context.cacheDir, "scripts"), http), QuickJsRuntimeEngine(http),
            SafeModeManager(DataStoreSafeModeStorage(context)), SourceCircuitBreaker(),
        ).apply { registerProvidersForTesting(listOf(source)) }
        val client = UnifiedCatalogClient(registry, BindingCacheRepository(SupabaseBindingRemoteGateway(SeemaSupabaseProvider())), SourceCircuitBreaker())
        return HomeFeedController(CoroutineScope(SupervisorJob() + Dispatchers.Default), registry, client, CatalogMemoryCache())
    }

    /**
     * Polls every 20 ms for up to 30 s and returns the first non-null value; past the deadline
     * check throws IllegalStateException with "timed out".
     */
    private fun <T : Any> until(value: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Null while the section is in any state other than Loaded.
     */
    private fun HomeFeedController.loaded() = sectionStates.value["s"] as? SectionFeedState.Loaded

    @Test
    fun aLateAnswerNeverOverwritesANewerLoadAndPagingStopsWhenAPageAddsNothing() {
        val held = CompletableDeferred<Unit>()
        val source = HeldSource(first = listOf("Old"), later = listOf("Alpha", "Beta"), held = held)
        val controller = controller(source)
        // The first load waits at the source; a retry starts a newer one, which answers first.
        controller.retrySduiSection(section)
        // Waiting until the source has been asked ensures the first load is parked at held before
        // the retry starts.
        until { source.pagesAsked.takeIf { it.isNotEmpty() } }
        controller.retrySduiSection(section)
        assertEquals(listOf("Alpha", "Beta"), until { controller.loaded() }.cards.map { it.displayTitleEn })
        held.complete(Unit)
        // The half-second pause gives the released old answer time to arrive; the cards must still
        // be the newer ones.
        Thread.sleep(500)
        assertEquals(listOf("Alpha", "Beta"), controller.loaded()!!.cards.map { it.displayTitleEn })

        // One page at a time: a second ask while page 2 loads is ignored; page 2 repeats page 1, so
        // paging stops there.
        controller.loadNextSduiPage(section)
        controller.loadNextSduiPage(section)
        // Page 2 brings the same Alpha and Beta again, nothing new, so hasNextPage turns false.
        val done = until { controller.loaded()?.takeIf { !it.isLoadingMore && it.currentPage == 2 } }
        assertEquals(false, done.hasNextPage)
        controller.loadNextSduiPage(section)
        Thread.sleep(300)
        // Two page-1 loads and one page-2 load; the last ask after paging stopped reached no
        // source.
        assertEquals(listOf(1, 1, 2), source.pagesAsked)
    }
}
