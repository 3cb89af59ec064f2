/*
 * Supplies HomeViewModel objects to Dagger from six providers. The factory is built through the
 * constructor or create, and each get call pulls one value from every provider and passes them to
 * newInstance. newInstance calls the HomeViewModel constructor, so every get produces a separate
 * view model. How long each dependency lives is decided by its own binding elsewhere.
 */
package com.evnovia.app.feature.home;

import com.evnovia.app.core.bootstrap.BootstrapRepository;
import com.evnovia.app.core.catalog.CatalogMemoryCache;
import com.evnovia.app.core.catalog.UserLibraryRepository;
import com.evnovia.app.core.cs3.Cs3PluginSyncManager;
import com.evnovia.app.core.provider.registry.ProviderRegistry;
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Keeps providers rather than instances, so resolution waits until get is called.
 */
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<BootstrapRepository> bootstrapRepositoryProvider;

  private final Provider<ProviderRegistry> providerRegistryProvider;

  private final Provider<Cs3PluginSyncManager> cs3PluginSyncManagerProvider;

  private final Provider<UnifiedCatalogClient> unifiedCatalogClientProvider;

  private final Provider<UserLibraryRepository> userLibraryRepositoryProvider;

  private final Provider<CatalogMemoryCache> catalogMemoryCacheProvider;

  /**
   * Stores each provider unchecked; a null one surfaces as a failure inside get, not here.
   */
  public HomeViewModel_Factory(Provider<BootstrapRepository> bootstrapRepositoryProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<Cs3PluginSyncManager> cs3PluginSyncManagerProvider,
      Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<UserLibraryRepository> userLibraryRepositoryProvider,
      Provider<CatalogMemoryCache> catalogMemoryCacheProvider) {
    this.bootstrapRepositoryProvider = bootstrapRepositoryProvider;
    this.providerRegistryProvider = providerRegistryProvider;
    this.cs3PluginSyncManagerProvider = cs3PluginSyncManagerProvider;
    this.unifiedCatalogClientProvider = unifiedCatalogClientProvider;
    this.userLibraryRepositoryProvider = userLibraryRepositoryProvider;
    this.catalogMemoryCacheProvider = catalogMemoryCacheProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each provider is called once per get, in parameter order from left to right. Because every
    // argument has a distinct type, putting them in the wrong order is a compile error, not a
    // silent mix-up.
    return newInstance(bootstrapRepositoryProvider.get(), providerRegistryProvider.get(), cs3PluginSyncManagerProvider.get(), unifiedCatalogClientProvider.get(), userLibraryRepositoryProvider.get(), catalogMemoryCacheProvider.get());
  }

  public static HomeViewModel_Factory create(
      Provider<BootstrapRepository> bootstrapRepositoryProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<Cs3PluginSyncManager> cs3PluginSyncManagerProvider,
      Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<UserLibraryRepository> userLibraryRepositoryProvider,
      Provider<CatalogMemoryCache> catalogMemoryCacheProvider) {
    // Same effect as the constructor.
    return new HomeViewModel_Factory(bootstrapRepositoryProvider, providerRegistryProvider, cs3PluginSyncManagerProvider, unifiedCatalogClientProvider, userLibraryRepositoryProvider, catalogMemoryCacheProvider);
  }

  public static HomeViewModel newInstance(BootstrapRepository bootstrapRepository,
      ProviderRegistry providerRegistry, Cs3PluginSyncManager cs3PluginSyncManager,
      UnifiedCatalogClient unifiedCatalogClient, UserLibraryRepository userLibraryRepository,
      CatalogMemoryCache catalogMemoryCache) {
    // Builds the view model directly from resolved values, skipping the providers entirely.
    return new HomeViewModel(bootstrapRepository, providerRegistry, cs3PluginSyncManager, unifiedCatalogClient, userLibraryRepository, catalogMemoryCache);
  }
}
