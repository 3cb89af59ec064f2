/*
 * Entry point through which the activity component fills MainActivity's injected fields.
 */
package com.evnovia.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
