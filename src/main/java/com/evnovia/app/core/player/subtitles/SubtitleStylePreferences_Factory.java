/*
 * Creates SubtitleStylePreferences for Dagger from an Android Context provider; the context is
 * fetched only when get() runs, not when the factory is created, and each call to get() yields a
 * new preferences object.
 */
package com.evnovia.app.core.player.subtitles;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubtitleStylePreferences_Factory implements Factory<SubtitleStylePreferences> {
  private final Provider<Context> contextProvider;

  public SubtitleStylePreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SubtitleStylePreferences get() {
    return newInstance(contextProvider.get());
  }

  public static SubtitleStylePreferences_Factory create(Provider<Context> contextProvider) {
    return new SubtitleStylePreferences_Factory(contextProvider);
  }

  public static SubtitleStylePreferences newInstance(Context context) {
    return new SubtitleStylePreferences(context);
  }
}
