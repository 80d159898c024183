/*
 * Starts two nodes on ports 8785 and 8786. Each is a component-only TestWebService plus a JDK
 * HttpServer serving Jobs and the StatefulResourceMethodDispatchAdapter under /v1/. The test
 * expects job a to be answered by 8785 and job b by 8786, whichever node receives the call, with
 * query params, path parts and the PUT body carried over. Both nodes share one namespace, which
 * stop() deletes once.
 */
package com.ixsadex.apollo.service.stateful;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.rest.StatefulResourceMethodDispatchAdapter;
import com.ixsadex.apollo.service.TestWebService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two instances of a service with stateful job resources, registered in the ZooKeeper at 127.0.0.1:9983 under a
 * namespace of their own: each answers for its own jobs and forwards calls about the other's.
 */
public class RedirectingStatefulDispatcherTest {
  /**
   * The timestamp keeps runs apart in ZooKeeper.
   */
  private static final String NAMESPACE = "apollo-test-stateful-" + System.currentTimeMillis();

  @ServiceName("stateful-test")
  @Path("/jobs")
  public static class Jobs extends CuratorRegisteredResource {
    /**
     * Returned in every response, so the caller can see which node served the call.
     */
    private final int port;

    @Inject
    public Jobs(CuratorServiceRegistryComponent registry, HistoryStore history, ConfigurationComponent config, ServletContext context) throws Exception {
      super(registry, history, config, context);
      this.port = config.getAppPort();
    }

    /**
     * Names the path parameter that the stateful dispatch keys on.
     */
    @Stateful(param = "id")
    @GET
    @Path("{id}")
    public String get(@PathParam("id") String id, @QueryParam("q") List<String> q) {
      // For port 8785, id a and q=[1], this gives "8785:a[1]".
      return port + ":" + id + q;
    }

    @Stateful(param = "id")
    @PUT
    @Path("{id}/{part}")
    public String put(@PathParam("id") String id, @PathParam("part") String part, String body) {
      return port + ":" + id + "/" + part + "=" + body;
    }
  }

  private static class Node {
    final TestWebService service;
    final HttpServer server;

    Node(int port) throws Exception {
      Properties props = new Properties();
      // Passed as a configuration property; the expected responses need getAppPort to return this
      // port.
      props.setProperty("com.ixsadex.apollo.port", String.valueOf(port));
      service = TestWebService.start(NAMESPACE, props, false, new AbstractModule() {
        @Override
        protected void configure() {
          // No servlet container runs here, so Jobs gets a proxy. getContextPath returns "" and
          // every other method returns null, which would fail for any method with a primitive
          // return type.
          bind(ServletContext.class).toInstance((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
              new Class<?>[]{ServletContext.class}, (proxy, method, args) -> method.getName().equals("getContextPath") ? "" : null));
        }
      });
      DefaultResourceConfig config = new DefaultResourceConfig();
      // Both singletons come from the injector, so their dependencies are injected by Guice before
      // the JDK server uses them.
      config.getSingletons().add(service.injector.getInstance(Jobs.class));
      config.getSingletons().add(service.injector.getInstance(StatefulResourceMethodDispatchAdapter.class));
      // The trailing /v1/ base makes the resource answer at /v1/jobs/....
      server = HttpServerFactory.create("http://127.0.0.1:" + port + "/v1/", config);
      server.start();
    }
  }

  private static Node one;
  private static Node two;
  private static final Client client = Client.create();

  @BeforeClass
  public static void start() throws Exception {
    one = new Node(8785);
    two = new Node(8786);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Only the first node's service.stop() deletes the shared namespace and clears the properties;
    // the second only closes its lifecycle because the namespace is already gone.
    one.server.stop(0);
    one.service.stop();
    two.server.stop(0);
    two.service.lifecycle.close();
  }

  private static String get(int port, String job) {
    // q=1 reaches the method as the list [1].
    return client.resource("http://127.0.0.1:" + port + "/v1/jobs/" + job).queryParam("q", "1").get(String.class);
  }

  @Test
  public void callsGoToTheInstanceOwningTheJob() {
    assertEquals("8785:a[1]", get(8785, "a"));
    assertEquals("8785:a[1]", get(8786, "a"));
    assertEquals("8786:b[1]", get(8786, "b"));
    assertEquals("8786:b[1]", get(8785, "b"));
    // The PUT for job a goes to 8786 and is expected back from 8785 with the part and body
    // unchanged.
    assertEquals("8785:a/x=body", client.resource("http://127.0.0.1:8786/v1/jobs/a/x").put(String.class, "body"));
  }
}
