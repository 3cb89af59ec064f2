/*
 * Builds DetailsViewModel objects for Dagger from six dependency providers. The constructor or
 * create stores the providers. Each get call resolves all six and hands the values to newInstance,
 * which calls the DetailsViewModel constructor, so every get yields a new view model. Whether the
 * dependencies are shared between view models depends on how each provider is bound, not on this
 * class.
 */
package com.evnovia.app.feature.details;

import com.evnovia.app.core.bootstrap.BootstrapRepository;
import com.evnovia.app.core.catalog.CatalogMemoryCache;
import com.evnovia.app.core.catalog.MediaDetailsRepository;
import com.evnovia.app.core.catalog.UserLibraryRepository;
import com.evnovia.app.core.downloads.SeemaDownloadRepository;
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Only providers are held, never resolved values, so nothing is fetched until get runs.
 */
public final class DetailsViewModel_Factory implements Factory<DetailsViewModel> {
  private final Provider<MediaDetailsRepository> mediaDetailsRepositoryProvider;

  private final Provider<UnifiedCatalogClient> unifiedCatalogClientProvider;

  private final Provider<UserLibraryRepository> userLibraryRepositoryProvider;

  private final Provider<CatalogMemoryCache> catalogMemoryCacheProvider;

  private final Provider<SeemaDownloadRepository> downloadRepositoryProvider;

  private final Provider<BootstrapRepository> bootstrapRepositoryProvider;

  /**
   * The providers are kept exactly as passed, with no null check; a null provider fails only
   * later, when get calls it.
   */
  public DetailsViewModel_Factory(Provider<MediaDetailsRepository> mediaDetailsRepositoryProvider,
      Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<UserLibraryRepository> userLibraryRepositoryProvider,
      Provider<CatalogMemoryCache> catalogMemoryCacheProvider,
      Provider<SeemaDownloadRepository> downloadRepositoryProvider,
      Provider<BootstrapRepository> bootstrapRepositoryProvider) {
    this.mediaDetailsRepositoryProvider = mediaDetailsRepositoryProvider;
    this.unifiedCatalogClientProvider = unifiedCatalogClientProvider;
    this.userLibraryRepositoryProvider = userLibraryRepositoryProvider;
    this.catalogMemoryCacheProvider = catalogMemoryCacheProvider;
    this.downloadRepositoryProvider = downloadRepositoryProvider;
    this.bootstrapRepositoryProvider = bootstrapRepositoryProvider;
  }

  @Override
  public DetailsViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in constructor-parameter
    // order, once each per call. All six parameter types differ, so a misordered argument fails to
    // compile rather than silently swapping values.
    return newInstance(mediaDetailsRepositoryProvider.get(), unifiedCatalogClientProvider.get(), userLibraryRepositoryProvider.get(), catalogMemoryCacheProvider.get(), downloadRepositoryProvider.get(), bootstrapRepositoryProvider.get());
  }

  public static DetailsViewModel_Factory create(
      Provider<MediaDetailsRepository> mediaDetailsRepositoryProvider,
      Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<UserLibraryRepository> userLibraryRepositoryProvider,
      Provider<CatalogMemoryCache> catalogMemoryCacheProvider,
      Provider<SeemaDownloadRepository> downloadRepositoryProvider,
      Provider<BootstrapRepository> bootstrapRepositoryProvider) {
    // Gives the same result as the constructor and does nothing more.
    return new DetailsViewModel_Factory(mediaDetailsRepositoryProvider, unifiedCatalogClientProvider, userLibraryRepositoryProvider, catalogMemoryCacheProvider, downloadRepositoryProvider, bootstrapRepositoryProvider);
  }

  public static DetailsViewModel newInstance(MediaDetailsRepository mediaDetailsRepository,
      UnifiedCatalogClient unifiedCatalogClient, UserLibraryRepository userLibraryRepository,
      CatalogMemoryCache catalogMemoryCache, SeemaDownloadRepository downloadRepository,
      BootstrapRepository bootstrapRepository) {
    // Takes ready values instead of providers and performs no lookup itself, so it also works
    // where the dependencies are already in hand.
    return new DetailsViewModel(mediaDetailsRepository, unifiedCatalogClient, userLibraryRepository, catalogMemoryCache, downloadRepository, bootstrapRepository);
  }
}
