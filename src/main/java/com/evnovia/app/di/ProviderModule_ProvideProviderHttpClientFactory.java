/*
 * Dagger Factory for ProviderHttpClient, combining the URL policy and DNS resolver: get() resolves
 * the policy first, then the resolver, and forwards both to
 * ProviderModule.INSTANCE.provideProviderHttpClient.
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.net.ProviderDnsResolver;
import com.evnovia.app.core.provider.net.ProviderHttpClient;
import com.evnovia.app.core.provider.net.ProviderUrlPolicy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProviderModule_ProvideProviderHttpClientFactory implements Factory<ProviderHttpClient> {
  private final Provider<ProviderUrlPolicy> urlPolicyProvider;

  private final Provider<ProviderDnsResolver> dnsResolverProvider;

  public ProviderModule_ProvideProviderHttpClientFactory(
      Provider<ProviderUrlPolicy> urlPolicyProvider,
      Provider<ProviderDnsResolver> dnsResolverProvider) {
    this.urlPolicyProvider = urlPolicyProvider;
    this.dnsResolverProvider = dnsResolverProvider;
  }

  @Override
  public ProviderHttpClient get() {
    // Java evaluates arguments left to right, so the policy provider is queried before the
    // resolver provider on every call; this factory keeps no client between calls.
    return provideProviderHttpClient(urlPolicyProvider.get(), dnsResolverProvider.get());
  }

  public static ProviderModule_ProvideProviderHttpClientFactory create(
      Provider<ProviderUrlPolicy> urlPolicyProvider,
      Provider<ProviderDnsResolver> dnsResolverProvider) {
    return new ProviderModule_ProvideProviderHttpClientFactory(urlPolicyProvider, dnsResolverProvider);
  }

  public static ProviderHttpClient provideProviderHttpClient(ProviderUrlPolicy urlPolicy,
      ProviderDnsResolver dnsResolver) {
    // A null from the module method throws NullPointerException here, so injected clients are
    // never null.
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideProviderHttpClient(urlPolicy, dnsResolver));
  }
}
