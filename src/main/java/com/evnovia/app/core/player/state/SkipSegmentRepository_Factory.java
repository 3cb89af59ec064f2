/*
 * Builds SkipSegmentRepository objects for Dagger from two providers, an HTTP client and a URL
 * policy. The factory only stores the providers, and get() resolves both at call time before
 * passing them to newInstance, the single place the constructor is invoked. Because nothing is
 * fetched during create(), the factory can be wired before either dependency exists.
 */
package com.evnovia.app.core.player.state;

import com.evnovia.app.core.provider.net.ProviderHttpClient;
import com.evnovia.app.core.provider.net.ProviderUrlPolicy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SkipSegmentRepository_Factory implements Factory<SkipSegmentRepository> {
  private final Provider<ProviderHttpClient> httpClientProvider;

  private final Provider<ProviderUrlPolicy> urlPolicyProvider;

  public SkipSegmentRepository_Factory(Provider<ProviderHttpClient> httpClientProvider,
      Provider<ProviderUrlPolicy> urlPolicyProvider) {
    this.httpClientProvider = httpClientProvider;
    this.urlPolicyProvider = urlPolicyProvider;
  }

  @Override
  public SkipSegmentRepository get() {
    // Providers resolve in argument order, the client first and then the policy.
    return newInstance(httpClientProvider.get(), urlPolicyProvider.get());
  }

  public static SkipSegmentRepository_Factory create(
      Provider<ProviderHttpClient> httpClientProvider,
      Provider<ProviderUrlPolicy> urlPolicyProvider) {
    return new SkipSegmentRepository_Factory(httpClientProvider, urlPolicyProvider);
  }

  public static SkipSegmentRepository newInstance(ProviderHttpClient httpClient,
      ProviderUrlPolicy urlPolicy) {
    return new SkipSegmentRepository(httpClient, urlPolicy);
  }
}
