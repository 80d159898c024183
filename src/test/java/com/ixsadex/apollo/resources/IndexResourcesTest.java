/*
 * Drives the service over HTTP with a Jersey client and checks the results by querying Solr
 * directly. Setup creates the collection, pipeline and profile once for all tests. Teardown
 * deletes the collection and then stops the service. Writes go through send, which adds the
 * permission header. Solr reads use count for an immediate total and found to poll until documents
 * show up after a commit. Tests share one collection, so each uses its own document ids.
 */
package com.ixsadex.apollo.resources;

import static com.ixsadex.apollo.service.TestWebService.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.service.TestWebService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shaded.org.codehaus.jackson.JsonNode;

/**
 * The index pipeline, profile and stage endpoints in the web service as Jetty starts it from web.xml, indexing into
 * the running SolrCloud: collection c1 (Solr collection of a unique name) is created through the collections
 * endpoint, pipeline p1 (field mapping "x_x" to "x_s", then "solr-index") and profile "default" → p1 as a user would.
 */
public class IndexResourcesTest {
  private static final int PORT = 8811;
  /**
   * Unique per run, so the service's ZooKeeper state cannot clash with another run.
   */
  private static final String NAMESPACE = "apollo-test-g-" + UUID.randomUUID();
  /**
   * The last path segment is "gtest_" plus the first eight hex digits of a dash-free random UUID,
   * e.g. gtest_3f9a1c2b, and serves as the Solr collection name.
   */
  private static final String SOLR = "http://127.0.0.1:8983/solr/gtest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
  private static final String API = "http://127.0.0.1:" + PORT + "/v1";
  private static final String PROFILE = API + "/collections/c1/index-profiles/default/";
  private static final String DOCS = "application/vnd.ixsadex-document";
  private static final Client http = Client.create();
  private static TestWebService service;

  @BeforeClass
  public static void start() throws Exception {
    service = TestWebService.start(PORT, NAMESPACE);
    String solrName = SOLR.substring(SOLR.lastIndexOf('/') + 1);
    // A small commitWithin lets indexed documents become searchable within the time found polls.
    assertEquals(200, send("POST", API + "/collections", "application/json",
        "{\"id\":\"c1\",\"commitWithin\":200,\"solrParams\":{\"name\":\"" + solrName + "\"}}").getStatus());
    assertEquals(200, send("POST", API + "/index-pipelines", "application/json", "{\"id\":\"p1\",\"stages\":[{\"type\":\"field-mapping\","
        + "\"rules\":[{\"source\":\"/(.*)_x/\",\"target\":\"$1_s\"}]},{\"type\":\"solr-index\"}]}").getStatus());
    // The profile body is the bare pipeline id as plain text, and success is 204 with no body.
    assertEquals(204, send("PUT", API + "/collections/c1/index-profiles/default", "text/plain", "p1").getStatus());
  }

  @AfterClass
  public static void stop() throws Exception {
    try {
      // The service is stopped in finally, so a failing collection delete does not leave it
      // running.
      http.resource(API + "/collections/c1?solr=true").delete(ClientResponse.class);
    } finally {
      service.stop();
    }
  }

  private static ClientResponse send(String method, String url, String type, String body) {
    return http.resource(url).type(type).accept("application/json")
        .header("fusion-auth-permissions", "POST:/index-pipelines/**").method(method, ClientResponse.class, body);
  }

  private static long count(String q) throws Exception {
    // rows=0 asks Solr only for numFound, not for the documents.
    return ObjectMapperFactory.create().readTree(http.resource(SOLR + "/select?wt=json&rows=0&q=" + URLEncoder.encode(q, "UTF-8"))
        .get(String.class)).get("response").get("numFound").getLongValue();
  }

  /** Documents of the Solr collection matching q, waiting up to 10 s for at least one. */
  private static long found(String q) throws Exception {
    long found = 0;
    // Forty polls of 250 ms give the 10 s limit. The loop stops at the first non-zero count and
    // returns that count, or 0 if nothing appeared in time.
    for (int i = 0; i < 40 && found == 0; i++) {
      Thread.sleep(250);
      found = count(q);
    }
    return found;
  }

  @Test
  public void profilesListTheirPipelines() throws Exception {
    assertEquals("p1", json(http.resource(API + "/collections/c1/index-profiles").get(ClientResponse.class)).get("default").getTextValue());
    assertEquals(404, http.resource(API + "/collections/nope/index-profiles").get(ClientResponse.class).getStatus());
  }

