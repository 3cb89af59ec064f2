/*
 * Dagger Factory that builds SafeModeManager from a SafeModeStorage, passing the storage fetched
 * at each get() to ProviderModule.INSTANCE.provideSafeModeManager.
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.net.SafeModeManager;
import com.evnovia.app.core.provider.net.SafeModeStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProviderModule_ProvideSafeModeManagerFactory implements Factory<SafeModeManager> {
  private final Provider<SafeModeStorage> storageProvider;

  public ProviderModule_ProvideSafeModeManagerFactory(Provider<SafeModeStorage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  @Override
  public SafeModeManager get() {
    // No manager is kept between calls; each call resolves storage and asks the module for a
    // manager again.
    return provideSafeModeManager(storageProvider.get());
  }

  public static ProviderModule_ProvideSafeModeManagerFactory create(
      Provider<SafeModeStorage> storageProvider) {
    return new ProviderModule_ProvideSafeModeManagerFactory(storageProvider);
  }

  public static SafeModeManager provideSafeModeManager(SafeModeStorage storage) {
    // Rejects a null manager with NullPointerException before it can be injected.
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideSafeModeManager(storage));
  }
}
