package com.ixsadex.apollo.rest.security;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.security.AuthorizationContext;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpServer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthorizationContextProviderTest {

  @Path("/guarded")
  public static class Guarded {
    @GET
    @Path("{id}")
    public Response get(@PathParam("id") String id, @Context AuthorizationContext auth) {
      return auth.isAuthorized(Guarded.class, "get", id) ? Response.ok(id).build() : Response.status(403).build();
    }
  }

  private static HttpServer server;
  private static final WebResource guarded = Client.create().resource("http://127.0.0.1:8781/guarded");

  @BeforeClass
  public static void start() throws Exception {
    server = HttpServerFactory.create("http://127.0.0.1:8781/",
        new DefaultResourceConfig(Guarded.class, AuthorizationContextProvider.class));
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  /**
   * A null header name sends the request with no header at all.
   */
  private static int status(String id, String header, String value) {
    WebResource.Builder request = guarded.path(id).getRequestBuilder();
    if (header != null) {
      request = request.header(header, value);
    }
    return request.get(com.sun.jersey.api.client.ClientResponse.class).getStatus();
  }

  @Test
  public void permissionsHeaderDecides() {
    // The header holds space-separated VERB:path entries; only GET:/guarded/a covers this
    // resource, so id a is allowed and id b is refused.
    assertEquals(200, status("a", "fusion-auth-permissions", "POST:/other GET:/guarded/a"));
    assertEquals(403, status("b", "fusion-auth-permissions", "POST:/other GET:/guarded/a"));
    // With no permissions header, the request is refused.
    assertEquals(403, status("a", null, null));
  }

  @Test
  public void malformedHeadersFail() {
    // An entry without its colon, or a version header alone, makes the provider fail with 500
    // instead of refusing with 403.
    assertEquals(500, status("a", "fusion-auth-permissions", "GET/guarded/a"));
    assertEquals(500, status("a", "fusion-auth-version", "1"));
  }
}
