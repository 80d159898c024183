package com.ixsadex.apollo.common.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A call to make: solr://&lt;collection&gt;/&lt;path&gt; or service://&lt;service&gt;/&lt;path&gt;, with its query params,
 * headers, method and entity.
 */
public class CallParams {
  public String uri;
  public Map<String, String> queryParams;
  public Map<String, String> headers = new HashMap<>();
  public CallMethod method;
  public Object entity;
}
