/*
 * Produces LanguageStore objects for Dagger: the Context provider is kept until get(), which
 * fetches a context and passes it to newInstance to build a new store.
 */
package com.evnovia.app.core.preferences;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LanguageStore_Factory implements Factory<LanguageStore> {
  private final Provider<Context> contextProvider;

  public LanguageStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LanguageStore get() {
    return newInstance(contextProvider.get());
  }

  public static LanguageStore_Factory create(Provider<Context> contextProvider) {
    return new LanguageStore_Factory(contextProvider);
  }

  /**
   * Direct path for callers that already hold a Context.
   */
  public static LanguageStore newInstance(Context context) {
    return new LanguageStore(context);
  }
}
