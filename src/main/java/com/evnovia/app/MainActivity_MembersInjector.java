/*
 * Sets two injected fields on MainActivity. create wraps the auth repository and
 * picture-in-picture controller providers, and injectMembers resolves one value from each and
 * writes it straight into the activity's fields through the static setters.
 */
package com.evnovia.app;

import com.evnovia.app.core.auth.AuthRepository;
import com.evnovia.app.core.player.service.SeemaPipController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SeemaPipController> pipControllerProvider;

  public MainActivity_MembersInjector(Provider<AuthRepository> authRepositoryProvider,
      Provider<SeemaPipController> pipControllerProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.pipControllerProvider = pipControllerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SeemaPipController> pipControllerProvider) {
    return new MainActivity_MembersInjector(authRepositoryProvider, pipControllerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each provider is asked once per call, auth repository first; whether the activity gets a
    // shared or a fresh object depends on the binding's scope, not on this class.
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectPipController(instance, pipControllerProvider.get());
  }

  /**
   * Static, so a caller that already holds a value can set the field without a provider; the field
   * cannot be private, since this class writes it directly from the same package.
   */
  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectPipController(MainActivity instance, SeemaPipController pipController) {
    instance.pipController = pipController;
  }
}
