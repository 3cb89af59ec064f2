/*
 * Supplies SeemaAppViewModel's key-set marker as a Boolean. get delegates to KeyModule.provide,
 * which always returns true, and because the factory holds no state, create hands out a single
 * instance built lazily by the holder class.
 */
package com.evnovia.app;

import dagger.internal.Factory;

public final class SeemaAppViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SeemaAppViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SeemaAppViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SeemaAppViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SeemaAppViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
