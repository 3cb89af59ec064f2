package com.evnovia.app.feature.tabs

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.SeemaAppViewModel
import com.evnovia.app.core.auth.AccountDevice
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.downloads.SeemaDownloadStore
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.DohPresetStore
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.ProviderHealthTester
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.stubs.SourcesStandIn
import kotlinx.coroutines.runBlocking

/** The app view model built from the app's singletons as Hilt will give them (the system DNS knows the stand-in hosts). */
@UnstableApi
class AppDevice(context: Context = ApplicationProvider.getApplicationContext()) {
    val account = AccountDevice(context)
    private val policy = ProviderUrlPolicy.PRODUCTION
    val dns = ProviderDnsResolver(policy, DohPreset.SYSTEM, SourcesStandIn.dns)
    private val http = ProviderHttpClient(policy, dns)
    val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker,
        Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns), Cs3InMemoryCookieJar(),
    )
    val dohPresets = DohPresetStore(context)
    val downloads = SeemaDownloadRepository(
        context, SeemaDownloadStore(context), SeemaPlayerHttpFactory(policy, dns), http, OnlineSubtitleRepository(http, policy),
    )

    init {
        // Process-wide stores start as on a fresh install.
        runBlocking {
            dohPresets.setPreset(DohPreset.SYSTEM)
            safeMode.resetSafeMode()
        }
    }

    val viewModel = SeemaAppViewModel(
        account.bootstrap, account.repository, account.guestStore, account.language, account.quality, registry, dns,
        dohPresets, safeMode, breaker, ProviderHealthTester(registry, breaker), downloads,
    )
}
