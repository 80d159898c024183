package com.ixsadex.apollo.store;

/**
 * Turns an item into the bytes that are stored.
 */
public interface ItemWriter<T> {
  /**
   * Any encoding failure propagates to the caller.
   */
  byte[] write(T item) throws Exception;
}
