/*
 * Starts the web service on port 8772 under the same fixed namespace the shell test uses and
 * checks the version endpoint. /api answers the running version as plain text, and a path naming
 * any other version answers 400 with a JSON error body.
 */
package com.ixsadex.apollo.service;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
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
  private static TestWebService service;

  @BeforeClass
  public static void start() throws Exception {
    service = TestWebService.start(PORT, NAMESPACE);
  }

  @AfterClass
  public static void stop() throws Exception {
    service.stop();
  }

  @Test
  public void apiAnswersItsVersionAndRefusesOthers() throws Exception {
    HttpURLConnection api = service.open("/api");
    assertEquals(200, api.getResponseCode());
    assertEquals("v1", IOUtils.toString(api.getInputStream(), "UTF-8"));

    HttpURLConnection other = service.open("/api/v2/anything");
    assertEquals(400, other.getResponseCode());
    // The error body carries the status code, an error code and a message, and the checks below
    // also require that it leave out the stack trace.
    JsonNode json = TestWebService.json(other.getErrorStream());
    assertEquals(400, json.get("httpStatusCode").getIntValue());
    assertEquals("core-0003", json.get("error").getTextValue());
    assertEquals("Wrong version, running version is v1", json.get("details").getTextValue());
    assertEquals(null, json.get("stackTrace"));
  }
}
