/*
 * Dagger Factory with no inputs that supplies ProviderUrlPolicy by calling
 * ProviderModule.INSTANCE.provideProviderUrlPolicy and rejecting a null result with
 * NullPointerException.
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.net.ProviderUrlPolicy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProviderModule_ProvideProviderUrlPolicyFactory implements Factory<ProviderUrlPolicy> {
  @Override
  public ProviderUrlPolicy get() {
    return provideProviderUrlPolicy();
  }

  public static ProviderModule_ProvideProviderUrlPolicyFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ProviderUrlPolicy provideProviderUrlPolicy() {
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideProviderUrlPolicy());
  }

  /**
   * Holder defers creating the single shared factory until create() first reads it; the JVM's
   * class initialization makes that happen once.
   */
  private static final class InstanceHolder {
    private static final ProviderModule_ProvideProviderUrlPolicyFactory INSTANCE = new ProviderModule_ProvideProviderUrlPolicyFactory();
  }
}
