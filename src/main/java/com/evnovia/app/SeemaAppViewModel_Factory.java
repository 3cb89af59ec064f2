/*
 * Builds SeemaAppViewModel from twelve dependencies held as providers. get resolves every provider
 * in a fixed order and passes the results to newInstance, which calls the view model constructor
 * with the same argument order; create is a static way to build the factory from the same
 * providers. Nothing is resolved until get runs, and each call asks every provider again, so how
 * shared the dependencies are depends entirely on the providers.
 */
package com.evnovia.app;

import com.evnovia.app.core.auth.AuthRepository;
import com.evnovia.app.core.auth.GuestStateStore;
import com.evnovia.app.core.bootstrap.BootstrapRepository;
import com.evnovia.app.core.downloads.SeemaDownloadRepository;
import com.evnovia.app.core.preferences.LanguageStore;
import com.evnovia.app.core.preferences.PlaybackQualityStorage;
import com.evnovia.app.core.provider.net.DohPresetStorage;
import com.evnovia.app.core.provider.net.ProviderDnsResolver;
import com.evnovia.app.core.provider.net.SafeModeManager;
import com.evnovia.app.core.provider.net.SourceCircuitBreaker;
import com.evnovia.app.core.provider.registry.ProviderHealthTester;
import com.evnovia.app.core.provider.registry.ProviderRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SeemaAppViewModel_Factory implements Factory<SeemaAppViewModel> {
  /**
   * Providers are kept unresolved so that no dependency is looked up until a view model is
   * actually requested.
   */
  private final Provider<BootstrapRepository> bootstrapRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<GuestStateStore> guestStateStoreProvider;

  private final Provider<LanguageStore> languageStoreProvider;

  private final Provider<PlaybackQualityStorage> playbackQualityStorageProvider;

  private final Provider<ProviderRegistry> providerRegistryProvider;

  private final Provider<ProviderDnsResolver> providerDnsResolverProvider;

  private final Provider<DohPresetStorage> dohPresetStorageProvider;

  private final Provider<SafeModeManager> safeModeManagerProvider;

  private final Provider<SourceCircuitBreaker> circuitBreakerProvider;

  private final Provider<ProviderHealthTester> providerHealthTesterProvider;

  private final Provider<SeemaDownloadRepository> downloadRepositoryProvider;

  public SeemaAppViewModel_Factory(Provider<BootstrapRepository> bootstrapRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<GuestStateStore> guestStateStoreProvider,
      Provider<LanguageStore> languageStoreProvider,
      Provider<PlaybackQualityStorage> playbackQualityStorageProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<ProviderDnsResolver> providerDnsResolverProvider,
      Provider<DohPresetStorage> dohPresetStorageProvider,
      Provider<SafeModeManager> safeModeManagerProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider,
      Provider<ProviderHealthTester> providerHealthTesterProvider,
      Provider<SeemaDownloadRepository> downloadRepositoryProvider) {
    // Each provider is stored as given with no null check, so a null provider only fails later,
    // when get dereferences it.
    this.bootstrapRepositoryProvider = bootstrapRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.guestStateStoreProvider = guestStateStoreProvider;
    this.languageStoreProvider = languageStoreProvider;
    this.playbackQualityStorageProvider = playbackQualityStorageProvider;
    this.providerRegistryProvider = providerRegistryProvider;
    this.providerDnsResolverProvider = providerDnsResolverProvider;
    this.dohPresetStorageProvider = dohPresetStorageProvider;
    this.safeModeManagerProvider = safeModeManagerProvider;
    this.circuitBreakerProvider = circuitBreakerProvider;
    this.providerHealthTesterProvider = providerHealthTesterProvider;
    this.downloadRepositoryProvider = downloadRepositoryProvider;
  }

  @Override
  public SeemaAppViewModel get() {
    // Resolves providers left to right in the constructor's parameter order, bootstrap repository
    // first and download repository last. An exception from any provider propagates before the
    // view model is built. Nothing is cached, so two calls produce two separate view model
    // instances.
    return newInstance(bootstrapRepositoryProvider.get(), authRepositoryProvider.get(), guestStateStoreProvider.get(), languageStoreProvider.get(), playbackQualityStorageProvider.get(), providerRegistryProvider.get(), providerDnsResolverProvider.get(), dohPresetStorageProvider.get(), safeModeManagerProvider.get(), circuitBreakerProvider.get(), providerHealthTesterProvider.get(), downloadRepositoryProvider.get());
  }

  /**
   * Static counterpart of the constructor with the same parameter order; it returns a new factory
   * on each call rather than a shared one.
   */
  public static SeemaAppViewModel_Factory create(
      Provider<BootstrapRepository> bootstrapRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<GuestStateStore> guestStateStoreProvider,
      Provider<LanguageStore> languageStoreProvider,
      Provider<PlaybackQualityStorage> playbackQualityStorageProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<ProviderDnsResolver> providerDnsResolverProvider,
      Provider<DohPresetStorage> dohPresetStorageProvider,
      Provider<SafeModeManager> safeModeManagerProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider,
      Provider<ProviderHealthTester> providerHealthTesterProvider,
      Provider<SeemaDownloadRepository> downloadRepositoryProvider) {
    return new SeemaAppViewModel_Factory(bootstrapRepositoryProvider, authRepositoryProvider, guestStateStoreProvider, languageStoreProvider, playbackQualityStorageProvider, providerRegistryProvider, providerDnsResolverProvider, dohPresetStorageProvider, safeModeManagerProvider, circuitBreakerProvider, providerHealthTesterProvider, downloadRepositoryProvider);
  }

  /**
   * Lets code that already holds the twelve resolved values build the view model without
   * providers. Arguments are forwarded by position unchanged, so any reordering here must be
   * mirrored in the SeemaAppViewModel constructor.
   */
  public static SeemaAppViewModel newInstance(BootstrapRepository bootstrapRepository,
      AuthRepository authRepository, GuestStateStore guestStateStore, LanguageStore languageStore,
      PlaybackQualityStorage playbackQualityStorage, ProviderRegistry providerRegistry,
      ProviderDnsResolver providerDnsResolver, DohPresetStorage dohPresetStorage,
      SafeModeManager safeModeManager, SourceCircuitBreaker circuitBreaker,
      ProviderHealthTester providerHealthTester, SeemaDownloadRepository downloadRepository) {
    return new SeemaAppViewModel(bootstrapRepository, authRepository, guestStateStore, languageStore, playbackQualityStorage, providerRegistry, providerDnsResolver, dohPresetStorage, safeModeManager, circuitBreaker, providerHealthTester, downloadRepository);
  }
}
