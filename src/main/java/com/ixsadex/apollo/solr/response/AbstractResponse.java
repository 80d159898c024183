package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A parsed Solr response that extra values can be appended to and that can be queried by path.
 */
public abstract class AbstractResponse implements WriteableResponse {

  /**
   * Each append adds to the body that write later produces.
   */
  public abstract void appendString(String name, String value);

  public abstract void appendStringList(String name, List<String> values);

  public abstract void appendMultiMap(String name, MultivaluedMap<String, String> params);

  /**
   * Absent when nothing in the response is found at path.
   */
  public abstract Optional<Object> query(String path);
}
