package com.ixsadex.apollo.common.models;

/**
 * A configuration layer that defines a property, and the value it gives it.
 */
public class PropertyLocation {
  private final String location;
  private final Object value;

  /**
   * Both parts are set once here and cannot change afterwards.
   */
  public PropertyLocation(String location, Object value) {
    this.location = location;
    this.value = value;
  }

  public String getLocation() {
    return location;
  }

  public Object getValue() {
    return value;
  }
}
