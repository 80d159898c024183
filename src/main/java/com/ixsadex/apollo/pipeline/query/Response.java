/*
 * Holds the response headers in a new mutable map of its own, which is empty when null is passed,
 * together with the entity it was given. The JSON creator rebuilds only the headers, so a
 * deserialized response has a null initialEntity and reports no entity field.
 */
package com.ixsadex.apollo.pipeline.query;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Response {
  public final MultivaluedMap<String, String> headers;
  public final Object initialEntity;

  public Response(MultivaluedMap<String, String> headers, Object entity) {
    if (headers != null) {
      this.headers = new MultivaluedMapImpl(headers);
    } else {
      this.headers = new MultivaluedMapImpl();
    }
    this.initialEntity = entity;
  }

  @JsonCreator
  public static Response create(@JsonProperty("headers") MultivaluedMapImpl headers) {
    // TODO:  Add entity once we can serialize it (as json)
    return new Response(headers, null);
  }
}
