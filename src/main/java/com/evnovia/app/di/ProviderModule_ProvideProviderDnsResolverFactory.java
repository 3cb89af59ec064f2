/*
 * Dagger Factory that builds ProviderDnsResolver from a ProviderUrlPolicy by calling
 * ProviderModule.INSTANCE.provideProviderDnsResolver, with the policy taken from its provider at
 * each get().
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.net.ProviderDnsResolver;
import com.evnovia.app.core.provider.net.ProviderUrlPolicy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProviderModule_ProvideProviderDnsResolverFactory implements Factory<ProviderDnsResolver> {
  private final Provider<ProviderUrlPolicy> urlPolicyProvider;

  public ProviderModule_ProvideProviderDnsResolverFactory(
      Provider<ProviderUrlPolicy> urlPolicyProvider) {
    this.urlPolicyProvider = urlPolicyProvider;
  }

  @Override
  public ProviderDnsResolver get() {
    return provideProviderDnsResolver(urlPolicyProvider.get());
  }

  /**
   * create() builds a new factory on each call because it holds a provider, unlike the
   * argument-free factories that share one instance.
   */
  public static ProviderModule_ProvideProviderDnsResolverFactory create(
      Provider<ProviderUrlPolicy> urlPolicyProvider) {
    return new ProviderModule_ProvideProviderDnsResolverFactory(urlPolicyProvider);
  }

  public static ProviderDnsResolver provideProviderDnsResolver(ProviderUrlPolicy urlPolicy) {
    // A null from the module method fails here with NullPointerException instead of being
    // injected.
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideProviderDnsResolver(urlPolicy));
  }
}
