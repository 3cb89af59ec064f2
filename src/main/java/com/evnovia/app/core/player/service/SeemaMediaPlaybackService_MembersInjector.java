/*
 * Fills the bridge field of an already-built SeemaMediaPlaybackService: injectMembers pulls a
 * SeemaBackgroundAudioBridge from the provider and hands it to injectBridge, which writes the
 * field directly.
 */
package com.evnovia.app.core.player.service;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SeemaMediaPlaybackService_MembersInjector implements MembersInjector<SeemaMediaPlaybackService> {
  private final Provider<SeemaBackgroundAudioBridge> bridgeProvider;

  public SeemaMediaPlaybackService_MembersInjector(Provider<SeemaBackgroundAudioBridge> bridgeProvider) {
    this.bridgeProvider = bridgeProvider;
  }

  public static MembersInjector<SeemaMediaPlaybackService> create(
      Provider<SeemaBackgroundAudioBridge> bridgeProvider) {
    return new SeemaMediaPlaybackService_MembersInjector(bridgeProvider);
  }

  @Override
  public void injectMembers(SeemaMediaPlaybackService instance) {
    // The provider is asked again on every call, so whether services share one bridge depends on
    // how that provider is bound.
    injectBridge(instance, bridgeProvider.get());
  }

  public static void injectBridge(SeemaMediaPlaybackService instance,
      SeemaBackgroundAudioBridge bridge) {
    instance.bridge = bridge;
  }
}
