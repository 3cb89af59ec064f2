/*
 * Builds SearchHistoryStore objects for dependency injection: get() takes a Context from the
 * stored provider on each call and passes it to newInstance, which calls the constructor.
 */
package com.evnovia.app.feature.search;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchHistoryStore_Factory implements Factory<SearchHistoryStore> {
  private final Provider<Context> contextProvider;

  public SearchHistoryStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchHistoryStore get() {
    // Nothing is cached here, so each call returns a new store.
    return newInstance(contextProvider.get());
  }

  public static SearchHistoryStore_Factory create(Provider<Context> contextProvider) {
    return new SearchHistoryStore_Factory(contextProvider);
  }

  public static SearchHistoryStore newInstance(Context context) {
    return new SearchHistoryStore(context);
  }
}
