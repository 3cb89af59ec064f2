/*
 * Dagger Factory for QuickJsRuntimeEngine: get() resolves a ProviderHttpClient and hands it to
 * ProviderModule.INSTANCE.provideQuickJsRuntimeEngine, returning whatever engine that method
 * builds.
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine;
import com.evnovia.app.core.provider.net.ProviderHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProviderModule_ProvideQuickJsRuntimeEngineFactory implements Factory<QuickJsRuntimeEngine> {
  private final Provider<ProviderHttpClient> httpClientProvider;

  public ProviderModule_ProvideQuickJsRuntimeEngineFactory(
      Provider<ProviderHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public QuickJsRuntimeEngine get() {
    // The client is requested anew on each call, so creating an engine also triggers whatever work
    // resolving the client requires.
    return provideQuickJsRuntimeEngine(httpClientProvider.get());
  }

  public static ProviderModule_ProvideQuickJsRuntimeEngineFactory create(
      Provider<ProviderHttpClient> httpClientProvider) {
    return new ProviderModule_ProvideQuickJsRuntimeEngineFactory(httpClientProvider);
  }

  public static QuickJsRuntimeEngine provideQuickJsRuntimeEngine(
      ProviderHttpClient httpClient) {
    // A null engine from the module method raises NullPointerException here.
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideQuickJsRuntimeEngine(httpClient));
  }
}
