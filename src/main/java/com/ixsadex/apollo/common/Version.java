package com.ixsadex.apollo.common;

/**
 * The API version this service runs, and the names services are registered under in discovery.
 */
public final class Version {
  /**
   * Every discovery name ends in this suffix, so changing it renames every registered service.
   */
  public static final String API_VERSION = "v1";

  private Version() {
  }

  /**
   * @return the discovery name of the service at the running API version, e.g. "introspect-v1"
   */
  public static String getServiceNameWithVersion(String serviceName) {
    return serviceName + "-" + API_VERSION;
  }
}
