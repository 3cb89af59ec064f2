/*
 * Dagger Factory for SeemaReleaseUpdater: get() reads a Context and a SeemaSupabaseProvider from
 * their providers, in that order, and passes both to the updater's constructor through
 * newInstance().
 */
package com.evnovia.app.core.updater;

import android.content.Context;

import com.evnovia.app.core.supabase.SeemaSupabaseProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SeemaReleaseUpdater_Factory implements Factory<SeemaReleaseUpdater> {
  private final Provider<Context> contextProvider;

  private final Provider<SeemaSupabaseProvider> supabaseProvider;

  public SeemaReleaseUpdater_Factory(Provider<Context> contextProvider,
      Provider<SeemaSupabaseProvider> supabaseProvider) {
    this.contextProvider = contextProvider;
    this.supabaseProvider = supabaseProvider;
  }

  @Override
  public SeemaReleaseUpdater get() {
    // Both providers are queried on every call and no result is cached, so each get() builds a new
    // updater.
    return newInstance(contextProvider.get(), supabaseProvider.get());
  }

  public static SeemaReleaseUpdater_Factory create(Provider<Context> contextProvider,
      Provider<SeemaSupabaseProvider> supabaseProvider) {
    return new SeemaReleaseUpdater_Factory(contextProvider, supabaseProvider);
  }

  /**
   * This static path lets callers build an updater from already-resolved arguments without a
   * factory instance.
   */
  public static SeemaReleaseUpdater newInstance(Context context,
      SeemaSupabaseProvider supabaseProvider) {
    return new SeemaReleaseUpdater(context, supabaseProvider);
  }
}
