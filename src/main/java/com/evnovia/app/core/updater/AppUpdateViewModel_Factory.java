/*
 * Dagger Factory that builds AppUpdateViewModel objects, pulling a SeemaReleaseUpdater from the
 * injected provider at each get() call and passing it to the view model's constructor.
 */
package com.evnovia.app.core.updater;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<SeemaReleaseUpdater> updaterProvider;

  public AppUpdateViewModel_Factory(Provider<SeemaReleaseUpdater> updaterProvider) {
    this.updaterProvider = updaterProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // No instance is kept, so every call yields a new view model.
    return newInstance(updaterProvider.get());
  }

  public static AppUpdateViewModel_Factory create(Provider<SeemaReleaseUpdater> updaterProvider) {
    return new AppUpdateViewModel_Factory(updaterProvider);
  }

  public static AppUpdateViewModel newInstance(SeemaReleaseUpdater updater) {
    return new AppUpdateViewModel(updater);
  }
}
