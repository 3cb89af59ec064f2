/*
 * Assembles ProviderRegistry objects for Dagger from seven providers: ProviderHttpClient,
 * VerifiedScriptCache, QuickJsRuntimeEngine, SafeModeManager, SourceCircuitBreaker,
 * Cs3PluginSyncManager and Cs3InMemoryCookieJar. The factory stores only the providers; nothing is
 * resolved until get(), which fetches all seven and passes them to newInstance, the sole caller of
 * the registry constructor.
 */
package com.evnovia.app.core.provider.registry;

import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar;
import com.evnovia.app.core.cs3.Cs3PluginSyncManager;
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine;
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache;
import com.evnovia.app.core.provider.net.ProviderHttpClient;
import com.evnovia.app.core.provider.net.SafeModeManager;
import com.evnovia.app.core.provider.net.SourceCircuitBreaker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProviderRegistry_Factory implements Factory<ProviderRegistry> {
  private final Provider<ProviderHttpClient> httpClientProvider;

  private final Provider<VerifiedScriptCache> scriptCacheProvider;

  private final Provider<QuickJsRuntimeEngine> runtimeEngineProvider;

  private final Provider<SafeModeManager> safeModeManagerProvider;

  private final Provider<SourceCircuitBreaker> circuitBreakerProvider;

  private final Provider<Cs3PluginSyncManager> cs3PluginSyncManagerProvider;

  private final Provider<Cs3InMemoryCookieJar> cs3CookieJarProvider;

  /**
   * Constructor parameters, fields, create() and newInstance all share one fixed order; adding a
   * registry dependency means extending all four in that same order.
   */
  public ProviderRegistry_Factory(Provider<ProviderHttpClient> httpClientProvider,
      Provider<VerifiedScriptCache> scriptCacheProvider,
      Provider<QuickJsRuntimeEngine> runtimeEngineProvider,
      Provider<SafeModeManager> safeModeManagerProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider,
      Provider<Cs3PluginSyncManager> cs3PluginSyncManagerProvider,
      Provider<Cs3InMemoryCookieJar> cs3CookieJarProvider) {
    this.httpClientProvider = httpClientProvider;
    this.scriptCacheProvider = scriptCacheProvider;
    this.runtimeEngineProvider = runtimeEngineProvider;
    this.safeModeManagerProvider = safeModeManagerProvider;
    this.circuitBreakerProvider = circuitBreakerProvider;
    this.cs3PluginSyncManagerProvider = cs3PluginSyncManagerProvider;
    this.cs3CookieJarProvider = cs3CookieJarProvider;
  }

  @Override
  public ProviderRegistry get() {
    // Providers are resolved left to right, so the HTTP client is obtained before the cookie jar;
    // a provider that throws stops the build before the constructor runs.
    return newInstance(httpClientProvider.get(), scriptCacheProvider.get(), runtimeEngineProvider.get(), safeModeManagerProvider.get(), circuitBreakerProvider.get(), cs3PluginSyncManagerProvider.get(), cs3CookieJarProvider.get());
  }

  /**
   * Static entry point used during wiring; it only wraps the seven providers and performs no
   * lookup.
   */
  public static ProviderRegistry_Factory create(
      Provider<ProviderHttpClient> httpClientProvider,
      Provider<VerifiedScriptCache> scriptCacheProvider,
      Provider<QuickJsRuntimeEngine> runtimeEngineProvider,
      Provider<SafeModeManager> safeModeManagerProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider,
      Provider<Cs3PluginSyncManager> cs3PluginSyncManagerProvider,
      Provider<Cs3InMemoryCookieJar> cs3CookieJarProvider) {
    return new ProviderRegistry_Factory(httpClientProvider, scriptCacheProvider, runtimeEngineProvider, safeModeManagerProvider, circuitBreakerProvider, cs3PluginSyncManagerProvider, cs3CookieJarProvider);
  }

  /**
   * Accepts already-resolved dependencies directly, skipping the providers, and is the one place
   * that calls the ProviderRegistry constructor.
   */
  public static ProviderRegistry newInstance(ProviderHttpClient httpClient,
      VerifiedScriptCache scriptCache, QuickJsRuntimeEngine runtimeEngine,
      SafeModeManager safeModeManager, SourceCircuitBreaker circuitBreaker,
      Cs3PluginSyncManager cs3PluginSyncManager, Cs3InMemoryCookieJar cs3CookieJar) {
    return new ProviderRegistry(httpClient, scriptCache, runtimeEngine, safeModeManager, circuitBreaker, cs3PluginSyncManager, cs3CookieJar);
  }
}
