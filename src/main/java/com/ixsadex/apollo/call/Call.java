package com.ixsadex.apollo.call;

import java.io.Closeable;
import java.util.Map;

/**
 * A call built by a {@link CallBuilder}. The result holds "status", "headers", "mimeType", and "entity" or "error".
 */
public interface Call extends Closeable {
  Map<String, Object> execute() throws Exception;

  /**
   * Declared without IOException, so callers need not catch one.
   */
  @Override
  void close();
}
