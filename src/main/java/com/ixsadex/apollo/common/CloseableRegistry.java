package com.ixsadex.apollo.common;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide list of resources to close when the service shuts down.
 */
public final class CloseableRegistry {
  private static final Logger log = LoggerFactory.getLogger(CloseableRegistry.class);
  /**
   * Guarded by the class lock, since every access goes through the synchronized methods.
   */
  private static final List<Closeable> closeables = new ArrayList<>();

  private CloseableRegistry() {
  }

  public static synchronized void register(Closeable closeable) {
    closeables.add(closeable);
  }

  /**
   * Closes everything registered, newest first, and empties the registry.
   */
  public static synchronized void closeAll() {
    // Walks the list backwards, so the resource registered last is closed first.
    for (int i = closeables.size() - 1; i >= 0; i--) {
      try {
        closeables.get(i).close();
      } catch (Exception e) {
        log.warn("Error while closing " + closeables.get(i), e);
      }
    }
    // The list is emptied even when some closes failed, so a second call closes nothing again.
    closeables.clear();
  }
}
