package com.evnovia.app.feature.search

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.AppProcess
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.catalog.SupabaseCanonicalMediaRemoteGateway
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.SupabaseBindingRemoteGateway
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.StandInServer
import com.evnovia.app.stubs.SupabaseStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf

/**
 * The search tab's objects built as the app builds them (Hilt's part done by hand), on the
 * stand-ins: the bootstrap's five sources, the DoH resolver and Supabase's canonical_media.
 */
class SearchStandIns : AutoCloseable {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Public so a test can close it partway through and make every later source request fail.
     */
    val sources = SourcesStandIn.start()
    private val doh = DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1")))
    private val supabase = SupabaseStandIn()
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val dns = ProviderDnsResolver(policy, DohPreset.CLOUDFLARE)
    private val http = ProviderHttpClient(policy, dns)
    /**
     * Safe mode is backed by storage on the app context and is process-wide, which is why close()
     * resets it.
     */
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    /**
     * The same breaker instance goes to the registry and to every catalog client built by
     * viewModel().
     */
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker,
        Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns), Cs3InMemoryCookieJar(),
    )
    val history = SearchHistoryStore(context)

    init {
        AppProcess.start()
        // The config comes from the Supabase data file's first bootstrap_configs row, along
        // tables, then bootstrap_configs, then [0], then config; any missing key fails here
        // through !!.
        val config = seemaJson.decodeFromJsonElement(
            SeemaBootstrapConfig.serializer(),
            seemaJson.parseToJsonElement(StandInServer.dataFile("supabase.json").readText())
                .jsonObject["tables"]!!.jsonObject["bootstrap_configs"]!!.jsonArray[0].jsonObject["config"]!!,
        )
        runBlocking {
            // Sources are registered before the CS3 plugin resync, and both finish before the
            // constructor returns, so a test sees a filled registry from its first line.
            registry.updateFromSources(config.sources)
            registry.forceResyncCs3Plugins()
            // The history store is one per process, as on a device; each test starts it empty.
            history.clearAll()
        }
    }

    /**
     * Each call builds a new catalog client, binding cache, memory cache and Supabase gateways,
     * but shares the registry, breaker and history store; the client's rank coalesce window is set
     * to 30 000 ms here.
     */
    fun viewModel() = SearchViewModel(
        UnifiedCatalogClient(
            registry, BindingCacheRepository(SupabaseBindingRemoteGateway(SeemaSupabaseProvider())), breaker,
            rankCoalesceWindowMs = 30_000L,
        ),
        registry, history, CatalogMemoryCache(), SupabaseCanonicalMediaRemoteGateway(SeemaSupabaseProvider()),
    )

    override fun close() {
        sources.close()
        doh.close()
        supabase.close()
        // Emptied under the list's own lock so the next test in the process starts without this
        // one's entries.
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
        // Script failures count towards the process-wide safe mode; it is left as it was found.
        runBlocking { safeMode.resetSafeMode() }
    }

    companion object {
        /** Moves the main looper's clock on, running the view model's delays that fall due. */
        fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /** Runs the main looper (view model work) until [read] gives a value. */
        fun <T : Any> await(read: () -> T?): T {
            // The deadline is 30_000_000_000 ns, that is 30 s of real time.
            val end = System.nanoTime() + 30_000_000_000L
            while (true) {
                // Each round runs the main looper's pending work first and then reads; a non-null
                // value returns at once, even on the last round.
                shadowOf(Looper.getMainLooper()).idle()
                read()?.let { return it }
                // The deadline is checked only after a read gives null, so a timeout throws
                // IllegalStateException with "condition not reached".
                check(System.nanoTime() < end) { "condition not reached" }
                // The 20 ms pause lets work on other threads, such as the servers, move on between
                // rounds.
                Thread.sleep(20)
            }
        }
    }
}
