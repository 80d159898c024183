/*
 * Adapts a Jackson ObjectMapper into an ItemReader that binds stored JSON bytes to the given
 * class.
 */
package com.ixsadex.apollo.store;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public final class ItemReaders {
  private ItemReaders() {
  }

  /** Reads items stored as JSON. */
  public static <T> ItemReader<T> newJacksonReader(final ObjectMapper mapper, final Class<T> clazz) {
    return new ItemReader<T>() {
      @Override
      public T read(byte[] bytes) throws Exception {
        // Parse and binding errors propagate out of read.
        return mapper.readValue(bytes, clazz);
      }
    };
  }
}
