/*
 * Produces PlayerViewModel objects for Dagger from fourteen providers. These cover the app
 * Context, HTTP and media-source building, catalog and binding-cache access, the circuit breaker,
 * the user library, subtitle style and playback quality storage, online subtitles, skip segments,
 * the provider registry, the background audio bridge and downloads. The constructor or create only
 * stores the providers. Each get resolves all fourteen and passes them to newInstance, which calls
 * the PlayerViewModel constructor, so every get builds a new view model. Sharing of the
 * dependencies is governed by their own bindings.
 */
package com.evnovia.app.feature.player;

import android.content.Context;

import com.evnovia.app.core.catalog.UserLibraryRepository;
import com.evnovia.app.core.downloads.SeemaDownloadRepository;
import com.evnovia.app.core.player.engine.SeemaMediaSourceBuilder;
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory;
import com.evnovia.app.core.player.service.SeemaBackgroundAudioBridge;
import com.evnovia.app.core.player.state.SkipSegmentRepository;
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository;
import com.evnovia.app.core.player.subtitles.SubtitleStyleStorage;
import com.evnovia.app.core.preferences.PlaybackQualityStorage;
import com.evnovia.app.core.provider.net.SourceCircuitBreaker;
import com.evnovia.app.core.provider.registry.BindingCacheRepository;
import com.evnovia.app.core.provider.registry.ProviderRegistry;
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * All state is the fourteen final provider references set once in the constructor. Nothing is
 * resolved or cached here, so one factory can serve any number of get calls.
 */
