package com.ixsadex.apollo.store;

/**
 * Turns the stored bytes of an item back into the item.
 */
public interface ItemReader<T> {
  /**
   * Any decoding failure propagates to the caller.
   */
  T read(byte[] bytes) throws Exception;
}
