/*
 * Drives the web service through its HTTP API and its injector, then checks the outcome directly
 * in Solr. Tests run in name order: a1 to a5 take one collection through create, reject, list with
 * metrics, reject and delete. b toggles the Solr log appender through ZooKeeper configuration, and
 * c waits for the metrics reporter. Static state ties them together: the service started in start,
 * the collection ID, and the list of Solr collections that stop must remove.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.service.TestWebService;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import shaded.org.codehaus.jackson.JsonNode;

/**
 * Collections, the logs collection and metrics reporting, through the web service as Jetty starts it from web.xml,
 * against the running SolrCloud, under a ZooKeeper namespace of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollectionsLogsAndMetricsTest {
  private static final int PORT = 8820;
  private static final String SOLR = System.getProperty("solr.url", "http://127.0.0.1:8983/solr");
  private static final String ZK_HOST = System.getProperty("solr.zkHost", "127.0.0.1:9983");
  /**
   * A fresh ZooKeeper namespace per run keeps stored configuration from other runs out of this
   * one.
   */
  private static final String NAMESPACE = "apollo-test-h-" + UUID.randomUUID();
  /**
   * E.g. htest_ followed by the first 8 hex digits of a dashless UUID: lowercase and without
   * spaces, unlike the id that a2 sends.
   */
  private static final String ID = "htest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
  private static final String API = "http://127.0.0.1:" + PORT + "/v1";
  private static final Client http = Client.create();
  private static final List<String> solrCollectionsToDelete = new ArrayList<>();
  private static TestWebService service;

  @BeforeClass
  public static void start() throws Exception {
    // Only collections absent before the run are recorded. So stop removes what this test created
    // and leaves existing logs or metrics collections in place.
    for (String name : new String[] {SolrLoggingComponent.COLLECTION_NAME, MetricLoggingComponent.COLLECTION_NAME, ID}) {
      if (!solrCollections().contains(name)) {
        solrCollectionsToDelete.add(name);
      }
    }
    // These are set before the service starts so it reads them. The 500 ms commitWithin and the
    // report interval of 1 make logged and reported documents searchable within the waits below.
    System.setProperty("com.ixsadex.apollo.solr.commitWithin", "500");
    System.setProperty("com.ixsadex.apollo.metrics.reportInterval", "1");
    service = TestWebService.start(PORT, NAMESPACE);
  }

  @AfterClass
  public static void stop() throws Exception {
    // The finally still clears the properties and deletes collections when stopping the service
    // fails.
    try {
      service.stop();
    } finally {
      System.clearProperty("com.ixsadex.apollo.solr.commitWithin");
      System.clearProperty("com.ixsadex.apollo.metrics.reportInterval");
      try (SolrCloudClient solr = new SolrCloudClient(http, new MetricRegistry(), ZK_HOST, "apollo")) {
        for (String name : solrCollectionsToDelete) {
          // Checked first, since a5 may already have deleted ID.
          if (solr.collectionExists(name)) {
            solr.deleteCollection(name, true);
          }
        }
      }
    }
  }

  private static JsonNode json(String url) throws Exception {
    // get(String.class) throws UniformInterfaceException on a non-2xx reply, and awaitFound and
    // reporterState rely on that.
    return ObjectMapperFactory.create().readTree(http.resource(url).get(String.class));
  }

  private static ClientResponse send(String method, String path, String json) {
    return http.resource(API + path).type(MediaType.APPLICATION_JSON).method(method, ClientResponse.class, json);
  }

  private static List<String> solrCollections() throws Exception {
    List<String> names = new ArrayList<>();
    for (JsonNode name : json(SOLR + "/admin/collections?action=LIST&wt=json").get("collections")) {
      names.add(name.getTextValue());
    }
    return names;
  }

  private static long count(String collection, String q) throws Exception {
    // rows=0 asks only for numFound. q is URL-encoded because the queries contain spaces, colons
    // and brackets.
    return json(SOLR + "/" + collection + "/select?wt=json&rows=0&q=" + URLEncoder.encode(q, "UTF-8"))
        .get("response").get("numFound").getLongValue();
  }

  /** Documents of the Solr collection matching q, waiting up to 60 s for the collection and at least one. */
  private static long awaitFound(String collection, String q) throws Exception {
    long found = 0;
    // 120 polls of 500 ms give the 60 s. It returns 0 when nothing appears in time, so callers
    // compare against the expected count.
    for (int i = 0; i < 120 && found == 0; i++) {
      Thread.sleep(500);
      try {
        found = count(collection, q);
      } catch (UniformInterfaceException e) {
        // not created yet
      }
    }
    return found;
  }

  @Test
  public void a1_postCreatesTheSolrCollectionAndDefaultPipelinesAndProfiles() throws Exception {
    ClientResponse created = send("POST", "/collections", "{\"id\":\"" + ID + "\"}");
    assertEquals(200, created.getStatus());
    assertEquals(ID, TestWebService.json(created).get("id").getTextValue());
    assertTrue(solrCollections().contains(ID));
    // The new collection gets an index profile named after it, and that pipeline's stages equal
    // those of the default pipeline.
    assertEquals(ID + "-default", json(API + "/collections/" + ID + "/index-profiles").get("default").getTextValue());
    IndexPipelineStore indexPipelines = service.injector.getInstance(IndexPipelineStore.class);
    assertEquals(indexPipelines.getItem("default").get().getStages(), indexPipelines.getItem(ID + "-default").get().getStages());
    assertEquals(ID + "-default", json(API + "/query-pipelines/profiles/" + ID).get("default").getTextValue());
  }

  @Test
  public void a2_anIdWithASpaceIsRefused() throws Exception {
    ClientResponse refused = send("POST", "/collections", "{\"id\":\"a b\"}");
    assertEquals(400, refused.getStatus());
    // Refusals carry a code under error, here collections-0001 for the invalid id.
    assertEquals("collections-0001", TestWebService.json(refused).get("error").getTextValue());
  }

  @Test
  public void a3_getListsTheCollectionWithItsMetrics() throws Exception {
    // Writes d1 straight into Solr with an immediate commit, then runs one query. So the service's
    // metrics should see one document, at least one request and a nonzero qps.
    http.resource(SOLR + "/" + ID + "/update?commit=true").type(MediaType.APPLICATION_JSON).post(String.class, "[{\"id\":\"d1\"}]");
    json(SOLR + "/" + ID + "/select?q=*:*&wt=json");
    List<String> ids = new ArrayList<>();
    for (JsonNode collection : json(API + "/collections")) {
      ids.add(collection.get("id").getTextValue());
    }
    assertTrue(ids.toString(), ids.contains(ID));
    JsonNode metrics = json(API + "/collections/" + ID + "/metrics");
    assertEquals(1, metrics.get("documentCount").getLongValue());
    assertTrue(metrics.toString(), metrics.get("requestCount").getLongValue() >= 1);
    assertTrue(metrics.toString(), metrics.get("sizeInBytes").getLongValue() > 0);
    assertTrue(metrics.toString(), metrics.get("qps").getDoubleValue() > 0);
  }

  @Test
  public void a4_putWithAnotherIdIsRefused() throws Exception {
    ClientResponse refused = send("PUT", "/collections/" + ID, "{\"id\":\"" + ID + "x\"}");
    assertEquals(400, refused.getStatus());
    // A PUT whose body id differs from the path id is refused with core-0001.
    assertEquals("core-0001", TestWebService.json(refused).get("error").getTextValue());
  }

  @Test
  public void a5_deleteRemovesTheCollectionAndWhenAskedItsSolrCollection() throws Exception {
    // solr=true asks for the Solr collection to be removed too, which the last assertion checks.
    assertEquals(204, http.resource(API + "/collections/" + ID + "?solr=true").delete(ClientResponse.class).getStatus());
    // The quoted id is searched across the whole listing JSON, so a longer id that only contains
    // ID does not match.
    assertFalse(json(API + "/collections").toString().contains("\"" + ID + "\""));
    assertFalse(solrCollections().contains(ID));
  }

  @Test
  public void b_configSwitchesLoggingToTheLogsCollection() throws Exception {
    ZooKeeperConfigurationComponent config = service.injector.getInstance(ZooKeeperConfigurationComponent.class);
    org.apache.logging.log4j.core.Logger root = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();
    // Set through the ZooKeeper configuration component, so the running service picks it up and a
    // root appender named apollo is expected.
    config.setProperty("com.ixsadex.apollo.log.enabled", "true");
    Appender appender = awaitAppender(root, null);
    String marker = "marker" + UUID.randomUUID().toString().replace("-", "");
    LogManager.getLogger(getClass()).error("logged " + marker + "a");
    // The unique marker narrows the match to exactly one entry, whatever else lands in the shared
    // logs collection.
    assertEquals(1, awaitFound(SolrLoggingComponent.COLLECTION_NAME, "message_t:" + marker + "a AND level_s:ERROR"));

    config.setProperty("com.ixsadex.apollo.log.level", "FATAL");
    // Changing the level is expected to replace the appender with a new instance. Waiting for a
    // different instance avoids logging into the old one.
    awaitAppender(root, appender);
    LogManager.getLogger(getClass()).error("logged " + marker + "b");
    LogManager.getLogger(getClass()).fatal("logged " + marker + "c");
    assertEquals(1, awaitFound(SolrLoggingComponent.COLLECTION_NAME, "message_t:" + marker + "c"));
    // Counted only after c is searchable, so the zero for ERROR entry b is read after later
    // entries have been committed.
    assertEquals(0, count(SolrLoggingComponent.COLLECTION_NAME, "message_t:" + marker + "b"));

    config.setProperty("com.ixsadex.apollo.log.enabled", "false");
    for (int i = 0; i < 100 && root.getAppenders().containsKey("apollo"); i++) {
      Thread.sleep(100);
    }
    assertNull(root.getAppenders().get("apollo"));
  }

  /** The Solr appender once it is there and is not the given one. */
  private static Appender awaitAppender(org.apache.logging.log4j.core.Logger root, Appender old) throws InterruptedException {
    Appender appender = null;
    // Up to 300 polls of 100 ms. Passing null accepts any appender; passing the old one waits for
    // its replacement.
    for (int i = 0; i < 300 && (appender == null || appender == old); i++) {
      Thread.sleep(100);
      appender = root.getAppenders().get("apollo");
    }
    assertTrue(appender != null);
    assertNotSame(old, appender);
    return appender;
  }

  @Test
  public void c_theLeaderReportsCollectionAndNodeMetrics() throws Exception {
    String metrics = MetricLoggingComponent.COLLECTION_NAME;
    // The first query checks a per-collection metric with a value, and the second a node-wide
    // metric that carries a node name. The || skips the second wait when the first already found
    // nothing.
    if (awaitFound(metrics, "server_type_s:solr AND name_s:solr." + metrics + ".documentCount AND value_d:[0 TO *]") == 0
        || awaitFound(metrics, "server_type_s:solr AND name_s:solr.committedVirtualMemorySize AND solr_node_name_s:*") == 0) {
      fail(reporterState());
    }
  }

  /** The collections, the documents in the metrics collection and where the reporting thread is, for a failure. */
  private static String reporterState() throws Exception {
    StringBuilder state = new StringBuilder("collections " + json(API + "/collections").findValuesAsText("id"));
    try {
      // These details can fail while the metrics collection is missing; the Solr error body is
      // then cut to 300 characters.
      state.append(", replica states ").append(json(SOLR + "/admin/collections?action=CLUSTERSTATUS&wt=json&collection="
          + MetricLoggingComponent.COLLECTION_NAME).findValuesAsText("state"));
      state.append(", metrics documents ").append(count(MetricLoggingComponent.COLLECTION_NAME, "*:*"))
          .append(", of document counts ").append(count(MetricLoggingComponent.COLLECTION_NAME, "name_s:*documentCount"));
    } catch (UniformInterfaceException e) {
      String error = e.getResponse().getEntity(String.class);
      state.append(", metrics collection: ").append(error.substring(0, Math.min(300, error.length())));
    }
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      // Threads named scheduled-runnable are taken as the reporter's. Only their top 12 frames are
      // kept, to bound the failure message.
      if (thread.getKey().getName().startsWith("scheduled-runnable")) {
        state.append(", reporter at ").append(Arrays.asList(thread.getValue()).subList(0, Math.min(12, thread.getValue().length)));
      }
    }
    return state.toString();
  }
}
