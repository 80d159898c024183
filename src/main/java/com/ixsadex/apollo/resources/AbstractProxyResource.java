package com.ixsadex.apollo.resources;

import com.sun.jersey.api.client.ClientResponse;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

/**
 * Base of resources that answer with the response of another service.
 */
public abstract class AbstractProxyResource {

  /** The status, headers and entity stream of a client response as a server response. */
  public static Response clientResponseToResponse(@Nullable ClientResponse clientResponse) {
    // A null client response gives null, and the caller decides what that means.
    if (clientResponse == null) {
      return null;
    }
    Response.ResponseBuilder builder = Response.status(clientResponse.getStatus());
    for (Map.Entry<String, List<String>> header : clientResponse.getHeaders().entrySet()) {
      // the container frames the body itself
      if (!"Transfer-Encoding".equalsIgnoreCase(header.getKey())) {
        for (String value : header.getValue()) {
          builder.header(header.getKey(), value);
        }
      }
    }
    if (clientResponse.hasEntity()) {
      // The stream is passed on unread, so the body is copied only when this response is written
      // out.
      builder.entity(clientResponse.getEntityInputStream());
    }
    return builder.build();
  }
}
