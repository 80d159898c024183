package com.ixsadex.apollo.common.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A feature as set on one collection: whether it is on, and its settings. It is the body sent to the
 * feature's callback when it changes.
 */
public class Feature {
  public String name;
  public boolean enabled;
  /**
   * Starts empty rather than null.
   */
  public Map<String, Object> params = new HashMap<>();
}
