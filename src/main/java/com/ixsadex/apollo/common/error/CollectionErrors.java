/*
 * Fixed error types for collection management, all under the collections component with codes one
 * to four.
 */
package com.ixsadex.apollo.common.error;

/**
 * The error types of collection management.
 */
public final class CollectionErrors {
  /**
   * ErrorType.toString writes this as collections-0001 followed by this message.
   */
  public static final ErrorType InvalidName = new ErrorType("collections", 1,
      "Collection names may only hold ASCII letters, digits, '_' and '-'");
  public static final ErrorType Unknown = new ErrorType("collections", 2, "An error occurred in collection management");
  public static final ErrorType NotExists = new ErrorType("collections", 3, "The collection does not exist");
  public static final ErrorType UnsupportedOperationInNonCloudMode = new ErrorType("collections", 4,
      "The operation needs SolrCloud");

  private CollectionErrors() {
  }
}
