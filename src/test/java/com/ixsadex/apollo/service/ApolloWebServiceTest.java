package com.ixsadex.apollo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.CuratorComponent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shaded.org.codehaus.jackson.JsonNode;

/**
 * The web service as Jetty starts it from web.xml, against the ZooKeeper at 127.0.0.1:9983, under a namespace of
 * its own.
 */
public class ApolloWebServiceTest {
  private static final String NAMESPACE = "apollo-test-a";
  private static final int PORT = 8772;
  private static Server server;
  private static WebAppContext webapp;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("com.ixsadex.apollo.zookeeper.namespace", NAMESPACE);
    server = new Server(new InetSocketAddress("127.0.0.1", PORT));
    webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    Injector injector = (Injector) webapp.getServletContext().getAttribute(Injector.class.getName());
    injector.getInstance(CuratorComponent.class).get().delete().deletingChildrenIfNeeded().forPath("/");
    server.stop();
    System.clearProperty("com.ixsadex.apollo.zookeeper.namespace");
  }

  private static HttpURLConnection get(String path) throws Exception {
    return (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
  }

  private static JsonNode error(HttpURLConnection connection) throws Exception {
    try (InputStream in = connection.getErrorStream()) {
      return ObjectMapperFactory.create().readTree(in);
    }
  }

  @Test
  public void apiAnswersItsVersionAndRefusesOthers() throws Exception {
    HttpURLConnection api = get("/api");
    assertEquals(200, api.getResponseCode());
    assertEquals("v1", IOUtils.toString(api.getInputStream(), "UTF-8"));

    HttpURLConnection other = get("/api/v2/anything");
    assertEquals(400, other.getResponseCode());
    JsonNode json = error(other);
    assertEquals(400, json.get("httpStatusCode").getIntValue());
    assertEquals("core-0003", json.get("error").getTextValue());
    assertEquals("Wrong version, running version is v1", json.get("details").getTextValue());
    assertEquals(null, json.get("stackTrace"));
  }

  @Test
  public void aRESTErrorFromAResourceAnswersWithItsStatusAndJson() throws Exception {
    HttpURLConnection missing = get("/v1/introspect/no-such-service");
    assertEquals(404, missing.getResponseCode());
    assertTrue(missing.getContentType(), missing.getContentType().startsWith("application/json"));
    JsonNode json = error(missing);
    assertEquals(404, json.get("httpStatusCode").getIntValue());
    assertEquals("Service 'no-such-service' not found", json.get("details").getTextValue());
  }
}
