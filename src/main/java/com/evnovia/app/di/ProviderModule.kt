/*
 * Builds the provider networking and script stack with @Provides factories. One URL policy feeds
 * the DNS resolver, both feed the HTTP client, and that client is shared by the script cache and
 * the QuickJS engine. The catalog client combines the registry, the binding cache and the circuit
 * breaker, and every result is held as a single instance.
 */
package com.evnovia.app.di

import android.content.Context
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SafeModeStorage
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.BindingRemoteGateway
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient

import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

@Module
object ProviderModule {

    /**
     * Returns the PRODUCTION policy constant; the resolver and HTTP client both receive this same
     * instance, so swapping it here changes both.
     */
    @Provides
    @Singleton
    fun provideProviderUrlPolicy(): ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION

    /**
     * Starts on DohPreset.SYSTEM whatever preset may be stored, since this factory takes no
     * storage dependency.
     */
    @Provides
    @Singleton
    fun provideProviderDnsResolver(
        urlPolicy: ProviderUrlPolicy
    ): ProviderDnsResolver = ProviderDnsResolver(
        urlPolicy = urlPolicy,
        initialPreset = DohPreset.SYSTEM
    )

    @Provides
    @Singleton
    fun provideProviderHttpClient(
        urlPolicy: ProviderUrlPolicy,
        dnsResolver: ProviderDnsResolver
    ): ProviderHttpClient = ProviderHttpClient(
        urlPolicy = urlPolicy,
        dnsResolver = dnsResolver
    )

    @Provides
    @Singleton
    fun provideSourceCircuitBreaker(): SourceCircuitBreaker = SourceCircuitBreaker()

    @Provides
    @Singleton
    fun provideSafeModeManager(
        storage: SafeModeStorage
    ): SafeModeManager = SafeModeManager(storage)

    /**
     * Places the script cache under the app's cache directory, which Android may clear, and
     * fetches through the shared provider HTTP client.
     */
    @Provides
    @Singleton
    fun provideVerifiedScriptCache(
        @ApplicationContext context: Context,
        httpClient: ProviderHttpClient
    ): VerifiedScriptCache = VerifiedScriptCache(
        cacheRootDir = context.cacheDir,
        httpClient = httpClient
    )

    @Provides
    @Singleton
    fun provideQuickJsRuntimeEngine(
        httpClient: ProviderHttpClient
    ): QuickJsRuntimeEngine = QuickJsRuntimeEngine(httpClient)

    @Provides
    @Singleton
    fun provideBindingCacheRepository(
        remoteGateway: BindingRemoteGateway
    ): BindingCacheRepository = BindingCacheRepository(remoteGateway)

    /**
     * The circuit breaker passed here is the singleton from provideSourceCircuitBreaker, so
     * failure tracking is shared with every other holder of that instance.
     */
    @Provides
    @Singleton
    fun provideUnifiedCatalogClient(
        providerRegistry: ProviderRegistry,
        bindingCacheRepository: BindingCacheRepository,
        circuitBreaker: SourceCircuitBreaker
    ): UnifiedCatalogClient = UnifiedCatalogClient(
        providerRegistry = providerRegistry,
        bindingCacheRepository = bindingCacheRepository,
        circuitBreaker = circuitBreaker
    )
}
