/*
 * Hands Dagger SeemaBackgroundAudioBridge objects; the bridge needs no dependencies, so get()
 * builds a new one on each call.
 */
package com.evnovia.app.core.player.service;

import dagger.internal.Factory;

public final class SeemaBackgroundAudioBridge_Factory implements Factory<SeemaBackgroundAudioBridge> {
  @Override
  public SeemaBackgroundAudioBridge get() {
    return newInstance();
  }

  public static SeemaBackgroundAudioBridge_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SeemaBackgroundAudioBridge newInstance() {
    return new SeemaBackgroundAudioBridge();
  }

  /**
   * Lazy holder: INSTANCE is built once, the first time create() loads this class.
   */
  private static final class InstanceHolder {
    private static final SeemaBackgroundAudioBridge_Factory INSTANCE = new SeemaBackgroundAudioBridge_Factory();
  }
}
