package com.ixsadex.apollo.startup;

/**
 * Tracks which objects are ready and runs the {@link WhenReady} methods waiting for them.
 */
public interface DependencyManager {
  /**
   * Announces an object as ready, e.g. a token a component posts once a connection works.
   */
  void ready(Object component);
}
