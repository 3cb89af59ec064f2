/*
 * Produces PlaybackQualityPreferences for Dagger from a Context provider. Nothing is resolved at
 * create() time; get() fetches the context and builds a new preferences object through
 * newInstance.
 */
package com.evnovia.app.core.preferences;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaybackQualityPreferences_Factory implements Factory<PlaybackQualityPreferences> {
  private final Provider<Context> contextProvider;

  public PlaybackQualityPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaybackQualityPreferences get() {
    return newInstance(contextProvider.get());
  }

  public static PlaybackQualityPreferences_Factory create(Provider<Context> contextProvider) {
    return new PlaybackQualityPreferences_Factory(contextProvider);
  }

  /**
   * Bypasses the provider when a Context is already in hand.
   */
  public static PlaybackQualityPreferences newInstance(Context context) {
    return new PlaybackQualityPreferences(context);
  }
}
