/*
 * Adapts a Jackson ObjectMapper into an ItemWriter that produces each item's JSON bytes using the
 * mapper's settings.
 */
package com.ixsadex.apollo.store;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public final class ItemWriters {
  private ItemWriters() {
  }

  /** Writes items as JSON. */
  public static <T> ItemWriter<T> newJacksonWriter(final ObjectMapper mapper, final Class<T> clazz) {
    return new ItemWriter<T>() {
      @Override
      public byte[] write(T item) throws Exception {
        // Serialization errors propagate out of write.
        return mapper.writeValueAsBytes(item);
      }
    };
  }
}
