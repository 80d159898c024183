package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.netflix.governator.annotations.Configuration;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.HttpRequestContext;
import com.sun.jersey.api.model.AbstractResourceMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes one JSON audit record per audited API call to the logger {@value #AUDIT_LOGGER}.
 */
@Singleton
public class AuditComponent {
  public static final String AUDIT_LOGGER = "com.ixsadex.apollo.audit";
  private static final Logger AUDIT = LoggerFactory.getLogger(AUDIT_LOGGER);

  @Configuration("com.ixsadex.apollo.audit.enabled")
  private boolean enabled = true;

  /** Whether calls the services make to each other (header fusion-audit-origin: internal) are audited too. */
  @Configuration("com.ixsadex.apollo.audit.internal.enabled")
  private boolean internalEnabled = false;

  private final ObjectMapper mapper;

  @Inject
  public AuditComponent(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean internalEnabled() {
    return internalEnabled;
  }

  /**
   * Records the call: time, duration, user, verb, URI, resource method, status, the request entity
   * if captured and the response entity if the annotation asks for it.
   */
  public void log(HttpContext context, byte[] requestEntity, long requestTimestamp, AbstractResourceMethod method, Audit annotation) {
    HttpRequestContext request = context.getRequest();
    // Insertion order keeps the JSON fields in the order they are put.
    Map<String, Object> record = new LinkedHashMap<>();
    record.put("timestamp", requestTimestamp);
    // In ms, measured when log is called, e.g. a request at 1000 logged at 1250 gives 250.
    record.put("duration", System.currentTimeMillis() - requestTimestamp);
    record.put("user", request.getHeaderValue(AuthorizationContextProvider.USER_ID));
    record.put("method", request.getMethod());
    record.put("uri", request.getRequestUri().toString());
    record.put("resource", method.getMethod().getDeclaringClass().getName() + "." + method.getMethod().getName());
    record.put("status", context.getResponse().getStatus());
    if (requestEntity != null) {
      // Decoded as UTF-8 whatever charset the request declared.
      record.put("requestEntity", new String(requestEntity, StandardCharsets.UTF_8));
    }
    if (annotation.outputEntity()) {
      // The entity object is put as is and written by the mapper with the rest of the record.
      record.put("responseEntity", context.getResponse().getEntity());
    }
    // A record that cannot be written, e.g. because of a response entity Jackson cannot serialize,
    // only leads to a warning; the call itself is unaffected.
    try {
      AUDIT.info(mapper.writeValueAsString(record));
    } catch (IOException e) {
      AUDIT.warn("Could not write the audit record of " + record.get("method") + " " + record.get("uri"), e);
    }
  }
}
