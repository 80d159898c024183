package com.ixsadex.apollo.common.util;

import com.google.common.base.Optional;

/**
 * Helpers for generic types.
 */
public final class TypeUtils {

  private TypeUtils() {
  }

  /** The same Optional seen with the element type the caller expects; absent stays absent. */
  @SuppressWarnings("unchecked")
  public static <T> Optional<T> castable(Optional<?> value) {
    // Unchecked: the element type is not checked, so a wrong T only fails when an element is used.
    return (Optional<T>) value;
  }
}
