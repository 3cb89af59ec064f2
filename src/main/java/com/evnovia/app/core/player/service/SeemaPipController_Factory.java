/*
 * Hands Dagger SeemaPipController objects from one shared factory; with no dependencies, get()
 * simply constructs a new controller on every call.
 */
package com.evnovia.app.core.player.service;

import dagger.internal.Factory;

public final class SeemaPipController_Factory implements Factory<SeemaPipController> {
  @Override
  public SeemaPipController get() {
    return newInstance();
  }

  public static SeemaPipController_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SeemaPipController newInstance() {
    return new SeemaPipController();
  }

  /**
   * Initialized lazily on the first create().
   */
  private static final class InstanceHolder {
    private static final SeemaPipController_Factory INSTANCE = new SeemaPipController_Factory();
  }
}
