/*
 * Provides SupabaseBindingRemoteGateway objects to Dagger from a single SeemaSupabaseProvider
 * provider. get() resolves that provider at call time and builds a new gateway through
 * newInstance.
 */
package com.evnovia.app.core.provider.registry;

import com.evnovia.app.core.supabase.SeemaSupabaseProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SupabaseBindingRemoteGateway_Factory implements Factory<SupabaseBindingRemoteGateway> {
  private final Provider<SeemaSupabaseProvider> supabaseProvider;

  public SupabaseBindingRemoteGateway_Factory(
      Provider<SeemaSupabaseProvider> supabaseProvider) {
    this.supabaseProvider = supabaseProvider;
  }

  @Override
  public SupabaseBindingRemoteGateway get() {
    return newInstance(supabaseProvider.get());
  }

  public static SupabaseBindingRemoteGateway_Factory create(
      Provider<SeemaSupabaseProvider> supabaseProvider) {
    return new SupabaseBindingRemoteGateway_Factory(supabaseProvider);
  }

  /**
   * Static path for callers that already hold a SeemaSupabaseProvider, avoiding the provider
   * lookup.
   */
  public static SupabaseBindingRemoteGateway newInstance(SeemaSupabaseProvider supabaseProvider) {
    return new SupabaseBindingRemoteGateway(supabaseProvider);
  }
}
