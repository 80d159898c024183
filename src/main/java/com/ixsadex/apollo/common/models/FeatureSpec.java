package com.ixsadex.apollo.common.models;

/**
 * A feature collections can have, and the call that applies a collection's {@link Feature} settings.
 */
public class FeatureSpec {
  public String name;
  /**
   * Called with a collection's Feature as the body when that feature changes on the collection.
   */
  public CallParams callback;
}
