package com.ixsadex.apollo.common;

/**
 * A response that can be merged with the responses of the other service instances a call fans out to.
 */
public interface Combinable<T> {

  /**
   * Merges another instance's response with this one and returns the merged response.
   */
  T combine(T other);

  /**
   * Folds in the failure of one instance.
   */
  T combineError(Throwable error);
}
