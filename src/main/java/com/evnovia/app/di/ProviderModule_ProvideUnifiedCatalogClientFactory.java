/*
 * Dagger Factory for UnifiedCatalogClient: get() resolves a ProviderRegistry, a
 * BindingCacheRepository and a SourceCircuitBreaker, then passes all three to
 * ProviderModule.INSTANCE.provideUnifiedCatalogClient.
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.net.SourceCircuitBreaker;
import com.evnovia.app.core.provider.registry.BindingCacheRepository;
import com.evnovia.app.core.provider.registry.ProviderRegistry;
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProviderModule_ProvideUnifiedCatalogClientFactory implements Factory<UnifiedCatalogClient> {
  private final Provider<ProviderRegistry> providerRegistryProvider;

  private final Provider<BindingCacheRepository> bindingCacheRepositoryProvider;

  private final Provider<SourceCircuitBreaker> circuitBreakerProvider;

  public ProviderModule_ProvideUnifiedCatalogClientFactory(
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<BindingCacheRepository> bindingCacheRepositoryProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider) {
    this.providerRegistryProvider = providerRegistryProvider;
    this.bindingCacheRepositoryProvider = bindingCacheRepositoryProvider;
    this.circuitBreakerProvider = circuitBreakerProvider;
  }

  @Override
  public UnifiedCatalogClient get() {
    // Arguments are evaluated left to right, so the registry, then the binding cache, then the
    // circuit breaker are resolved on each call; nothing is cached, so every call repeats all
    // three lookups and asks the module for a client again.
    return provideUnifiedCatalogClient(providerRegistryProvider.get(), bindingCacheRepositoryProvider.get(), circuitBreakerProvider.get());
  }

  /**
   * create() only wraps the three providers and does not call them, so no dependency is resolved
   * until get() runs.
   */
  public static ProviderModule_ProvideUnifiedCatalogClientFactory create(
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<BindingCacheRepository> bindingCacheRepositoryProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider) {
    return new ProviderModule_ProvideUnifiedCatalogClientFactory(providerRegistryProvider, bindingCacheRepositoryProvider, circuitBreakerProvider);
  }

  public static UnifiedCatalogClient provideUnifiedCatalogClient(
      ProviderRegistry providerRegistry, BindingCacheRepository bindingCacheRepository,
      SourceCircuitBreaker circuitBreaker) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, and
    // otherwise returns the client unchanged.
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideUnifiedCatalogClient(providerRegistry, bindingCacheRepository, circuitBreaker));
  }
}
