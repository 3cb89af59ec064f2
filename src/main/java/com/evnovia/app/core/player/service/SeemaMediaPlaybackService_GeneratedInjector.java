/*
 * Declares how a component injects the fields of a SeemaMediaPlaybackService.
 */
package com.evnovia.app.core.player.service;

public interface SeemaMediaPlaybackService_GeneratedInjector {
  void injectSeemaMediaPlaybackService(SeemaMediaPlaybackService seemaMediaPlaybackService);
}
