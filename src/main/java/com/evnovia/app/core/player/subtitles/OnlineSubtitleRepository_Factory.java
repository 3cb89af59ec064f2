/*
 * Supplies OnlineSubtitleRepository objects to Dagger, built from a ProviderHttpClient and a
 * ProviderUrlPolicy. The two providers are kept as fields and are only queried when get() runs;
 * get() then delegates to newInstance, which alone calls the repository constructor, so each get()
 * yields a new repository.
 */
package com.evnovia.app.core.player.subtitles;

import com.evnovia.app.core.provider.net.ProviderHttpClient;
import com.evnovia.app.core.provider.net.ProviderUrlPolicy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OnlineSubtitleRepository_Factory implements Factory<OnlineSubtitleRepository> {
  private final Provider<ProviderHttpClient> httpClientProvider;

  private final Provider<ProviderUrlPolicy> urlPolicyProvider;

  public OnlineSubtitleRepository_Factory(Provider<ProviderHttpClient> httpClientProvider,
      Provider<ProviderUrlPolicy> urlPolicyProvider) {
    this.httpClientProvider = httpClientProvider;
    this.urlPolicyProvider = urlPolicyProvider;
  }

  @Override
  public OnlineSubtitleRepository get() {
    return newInstance(httpClientProvider.get(), urlPolicyProvider.get());
  }

  public static OnlineSubtitleRepository_Factory create(
      Provider<ProviderHttpClient> httpClientProvider,
      Provider<ProviderUrlPolicy> urlPolicyProvider) {
    return new OnlineSubtitleRepository_Factory(httpClientProvider, urlPolicyProvider);
  }

  /**
   * Static so callers holding ready dependencies can skip the providers; argument order matches
   * the repository constructor.
   */
  public static OnlineSubtitleRepository newInstance(ProviderHttpClient httpClient,
      ProviderUrlPolicy urlPolicy) {
    return new OnlineSubtitleRepository(httpClient, urlPolicy);
  }
}