public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  /**
   * Typed as plain Context; which Context the graph binds to it is set by that binding, not by
   * this class.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SeemaPlayerHttpFactory> playerHttpFactoryProvider;

  private final Provider<SeemaMediaSourceBuilder> mediaSourceBuilderProvider;

  private final Provider<UnifiedCatalogClient> unifiedCatalogClientProvider;

  private final Provider<BindingCacheRepository> bindingCacheRepositoryProvider;

  private final Provider<SourceCircuitBreaker> circuitBreakerProvider;

  private final Provider<UserLibraryRepository> userLibraryRepositoryProvider;

  private final Provider<SubtitleStyleStorage> subtitleStyleStorageProvider;

  private final Provider<PlaybackQualityStorage> playbackQualityStorageProvider;

  private final Provider<OnlineSubtitleRepository> onlineSubtitleRepositoryProvider;

  private final Provider<SkipSegmentRepository> skipSegmentRepositoryProvider;

  private final Provider<ProviderRegistry> providerRegistryProvider;

  private final Provider<SeemaBackgroundAudioBridge> backgroundAudioBridgeProvider;

  private final Provider<SeemaDownloadRepository> downloadRepositoryProvider;

  /**
   * Parameter order here must match the field assignments below. Each type is distinct, so a
   * mistake shows up as a compile error.
   */
  public PlayerViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SeemaPlayerHttpFactory> playerHttpFactoryProvider,
      Provider<SeemaMediaSourceBuilder> mediaSourceBuilderProvider,
      Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<BindingCacheRepository> bindingCacheRepositoryProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider,
      Provider<UserLibraryRepository> userLibraryRepositoryProvider,
      Provider<SubtitleStyleStorage> subtitleStyleStorageProvider,
      Provider<PlaybackQualityStorage> playbackQualityStorageProvider,
      Provider<OnlineSubtitleRepository> onlineSubtitleRepositoryProvider,
      Provider<SkipSegmentRepository> skipSegmentRepositoryProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<SeemaBackgroundAudioBridge> backgroundAudioBridgeProvider,
      Provider<SeemaDownloadRepository> downloadRepositoryProvider) {
    // No null checks are made. A null provider is only detected when get calls it.
    this.appContextProvider = appContextProvider;
    this.playerHttpFactoryProvider = playerHttpFactoryProvider;
    this.mediaSourceBuilderProvider = mediaSourceBuilderProvider;
    this.unifiedCatalogClientProvider = unifiedCatalogClientProvider;
    this.bindingCacheRepositoryProvider = bindingCacheRepositoryProvider;
    this.circuitBreakerProvider = circuitBreakerProvider;
    this.userLibraryRepositoryProvider = userLibraryRepositoryProvider;
    this.subtitleStyleStorageProvider = subtitleStyleStorageProvider;
    this.playbackQualityStorageProvider = playbackQualityStorageProvider;
    this.onlineSubtitleRepositoryProvider = onlineSubtitleRepositoryProvider;
    this.skipSegmentRepositoryProvider = skipSegmentRepositoryProvider;
    this.providerRegistryProvider = providerRegistryProvider;
    this.backgroundAudioBridgeProvider = backgroundAudioBridgeProvider;
    this.downloadRepositoryProvider = downloadRepositoryProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Arguments are evaluated left to right, so the providers are asked in declaration order, from
    // appContextProvider to downloadRepositoryProvider, once each per call. If one provider
    // throws, the providers after it are never asked and no view model is built. When adding a
    // dependency, add it in the same position in the fields, the constructor, create, this call
    // and newInstance.
    return newInstance(appContextProvider.get(), playerHttpFactoryProvider.get(), mediaSourceBuilderProvider.get(), unifiedCatalogClientProvider.get(), bindingCacheRepositoryProvider.get(), circuitBreakerProvider.get(), userLibraryRepositoryProvider.get(), subtitleStyleStorageProvider.get(), playbackQualityStorageProvider.get(), onlineSubtitleRepositoryProvider.get(), skipSegmentRepositoryProvider.get(), providerRegistryProvider.get(), backgroundAudioBridgeProvider.get(), downloadRepositoryProvider.get());
  }

  public static PlayerViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SeemaPlayerHttpFactory> playerHttpFactoryProvider,
      Provider<SeemaMediaSourceBuilder> mediaSourceBuilderProvider,
      Provider<UnifiedCatalogClient> unifiedCatalogClientProvider,
      Provider<BindingCacheRepository> bindingCacheRepositoryProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider,
      Provider<UserLibraryRepository> userLibraryRepositoryProvider,
      Provider<SubtitleStyleStorage> subtitleStyleStorageProvider,
      Provider<PlaybackQualityStorage> playbackQualityStorageProvider,
      Provider<OnlineSubtitleRepository> onlineSubtitleRepositoryProvider,
      Provider<SkipSegmentRepository> skipSegmentRepositoryProvider,
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<SeemaBackgroundAudioBridge> backgroundAudioBridgeProvider,
      Provider<SeemaDownloadRepository> downloadRepositoryProvider) {
    // Only forwards to the constructor, with the arguments in the same order.
    return new PlayerViewModel_Factory(appContextProvider, playerHttpFactoryProvider, mediaSourceBuilderProvider, unifiedCatalogClientProvider, bindingCacheRepositoryProvider, circuitBreakerProvider, userLibraryRepositoryProvider, subtitleStyleStorageProvider, playbackQualityStorageProvider, onlineSubtitleRepositoryProvider, skipSegmentRepositoryProvider, providerRegistryProvider, backgroundAudioBridgeProvider, downloadRepositoryProvider);
  }

  public static PlayerViewModel newInstance(Context appContext,
      SeemaPlayerHttpFactory playerHttpFactory, SeemaMediaSourceBuilder mediaSourceBuilder,
      UnifiedCatalogClient unifiedCatalogClient, BindingCacheRepository bindingCacheRepository,
      SourceCircuitBreaker circuitBreaker, UserLibraryRepository userLibraryRepository,
      SubtitleStyleStorage subtitleStyleStorage, PlaybackQualityStorage playbackQualityStorage,
      OnlineSubtitleRepository onlineSubtitleRepository,
      SkipSegmentRepository skipSegmentRepository, ProviderRegistry providerRegistry,
      SeemaBackgroundAudioBridge backgroundAudioBridge, SeemaDownloadRepository downloadRepository) {
    // Needs every resolved value up front and performs no injection, so a caller holding the
    // fourteen objects can build the view model without providers. Passing values out of order
    // fails to compile, because every parameter type is different.
    return new PlayerViewModel(appContext, playerHttpFactory, mediaSourceBuilder, unifiedCatalogClient, bindingCacheRepository, circuitBreaker, userLibraryRepository, subtitleStyleStorage, playbackQualityStorage, onlineSubtitleRepository, skipSegmentRepository, providerRegistry, backgroundAudioBridge, downloadRepository);
  }
}
