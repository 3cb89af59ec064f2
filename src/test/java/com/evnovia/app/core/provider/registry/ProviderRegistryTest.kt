package com.evnovia.app.core.provider.registry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.cs3.startCs3StandIn
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderRegistryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sources = startCs3StandIn()
    private val doh = DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1")))
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val dns = ProviderDnsResolver(policy, DohPreset.CLOUDFLARE)
    private val http = ProviderHttpClient(policy, dns)
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    private val breaker = SourceCircuitBreaker()
    private val host = Cs3RuntimeHost()
    private val registry = ProviderRegistry(
        http, VerifiedScriptCache(context.cacheDir, http), QuickJsRuntimeEngine(http), safeMode, breaker,
        Cs3PluginSyncManager(context, host, AndroidCs3DexLoader(context, host), safeMode, policy, dns), Cs3InMemoryCookieJar(),
    )
    private val config = seemaJson.decodeFromJsonElement(
        SeemaBootstrapConfig.serializer(),
        seemaJson.parseToJsonElement(StandInServer.dataFile("supabase.json").readText())
            .jsonObject["tables"]!!.jsonObject["bootstrap_configs"]!!.jsonArray[0].jsonObject["config"]!!,
    )

    @After
    fun close() {
        sources.close()
        doh.close()
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    @Test
    fun buildsOneProviderPerBootstrapSource() = runBlocking {
        registry.updateFromSources(config.sources.filter { it.adapterType == "cs3_plugin" })
        registry.forceResyncCs3Plugins()
        assertEquals(listOf("src-cs3"), registry.activeProviders.value.map { it.id })
    }
}
