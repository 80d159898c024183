package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;

/**
 * A response body that writes itself, with its content type and charset.
 */
public interface WriteableResponse {
  /**
   * A constant of the interface, so every implementation sees the same UTF-8 value.
   */
  Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

  void write(OutputStream os) throws IOException;

  Optional<String> getContentType();

  /**
   * Absent when the body declares no charset.
   */
  Optional<String> getContentCharset();

  Optional<MediaType> getMediaType();
}
