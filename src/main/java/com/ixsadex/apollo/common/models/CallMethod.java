package com.ixsadex.apollo.common.models;

/**
 * The HTTP method of a {@link CallParams call}.
 */
public enum CallMethod {
  GET, POST, PUT, DELETE
}