  @Test
  public void indexSendsEachBodyTypeThroughThePipelineIntoSolr() throws Exception {
    JsonNode echoed = json(send("POST", PROFILE + "index", DOCS,
        "[{\"id\":\"d1\",\"fields\":[{\"name\":\"t_x\",\"value\":\"doc one\"}]},{\"id\":\"d2\",\"fields\":[{\"name\":\"t_x\",\"value\":\"doc two\"}]}]"));
    // The echo holds the processed documents, so field-mapping has already renamed t_x to t_s.
    assertEquals("t_s", echoed.get(1).get("fields").get(0).get("name").getTextValue());
    assertEquals(2, found("t_s:doc*"));
    // Plain JSON documents are flat objects with id and field names as keys; the second has no
    // other field.
    assertEquals("j2", json(send("POST", PROFILE + "index", "application/json", "[{\"id\":\"j1\",\"t_x\":\"json\"},{\"id\":\"j2\"}]")).get(1).get("id").getTextValue());
    assertEquals(1, found("id:j1 AND t_s:json"));
    // In the CSV the header row names the fields, and the quoted value keeps its comma. An empty
    // trailing n_i value still yields a document, giving two documents.
    assertEquals(2, json(send("POST", PROFILE + "index", "text/csv", "id,t_x,n_i\nc1,csv one,1\nc2,\"csv, two\",\n")).size());
    assertEquals(1, found("id:c2 AND t_s:\"csv, two\""));
    // Solr XML needs its own request and accept types, and the echo comes back as Solr XML showing
    // the mapped field.
    ClientResponse xml = http.resource(PROFILE + "index").type("application/vnd.solr-document").accept("application/vnd.solr-document")
        .header("fusion-auth-permissions", "POST:/index-pipelines/**").post(ClientResponse.class, "<doc><field name=\"id\">x1</field><field name=\"t_x\">xml</field></doc>");
    assertTrue(xml.getEntity(String.class).contains("<field name=\"t_s\">xml</field>"));
    assertEquals(1, found("id:x1 AND t_s:xml"));

    assertEquals(1, json(send("POST", PROFILE + "index?simulate=true", "application/json", "{\"id\":\"s1\",\"t_x\":\"sim\"}")).size());
    // simulate runs the pipeline and echoes the result without indexing; echo=false returns an
    // empty array although the document is indexed.
    assertEquals(0, json(send("POST", PROFILE + "index?echo=false&bufferDocsForSolr=true", "application/json", "{\"id\":\"b1\"}")).size());
    assertEquals(1, found("id:b1"));
    // Checked only after b1 became visible, so s1's absence is not just a commit delay.
    assertEquals(0, count("id:s1"));
    assertEquals(404, send("POST", API + "/collections/c1/index-profiles/nope/index", DOCS, "[]").getStatus());
    // This repeats the request without the permission header.
    assertEquals(403, http.resource(PROFILE + "index").type(DOCS).post(ClientResponse.class, "[]").getStatus());
  }

  @Test
  public void pipelineRunsCommandsAndUnknownPipelinesAre404() throws Exception {
    send("POST", API + "/index-pipelines/p1/collections/c1/index", DOCS, "{\"id\":\"k1\"}");
    assertEquals(1, found("id:k1"));
    // The body carries commands instead of documents: delete by id, then commit. That commit is
    // why the count right after is already 0 without polling.
    send("POST", API + "/index-pipelines/p1/collections/c1/index", DOCS, "{\"commands\":[{\"name\":\"delete\",\"params\":{\"id\":\"k1\"}},{\"name\":\"commit\"}]}");
    assertEquals(0, count("id:k1"));
    assertEquals(404, send("POST", API + "/index-pipelines/p9/collections/c1/index", DOCS, "[]").getStatus());
  }

  @Test
  public void debugShowsEachStagesOutput() throws Exception {
    JsonNode stages = json(send("POST", PROFILE + "debug?simulate=true", DOCS, "{\"id\":\"g1\",\"fields\":[{\"name\":\"a_x\",\"value\":\"v\"}]}")).get("stages");
    assertEquals("field-mapping", stages.get(0).get("stageType").getTextValue());
    assertEquals("a_s", stages.get(0).get("docs").get(0).get("fields").get(0).get("name").getTextValue());
    // The last stage reports its output too, yet with simulate nothing reaches Solr.
    assertEquals("solr-index", stages.get(1).get("stageType").getTextValue());
    assertEquals(0, count("id:g1"));
  }

  @Test
  public void testRunsOneStoredStage() throws Exception {
    // The stage config is stored through the service's injector rather than over HTTP, and its
    // rule renames "a" to "A".
    service.injector.getInstance(IndexStageConfigStore.class).putItem("upper", new FieldMappingConfig("upper",
        Collections.singletonList(new FieldMappingConfig.FieldMappingRule("a", "A", null)), null));
    JsonNode out = json(send("POST", API + "/index-stages/instances/upper/c1/test", "application/json", "[{\"id\":\"t1\",\"fields\":[{\"name\":\"a\",\"value\":\"v\"}]}]"));
    assertEquals("A", out.get(0).get("fields").get(0).get("name").getTextValue());
    assertEquals(404, send("POST", API + "/index-stages/instances/nope/c1/test", "application/json", "[]").getStatus());
  }

  @Test
  public void metricsCountTheStageRuns() throws Exception {
    send("POST", PROFILE + "index?simulate=true", DOCS, "{\"id\":\"m1\"}");
    JsonNode metrics = json(http.resource(API + "/index-stages/field-mapping/metrics").get(ClientResponse.class));
    // At least one, because other tests in the class also run field-mapping and their order is not
    // fixed.
    assertTrue(metrics.toString(), metrics.get("stages.index.field-mapping.ok").get("count").getLongValue() >= 1);
  }
}
