/*
 * Builds DataStoreSafeModeStorage objects for Dagger from an Android Context provider; get()
 * resolves the context on demand and passes it to newInstance, so each call produces a new storage
 * object rather than a cached one.
 */
package com.evnovia.app.core.provider.net;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataStoreSafeModeStorage_Factory implements Factory<DataStoreSafeModeStorage> {
  private final Provider<Context> contextProvider;

  public DataStoreSafeModeStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStoreSafeModeStorage get() {
    return newInstance(contextProvider.get());
  }

  public static DataStoreSafeModeStorage_Factory create(Provider<Context> contextProvider) {
    return new DataStoreSafeModeStorage_Factory(contextProvider);
  }

  /**
   * Sole caller of the storage constructor.
   */
  public static DataStoreSafeModeStorage newInstance(Context context) {
    return new DataStoreSafeModeStorage(context);
  }
}
