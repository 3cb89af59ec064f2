/*
 * Dagger Factory for BindingCacheRepository: get() resolves a BindingRemoteGateway and passes it
 * to the provideBindingCacheRepository method on ProviderModule's shared INSTANCE.
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.registry.BindingCacheRepository;
import com.evnovia.app.core.provider.registry.BindingRemoteGateway;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProviderModule_ProvideBindingCacheRepositoryFactory implements Factory<BindingCacheRepository> {
  private final Provider<BindingRemoteGateway> remoteGatewayProvider;

  public ProviderModule_ProvideBindingCacheRepositoryFactory(
      Provider<BindingRemoteGateway> remoteGatewayProvider) {
    this.remoteGatewayProvider = remoteGatewayProvider;
  }

  @Override
  public BindingCacheRepository get() {
    // A gateway is fetched on every call; no repository is cached here.
    return provideBindingCacheRepository(remoteGatewayProvider.get());
  }

  public static ProviderModule_ProvideBindingCacheRepositoryFactory create(
      Provider<BindingRemoteGateway> remoteGatewayProvider) {
    return new ProviderModule_ProvideBindingCacheRepositoryFactory(remoteGatewayProvider);
  }

  public static BindingCacheRepository provideBindingCacheRepository(
      BindingRemoteGateway remoteGateway) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null repository never reaches injection sites; otherwise the result is returned as is.
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideBindingCacheRepository(remoteGateway));
  }
}
