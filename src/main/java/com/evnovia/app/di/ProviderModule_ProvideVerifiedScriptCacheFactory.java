/*
 * Dagger Factory for VerifiedScriptCache: get() resolves an Android Context and a
 * ProviderHttpClient and passes both to ProviderModule.INSTANCE.provideVerifiedScriptCache,
 * rejecting a null result.
 */
package com.evnovia.app.di;

import android.content.Context;

import com.evnovia.app.core.provider.adapters.VerifiedScriptCache;
import com.evnovia.app.core.provider.net.ProviderHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProviderModule_ProvideVerifiedScriptCacheFactory implements Factory<VerifiedScriptCache> {
  private final Provider<Context> contextProvider;

  private final Provider<ProviderHttpClient> httpClientProvider;

  public ProviderModule_ProvideVerifiedScriptCacheFactory(Provider<Context> contextProvider,
      Provider<ProviderHttpClient> httpClientProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public VerifiedScriptCache get() {
    // By Java's left-to-right argument order the context provider runs before the client provider,
    // and this factory keeps no cache between calls.
    return provideVerifiedScriptCache(contextProvider.get(), httpClientProvider.get());
  }

  public static ProviderModule_ProvideVerifiedScriptCacheFactory create(
      Provider<Context> contextProvider, Provider<ProviderHttpClient> httpClientProvider) {
    return new ProviderModule_ProvideVerifiedScriptCacheFactory(contextProvider, httpClientProvider);
  }

  /**
   * Callers holding both values can build a cache directly through this static method, which
   * applies the same null check as get().
   */
  public static VerifiedScriptCache provideVerifiedScriptCache(Context context,
      ProviderHttpClient httpClient) {
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideVerifiedScriptCache(context, httpClient));
  }
}
