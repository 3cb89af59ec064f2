/*
 * Dagger Factory with no inputs for SourceCircuitBreaker; get() asks
 * ProviderModule.INSTANCE.provideSourceCircuitBreaker for a breaker on every call and rejects null
 * with NullPointerException.
 */
package com.evnovia.app.di;

import com.evnovia.app.core.provider.net.SourceCircuitBreaker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProviderModule_ProvideSourceCircuitBreakerFactory implements Factory<SourceCircuitBreaker> {
  @Override
  public SourceCircuitBreaker get() {
    return provideSourceCircuitBreaker();
  }

  public static ProviderModule_ProvideSourceCircuitBreakerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SourceCircuitBreaker provideSourceCircuitBreaker() {
    return Preconditions.checkNotNullFromProvides(ProviderModule.INSTANCE.provideSourceCircuitBreaker());
  }

  /**
   * The shared factory is built lazily on the first create() call, when the JVM initializes this
   * holder class.
   */
  private static final class InstanceHolder {
    private static final ProviderModule_ProvideSourceCircuitBreakerFactory INSTANCE = new ProviderModule_ProvideSourceCircuitBreakerFactory();
  }
}
