package com.evnovia.app.feature.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.auth.GuestStateStore
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.downloads.SeemaDownloadStore
import com.evnovia.app.core.player.engine.SeemaMediaSourceBuilder
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.service.SeemaBackgroundAudioBridge
import com.evnovia.app.core.player.service.SeemaMediaPlaybackService
import com.evnovia.app.core.player.service.SeemaMediaPlaybackService_GeneratedInjector
import com.evnovia.app.core.player.state.SkipSegmentRepository
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
import com.evnovia.app.core.player.subtitles.SubtitleStylePreferences
import com.evnovia.app.core.preferences.PlaybackQualityPreferences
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
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.StandInCodecs
import java.io.File
import java.time.Duration
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The player as the app wires it, on the source stand-in, with the host's decoders and a validated network. */
class PlayerRig {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val sources = SourcesStandIn.start()
    /** The app graph's bridge: the one Hilt injects into the media playback service (its entry point's call). */
    val bridge: SeemaBackgroundAudioBridge = Robolectric.buildService(SeemaMediaPlaybackService::class.java).get().run {
        (generatedComponent() as SeemaMediaPlaybackService_GeneratedInjector).injectSeemaMediaPlaybackService(this)
        this.bridge
    }
    private val policy = ProviderUrlPolicy(allowLoopbackForTesting = true)
    private val dns = ProviderDnsResolver(policy, DohPreset.SYSTEM, SourcesStandIn.dns)
    val http = ProviderHttpClient(policy, dns)
    private val breaker = SourceCircuitBreaker()
    val registry = ProviderRegistry(
        http, VerifiedScriptCache(File(context.cacheDir, "scripts"), http), QuickJsRuntimeEngine(http),
        SafeModeManager(DataStoreSafeModeStorage(context)), breaker,
    )
    /** The app's library on its guest store, where the player writes history and home reads it. */
    val library = UserLibraryRepository(GuestStateStore(context))
    private val viewModels = mutableListOf<PlayerViewModel>()

    init {
        StandInCodecs.install()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun viewModel(): PlayerViewModel {
        val playerHttp = SeemaPlayerHttpFactory(policy, dns)
        val bindings = BindingCacheRepository(SupabaseBindingRemoteGateway(SeemaSupabaseProvider()))
        val online = OnlineSubtitleRepository(http, policy, seemaSubtitlesEndpointUrl = OnlineSubtitleRepository.resolveDefaultSeemaSubtitlesEndpoint())
        return PlayerViewModel(
            context, playerHttp, SeemaMediaSourceBuilder(playerHttp), UnifiedCatalogClient(registry, bindings, breaker), bindings, breaker,
            library, SubtitleStylePreferences(context), PlaybackQualityPreferences(context), online,
            SkipSegmentRepository(http, policy), registry, bridge,
            SeemaDownloadRepository(context, SeemaDownloadStore(context), playerHttp, http, online),
        ).also { viewModels += it }
    }

    /**
     * Ends the sessions (their players stop, so none runs on into the next test) and the stand-in. The position
     * each end saves is waited for: DataStore runs an edit's change in its caller's context, here the main looper,
     * which Robolectric empties after the test, and a change left there holds the process's one guest store, so
     * every later write to it (another test's) never returns.
     */
    fun close() {
        for (vm in viewModels) {
            val running = vm.viewModelScope.coroutineContext.job.children.toSet()
            vm.closeSession()
            until({ vm.viewModelScope.coroutineContext.job.children.count { it !in running } }) { it == 0 }
        }
        sources.close()
    }

    /** Runs the main looper, moving the clock on, until [done] holds for what [value] gives. */
    fun <T> until(value: () -> T, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val v = value()
            if (done(v)) return v
            check(System.currentTimeMillis() < end) { "still $v" }
            Thread.sleep(10)
        }
    }
}
