/*
 * Shared error types of the core component, numbered one to three.
 */
package com.ixsadex.apollo.common.error;

/**
 * The general error types of the service.
 */
public final class Errors {
  /**
   * ErrorType.toString renders this as core-0001 followed by its message.
   */
  public static final ErrorType General = new ErrorType("core", 1, "An error occurred");
  public static final ErrorType WebApplication = new ErrorType("core", 2, "The web application returned an error");
  public static final ErrorType ApiVersion = new ErrorType("core", 3, "Unsupported API version");

  private Errors() {
  }
}
