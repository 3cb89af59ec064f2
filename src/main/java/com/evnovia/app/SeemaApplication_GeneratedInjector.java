/*
 * Hook through which the singleton component injects SeemaApplication's fields.
 */
package com.evnovia.app;

public interface SeemaApplication_GeneratedInjector {
  void injectSeemaApplication(SeemaApplication seemaApplication);
}
