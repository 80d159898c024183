package com.ixsadex.apollo.service;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.CuratorComponent;
import com.netflix.governator.configuration.PropertiesConfigurationProvider;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.lifecycle.LifecycleManager;
import com.sun.jersey.api.client.ClientResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * The web service as Jetty runs it from web.xml on a port of its own, or its components alone, with the service's
 * ZooKeeper data under a namespace of its own.
 */
public class TestWebService {
  /**
   * Both keys are set as system properties by the Jetty start, the namespace key is also set in
   * the caller's properties by the component start, and stop() clears both system properties.
   */
  private static final String NAMESPACE = "com.ixsadex.apollo.zookeeper.namespace";
  private static final String PORT = "com.ixsadex.apollo.port";
  /**
   * Public so tests can pull components straight from the running service.
   */
  public final Injector injector;
  /**
   * Null for the Jetty start, whose lifecycle belongs to the webapp; stop() then stops the server
   * instead.
   */
  public final LifecycleManager lifecycle;
  private final String namespace;
  /**
   * 0 for the component start, so open() is only meaningful after the Jetty start.
   */
  private final int port;
  private final Server server;

  private TestWebService(Injector injector, LifecycleManager lifecycle, String namespace, int port, Server server) {
    this.injector = injector;
    this.lifecycle = lifecycle;
    this.namespace = namespace;
    this.port = port;
    this.server = server;
  }

  /**
   * The properties are set before server.start() so they are already in place when the webapp
   * starts up inside that call.
   */
  public static TestWebService start(int port, String namespace) throws Exception {
    System.setProperty(NAMESPACE, namespace);
    System.setProperty(PORT, String.valueOf(port));
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // Loading from the test classpath first gives the webapp and the test the same Injector class,
    // which the cast on the servlet context attribute needs.
    webapp.setParentLoaderPriority(true);
    // A webapp that fails to start then makes server.start() throw instead of leaving a running
    // server that answers as unavailable.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
    return new TestWebService((Injector) webapp.getServletContext().getAttribute(Injector.class.getName()), null, namespace, port, server);
  }

  /** The components configured by props, with a metric registry, an object mapper and the given modules. */
  public static TestWebService start(String namespace, final Properties props, final boolean whenReady, final Module... modules) throws Exception {
    // This writes into the caller's Properties object, so the caller sees the namespace key
    // afterwards.
    props.setProperty(NAMESPACE, namespace);
    LifecycleInjector li = LifecycleInjector.builder().withBootstrapModule(binder -> {
      // Configuration values bound through Governator come from props.
      binder.bindConfigurationProvider().toInstance(new PropertiesConfigurationProvider(props));
      if (whenReady) {
        ApolloGuiceContextListener.applyWhenReadyBinder(binder);
      }
    }).withModules(new AbstractModule() {
      @Override
      protected void configure() {
        // Each service gets its own registry, so two services in one JVM keep separate metrics.
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        // Caller modules are installed into the same module as these two bindings, so a module
        // that binds MetricRegistry or ObjectMapper again fails injector creation as a duplicate
        // binding.
        for (Module module : modules) {
          install(module);
        }
      }
    }).build();
    Injector injector = li.createInjector();
    LifecycleManager lifecycle = li.getLifecycleManager();
    // The lifecycle is started before returning, so the components are running when the test gets
    // the service.
    lifecycle.start();
    return new TestWebService(injector, lifecycle, namespace, 0, null);
  }

  /** Deletes the namespace, then stops the server (or the components) and clears the properties. */
  public void stop() throws Exception {
    try {
      // usingNamespace(null) makes "/" + namespace a path from the ZooKeeper root rather than
      // inside the client's own namespace. If the delete throws, the server or lifecycle is left
      // running, but the finally block still clears the properties.
      injector.getInstance(CuratorComponent.class).get().usingNamespace(null).delete().deletingChildrenIfNeeded().forPath("/" + namespace);
      if (server != null) {
        server.stop();
      } else {
        lifecycle.close();
      }
    } finally {
      // Cleared even on failure so a later service in the same JVM does not pick up this namespace
      // or port.
      System.clearProperty(NAMESPACE);
      System.clearProperty(PORT);
    }
  }

  public HttpURLConnection open(String path) throws Exception {
    // Only opens the connection object; nothing is sent until the caller uses it.
    return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
  }

  public static JsonNode json(ClientResponse response) throws Exception {
    // Reads the whole entity as a String before parsing it.
    return ObjectMapperFactory.create().readTree(response.getEntity(String.class));
  }

  public static JsonNode json(InputStream stream) throws Exception {
    // The caller's stream is closed even when parsing fails.
    try (InputStream in = stream) {
      return ObjectMapperFactory.create().readTree(in);
    }
  }
}
