/*
 * Supplies SearchViewModel objects to dependency injection from five stored providers, one for
 * each constructor argument. get() asks every provider for a value when it is called and passes
 * the values, in constructor order, to newInstance, which calls the constructor. create() wraps a
 * set of providers in a new factory. newInstance can also be called on its own with dependencies
 * that are already built.
 */
package com.evnovia.app.feature.search;

import com.evnovia.app.core.catalog.CanonicalMediaRemoteGateway;
import com.evnovia.app.core.catalog.CatalogMemoryCache;
import com.evnovia.app.core.provider.registry.ProviderRegistry;
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  /**
   * Providers are stored instead of values, so each dependency is resolved only when get() runs,
   * not when the factory is built.
   */
  private final Provider<UnifiedCatalogClient> unifiedCatalogClientProvider;

  private final Provider<ProviderRegistry> providerRegistryProvider;

  private final Provider<SearchHistoryStorage> historyStorageProvider;

  private final Provider<CatalogMemoryCache> catalogMemoryCacheProvider;

  private final Provider<CanonicalMediaRemoteGateway> canonicalMediaGatewayProvider;

  public SearchViewModel_Factory(Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<SearchHistoryStorage> historyStorageProvider,
      Provider<CatalogMemoryCache> catalogMemoryCacheProvider,
      Provider<CanonicalMediaRemoteGateway> canonicalMediaGatewayProvider) {
    this.unifiedCatalogClientProvider = unifiedCatalogClientProvider;
    this.providerRegistryProvider = providerRegistryProvider;
    this.historyStorageProvider = historyStorageProvider;
    this.catalogMemoryCacheProvider = catalogMemoryCacheProvider;
    this.canonicalMediaGatewayProvider = canonicalMediaGatewayProvider;
  }

  @Override
  public SearchViewModel get() {
    // No instance is cached, so every get() yields a new view model. Whether each provider.get()
    // returns a shared or a fresh object depends on that dependency's binding scope.
    return newInstance(unifiedCatalogClientProvider.get(), providerRegistryProvider.get(), historyStorageProvider.get(), catalogMemoryCacheProvider.get(), canonicalMediaGatewayProvider.get());
  }

  public static SearchViewModel_Factory create(
      Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<SearchHistoryStorage> historyStorageProvider,
      Provider<CatalogMemoryCache> catalogMemoryCacheProvider,
      Provider<CanonicalMediaRemoteGateway> canonicalMediaGatewayProvider) {
    return new SearchViewModel_Factory(unifiedCatalogClientProvider, providerRegistryProvider, historyStorageProvider, catalogMemoryCacheProvider, canonicalMediaGatewayProvider);
  }

  /**
   * Skips the providers entirely; callers must pass built dependencies in constructor order.
   */
  public static SearchViewModel newInstance(UnifiedCatalogClient unifiedCatalogClient,
      ProviderRegistry providerRegistry, SearchHistoryStorage historyStorage,
      CatalogMemoryCache catalogMemoryCache, CanonicalMediaRemoteGateway canonicalMediaGateway) {
    return new SearchViewModel(unifiedCatalogClient, providerRegistry, historyStorage, catalogMemoryCache, canonicalMediaGateway);
  }
}
