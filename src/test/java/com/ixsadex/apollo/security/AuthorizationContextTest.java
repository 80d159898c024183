/*
 * Builds authorization contexts from permission strings read by the glob deserializer and asks,
 * through the regexp authorizer, whether a method of a JAX-RS interface may be called with given
 * path values. The interface supplies the request: the class path joined with the method's path
 * and HTTP verb, with the template filled from the arguments in parameter order. The tests cover
 * glob depth, verbs, parameter limits, the default context and unknown methods.
 */
package com.ixsadex.apollo.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.junit.Test;

public class AuthorizationContextTest {

  @Path("/index-pipelines")
  interface Pipelines {
    @POST
    @Path("{id}/collections/{collection}/index")
    void index(@PathParam("id") String id, @PathParam("collection") String collection);

    @GET
    void list();
  }

  private static AuthorizationContext contextFor(String header) throws IOException {
    // The subject is named u and has no attributes; only its permissions decide the answers.
    return new AuthorizationContext(new RegexpAuthorizer(),
        new Subject("u", Collections.<String, String>emptyMap(), GlobPermissionDeserializer.readFromString(header)));
  }

  @Test
  public void singleStarStaysInOneSegmentDoubleStarCrossesSegments() throws IOException {
    // index("p1", "logs") resolves to POST /index-pipelines/p1/collections/logs/index, and the
    // single star matches p1 inside its one segment.
    AuthorizationContext one = contextFor("POST:/index-pipelines/*/collections/logs/index");
    assertTrue(one.isAuthorized(Pipelines.class, "index", "p1", "logs"));
    assertFalse(one.isAuthorized(Pipelines.class, "index", "p1", "products"));
    // A single star after /index-pipelines/ cannot cover the four segments that follow, but a
    // double star can.
    assertFalse(contextFor("POST:/index-pipelines/*").isAuthorized(Pipelines.class, "index", "p1", "logs"));
    assertTrue(contextFor("POST:/index-pipelines/**").isAuthorized(Pipelines.class, "index", "p1", "logs"));
    assertTrue(contextFor("GET:/index-pipelines").isAuthorized(Pipelines.class, "list"));
  }

  @Test
  public void verbMustBeGranted() throws IOException {
    // A comma-separated verb list grants only those verbs, so the POST method is refused even
    // though its path matches.
    AuthorizationContext context = contextFor("GET,PUT:/index-pipelines/**");
    assertFalse(context.isAuthorized(Pipelines.class, "index", "p1", "logs"));
    assertTrue(context.isAuthorized(Pipelines.class, "list"));
    // Newlines and spaces around an entry are ignored.
    assertTrue(contextFor("\n  GET:/index-pipelines\n").isAuthorized(Pipelines.class, "list"));
  }

  @Test
  public void paramsRestrictTheTemplateValues() throws IOException {
    // The part after the path limits template variables: collection must be logs or match prod*,
    // and id must be p1; values are separated by commas and variables by semicolons.
    AuthorizationContext context = contextFor("POST:/index-pipelines/**:collection=logs,prod*;id=p1");
    assertTrue(context.isAuthorized(Pipelines.class, "index", "p1", "logs"));
    assertTrue(context.isAuthorized(Pipelines.class, "index", "p1", "products"));
    assertFalse(context.isAuthorized(Pipelines.class, "index", "p1", "other"));
    assertFalse(context.isAuthorized(Pipelines.class, "index", "p2", "logs"));
  }

  @Test
  public void defaultGrantsAll() {
    assertTrue(AuthorizationContext.DEFAULT.isAuthorized(Pipelines.class, "index", "p1", "logs"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownMethodFails() {
    // A method name the interface does not declare throws instead of simply returning false.
    AuthorizationContext.DEFAULT.isAuthorized(Pipelines.class, "missing");
  }
}
