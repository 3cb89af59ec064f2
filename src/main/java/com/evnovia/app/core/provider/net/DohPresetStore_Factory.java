/*
 * Supplies DohPresetStore objects to Dagger: the stored Context provider is only queried in get(),
 * whose context goes through newInstance into a new store each time.
 */
package com.evnovia.app.core.provider.net;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DohPresetStore_Factory implements Factory<DohPresetStore> {
  private final Provider<Context> contextProvider;

  public DohPresetStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DohPresetStore get() {
    return newInstance(contextProvider.get());
  }

  public static DohPresetStore_Factory create(Provider<Context> contextProvider) {
    return new DohPresetStore_Factory(contextProvider);
  }

  public static DohPresetStore newInstance(Context context) {
    return new DohPresetStore(context);
  }
}
