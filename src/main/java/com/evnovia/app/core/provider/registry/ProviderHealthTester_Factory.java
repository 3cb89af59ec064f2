/*
 * Builds ProviderHealthTester objects for Dagger from a ProviderRegistry provider and a
 * SourceCircuitBreaker provider. create() only wraps the two providers; get() resolves them and
 * passes the results to newInstance, which calls the tester constructor. Each tester therefore
 * holds whatever registry and circuit breaker the providers return at that moment.
 */
package com.evnovia.app.core.provider.registry;

import com.evnovia.app.core.provider.net.SourceCircuitBreaker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProviderHealthTester_Factory implements Factory<ProviderHealthTester> {
  private final Provider<ProviderRegistry> providerRegistryProvider;

  private final Provider<SourceCircuitBreaker> circuitBreakerProvider;

  public ProviderHealthTester_Factory(Provider<ProviderRegistry> providerRegistryProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider) {
    this.providerRegistryProvider = providerRegistryProvider;
    this.circuitBreakerProvider = circuitBreakerProvider;
  }

  @Override
  public ProviderHealthTester get() {
    // The registry provider is resolved before the circuit breaker; if resolving the registry
    // throws, the breaker is never requested.
    return newInstance(providerRegistryProvider.get(), circuitBreakerProvider.get());
  }

  public static ProviderHealthTester_Factory create(
      Provider<ProviderRegistry> providerRegistryProvider,
      Provider<SourceCircuitBreaker> circuitBreakerProvider) {
    return new ProviderHealthTester_Factory(providerRegistryProvider, circuitBreakerProvider);
  }

  public static ProviderHealthTester newInstance(ProviderRegistry providerRegistry,
      SourceCircuitBreaker circuitBreaker) {
    return new ProviderHealthTester(providerRegistry, circuitBreaker);
  }
}
