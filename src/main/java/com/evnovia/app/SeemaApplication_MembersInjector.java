/*
 * Fills four fields of SeemaApplication from providers: the release updater, runtime host, DNS
 * resolver and in-memory cookie jar. create wraps the providers, and injectMembers resolves each
 * one in turn and assigns it through a matching static setter. Callers that already hold a value
 * can use those setters directly.
 */
package com.evnovia.app;

import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar;
import com.evnovia.app.core.cs3.Cs3RuntimeHost;
import com.evnovia.app.core.provider.net.ProviderDnsResolver;
import com.evnovia.app.core.updater.SeemaReleaseUpdater;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SeemaApplication_MembersInjector implements MembersInjector<SeemaApplication> {
  /**
   * Providers stay unresolved until injectMembers runs, so constructing this injector resolves
   * nothing.
   */
  private final Provider<SeemaReleaseUpdater> releaseUpdaterProvider;

  private final Provider<Cs3RuntimeHost> cs3RuntimeHostProvider;

  private final Provider<ProviderDnsResolver> providerDnsResolverProvider;

  private final Provider<Cs3InMemoryCookieJar> cs3CookieJarProvider;

  public SeemaApplication_MembersInjector(Provider<SeemaReleaseUpdater> releaseUpdaterProvider,
      Provider<Cs3RuntimeHost> cs3RuntimeHostProvider,
      Provider<ProviderDnsResolver> providerDnsResolverProvider,
      Provider<Cs3InMemoryCookieJar> cs3CookieJarProvider) {
    this.releaseUpdaterProvider = releaseUpdaterProvider;
    this.cs3RuntimeHostProvider = cs3RuntimeHostProvider;
    this.providerDnsResolverProvider = providerDnsResolverProvider;
    this.cs3CookieJarProvider = cs3CookieJarProvider;
  }

  public static MembersInjector<SeemaApplication> create(
      Provider<SeemaReleaseUpdater> releaseUpdaterProvider,
      Provider<Cs3RuntimeHost> cs3RuntimeHostProvider,
      Provider<ProviderDnsResolver> providerDnsResolverProvider,
      Provider<Cs3InMemoryCookieJar> cs3CookieJarProvider) {
    return new SeemaApplication_MembersInjector(releaseUpdaterProvider, cs3RuntimeHostProvider, providerDnsResolverProvider, cs3CookieJarProvider);
  }

  @Override
  public void injectMembers(SeemaApplication instance) {
    // The order is fixed: updater, runtime host, DNS resolver, cookie jar. If a provider throws,
    // the fields before it are already set and the ones after it stay unset.
    injectReleaseUpdater(instance, releaseUpdaterProvider.get());
    injectCs3RuntimeHost(instance, cs3RuntimeHostProvider.get());
    injectProviderDnsResolver(instance, providerDnsResolverProvider.get());
    injectCs3CookieJar(instance, cs3CookieJarProvider.get());
  }

  public static void injectReleaseUpdater(SeemaApplication instance,
      SeemaReleaseUpdater releaseUpdater) {
    // A plain field write with no null check, so a null value is stored as is; the field must be
    // visible from this package.
    instance.releaseUpdater = releaseUpdater;
  }

  public static void injectCs3RuntimeHost(SeemaApplication instance,
      Cs3RuntimeHost cs3RuntimeHost) {
    instance.cs3RuntimeHost = cs3RuntimeHost;
  }

  public static void injectProviderDnsResolver(SeemaApplication instance,
      ProviderDnsResolver providerDnsResolver) {
    instance.providerDnsResolver = providerDnsResolver;
  }

  public static void injectCs3CookieJar(SeemaApplication instance,
      Cs3InMemoryCookieJar cs3CookieJar) {
    instance.cs3CookieJar = cs3CookieJar;
  }
}
