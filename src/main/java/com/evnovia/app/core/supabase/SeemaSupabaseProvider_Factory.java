/*
 * Dagger Factory for SeemaSupabaseProvider: every get() builds a new provider through
 * newInstance(), and create() hands back one shared factory.
 */
package com.evnovia.app.core.supabase;

import dagger.internal.Factory;

public final class SeemaSupabaseProvider_Factory implements Factory<SeemaSupabaseProvider> {
  @Override
  public SeemaSupabaseProvider get() {
    return newInstance();
  }

  public static SeemaSupabaseProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SeemaSupabaseProvider newInstance() {
    return new SeemaSupabaseProvider();
  }

  /**
   * Nested holder defers building that shared factory until create() first touches it.
   */
  private static final class InstanceHolder {
    private static final SeemaSupabaseProvider_Factory INSTANCE = new SeemaSupabaseProvider_Factory();
  }
}
