/*
 * Starts the web service and waits until the default search cluster gives a SolrCloud client. It
 * then creates a one-shard collection with a random name, registers it in the collection store,
 * and keeps a Solr client on it for indexing events and reading results. Tests post aggregation
 * definitions through the client resource, index small event sets, run aggregations either
 * synchronously or in the background, and query the collection for the documents the aggregator
 * wrote. Every test indexes into the same collection, so each one selects its own documents by a
 * field no other test uses. After the class the collection is deleted, and the service is stopped
 * even if that delete throws.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource.AggregationStatus;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.TestWebService;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shaded.org.apache.solr.client.solrj.SolrClient;
import shaded.org.apache.solr.client.solrj.SolrQuery;
import shaded.org.apache.solr.common.SolrDocument;
import shaded.org.apache.solr.common.SolrDocumentList;
import shaded.org.apache.solr.common.SolrInputDocument;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ObjectNode;

/**
 * The aggregator service in the web service as Jetty starts it, over a collection of the running SolrCloud.
 */
public class SignalAggregatorResourceTest {
  /**
   * Random names keep repeated runs from seeing each other's definitions and documents; the
   * collection name is "aggrtest_" plus the first 8 hex digits of a UUID with its dashes removed.
   */
  private static final String NAMESPACE = "test-aggregator-" + UUID.randomUUID();
  private static final String COLLECTION = "aggrtest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
  private static final int PORT = 8800;
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  private static TestWebService service;
  private static Injector injector;
  private static SolrCloudClient solr;
  private static SolrClient events;
  private static SignalAggregatorClientResource client;

  @BeforeClass
  public static void start() throws Throwable {
    service = TestWebService.start(PORT, NAMESPACE);
    injector = service.injector;
    SearchClusterComponent searchClusters = injector.getInstance(SearchClusterComponent.class);
    // Right after start the default cluster may not be usable yet, so the lookup is retried every
    // 200 ms; once i exceeds 100, meaning on the 102nd failure, the last error is rethrown.
    for (int i = 0; solr == null; i++) {
      try {
        solr = (SolrCloudClient) searchClusters.getSolrClientForSearchCluster(SearchClusterComponent.DEFAULT);
      } catch (RuntimeException | RESTError e) {
        if (i > 100) throw e;
        Thread.sleep(200);
      }
    }
    Collection collection = new Collection(COLLECTION, new Date(), SearchClusterComponent.DEFAULT, 1000, null);
    // The collection is created in SolrCloud from its solr params and only then put in the store,
    // so the service can resolve it by name when an aggregation targets it.
    collection.solrParams.name = COLLECTION;
    collection.solrParams.numShards = 1;
    solr.createCollection(collection.solrParams);
    injector.getInstance(CollectionStore.class).putItem(COLLECTION, collection);
    events = searchClusters.getSolrServer(COLLECTION);
    client = injector.getInstance(ClientComponent.class).getResourceClient(SignalAggregatorClientResource.class).get();
  }

  @AfterClass
  public static void stop() throws Exception {
    try {
      solr.deleteCollection(COLLECTION, true);
    } finally {
      service.stop();
    }
  }

  private static void index(String... json) throws Exception {
    for (String doc : json) {
      SolrInputDocument input = new SolrInputDocument();
      input.addField("id", UUID.randomUUID().toString());
      // Test JSON is written with single quotes; they are swapped for double quotes before
      // parsing, so field values cannot contain a quote of their own.
      Map<String, Object> fields = MAPPER.readValue(doc.replace('\'', '"'), HashMap.class);
      for (Map.Entry<String, Object> field : fields.entrySet()) {
        input.addField(field.getKey(), field.getValue());
      }
      // Each event gets a fresh random id, and the single commit after the loop makes the whole
      // batch searchable before any aggregation reads it.
      events.add(input);
    }
    events.commit();
  }

  private static SolrDocumentList query(String q) throws Exception {
    // Sorting by the random ids gives no meaningful order, only a repeatable one across calls.
    return events.query(new SolrQuery(q).setSort("id", SolrQuery.ORDER.asc)).getResults();
  }

  private static AggregationType type(String json) throws Exception {
    return MAPPER.readValue(json.replace('\'', '"'), AggregationType.class);
  }

  /** The HTTP status of a call, for the error answers. */
  private static int status(String method, String path, String body) throws Exception {
    HttpURLConnection connection = service.open("/v1/aggregator/" + path);
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // setDoOutput must come before getOutputStream; getResponseCode then completes the request,
      // and it returns error codes instead of throwing.
      connection.getOutputStream().write(body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
    return connection.getResponseCode();
  }

  @Test
  public void definitionsAreCreatedListedReadUpdatedAndDeleted() throws Exception, RESTError {
    final AggregationType type = type("{'id':'crud','groupingFields':['doc_id_s']}");
    client.postAggregation(type);
    // Posting a definition whose id already exists is a conflict, so the answer is 409.
    assertEquals(409, status("POST", "aggregations", "{'id':'crud'}"));
    // Besides the new definition, the list must already hold a sessionize definition, which a
    // later test runs without posting it.
    assertTrue(client.listAggregations().containsAll(Arrays.asList("crud", "sessionize")));
    assertEquals(type, client.getAggregation("crud"));
    type.sort = "timestamp_tdt desc";
    client.updateAggregation("crud", type);
    assertEquals("timestamp_tdt desc", client.getAggregation("crud").sort);
    client.deleteAggregation("crud");
    // After the delete, both reading and updating the id answer 404, so an update does not create
    // a missing definition.
    assertEquals(404, status("GET", "aggregations/crud", null));
    assertEquals(404, status("PUT", "aggregations/crud", "{'id':'crud'}"));
  }

  @Test
  public void storedAggregationRunsSyncAndWritesOneResultPerGroupThenItsOutputIsDeleted() throws Exception, RESTError {
    // Two groups of three events: d1 has q_s a, a, b and t_i 10, 20, 30; d2 has q_s c, c, d and
    // t_i 10, 30, 50.
    index("{'doc_id_s':'d1','q_s':'a','t_i':10}", "{'doc_id_s':'d1','q_s':'a','t_i':20}", "{'doc_id_s':'d1','q_s':'b','t_i':30}",
        "{'doc_id_s':'d2','q_s':'c','t_i':10}", "{'doc_id_s':'d2','q_s':'c','t_i':30}", "{'doc_id_s':'d2','q_s':'d','t_i':50}");
    // The middle aggregate has an unknown type; the run below must still finish, and the two known
    // aggregates must still produce their fields.
    client.postAggregation(type("{'id':'docs','selectQuery':'doc_id_s:*','groupingFields':['doc_id_s'],'aggregates':["
        + "{'type':'topk','sourceFields':['q_s'],'targetField':'q_s','params':{'k':1}},"
        + "{'type':'nosuch','targetField':'x'},"
        + "{'type':'quantiles','sourceFields':['t_i'],'targetField':'t_d','params':{'quantiles':2}}]}"));

    // The third argument is the aggregation time in epoch milliseconds, and "true" makes the call
    // wait, so the status returned is already final.
    AggregationStatus status = client.execDefinedAggregation(COLLECTION, "docs", "1500000000000", "4", "true", null, null);
    assertEquals("finished", status.getState());
    assertEquals(COLLECTION, status.getOutputCollection());
    assertEquals(1500000000000L, status.getAggregationTime());
    // Six events are read, and two documents are written, one for each doc_id_s value.
    assertEquals(6, ((Number) status.getAdditionalProperties().get("input")).intValue());
    assertEquals(2, ((Number) status.getAdditionalProperties().get("output")).intValue());

    SolrDocumentList results = query("aggr_id_s:docs");
    assertEquals(2, results.size());
    Map<Object, SolrDocument> byDoc = new HashMap<>();
    for (SolrDocument result : results) byDoc.put(result.getFirstValue("doc_id_s"), result);
    SolrDocument d1 = byDoc.get("d1");
    // Worked case for d1: three events give count_i 3; top 1 of q_s is "a" (twice) over "b"
    // (once); quantiles 2 over 10, 20, 30 gives 10, 20 and 30 in fields 0.t_d, 1.t_d and 2.t_d.
    assertEquals(3, d1.getFirstValue("count_i"));
    assertEquals(Arrays.asList("a"), d1.getFieldValues("values.q_s"));
    assertEquals(10.0, d1.getFirstValue("0.t_d"));
    assertEquals(20.0, d1.getFirstValue("1.t_d"));
    assertEquals(30.0, d1.getFirstValue("2.t_d"));
    // In d2, c occurs twice and d once, so c is the single top value.
    assertEquals("c", byDoc.get("d2").getFirstValue("values.q_s"));
    assertEquals(status.getJobId(), d1.getFirstValue("aggr_job_id_s"));
    // Each result carries the job id and the aggregation time passed in, as its timestamp.
    assertEquals(new Date(1500000000000L), d1.getFirstValue("timestamp_tdt"));

    assertEquals("finished", client.getJobStatus(COLLECTION, "docs").get("state"));
    // the job endpoints are stateful: this instance now owns the job
    assertNotNull(injector.getInstance(CuratorComponent.class).get().checkExists().forPath("/stateful-jobs/aggregator/docs"));
    // Deleting the job's output removes only that job's result documents; the six source events
    // remain.
    client.deleteJobOutput(COLLECTION, "docs", status.getJobId());
    assertEquals(0, query("aggr_id_s:docs").size());
    assertEquals(6, query("doc_id_s:*").size());
  }

  @Test
  public void sessionizeTagsEachUsersEventsWithSessions() throws Exception, RESTError {
    // u1 has events at 10:00, 10:10 and 12:00, and u2 has one at 10:05. The checks below expect
    // u1's first two events to share a session, the 12:00 event to start a new one, and u2 to get
    // a session of its own.
    index("{'user_id_s':'u1','timestamp_tdt':'2020-01-01T10:00:00Z','seq_i':1}", "{'user_id_s':'u1','timestamp_tdt':'2020-01-01T10:10:00Z','seq_i':2}",
        "{'user_id_s':'u1','timestamp_tdt':'2020-01-01T12:00:00Z','seq_i':3}", "{'user_id_s':'u2','timestamp_tdt':'2020-01-01T10:05:00Z','seq_i':4}");
    assertEquals("finished", client.execDefinedAggregation(COLLECTION, "sessionize", null, null, "true", null, null).getState());
    Map<Object, Object> sessions = new HashMap<>();
    for (SolrDocument event : query("user_id_s:*")) sessions.put(event.getFirstValue("seq_i"), event.getFirstValue("session_id_s"));
    assertEquals(sessions.get(1), sessions.get(2));
    assertNotEquals(sessions.get(1), sessions.get(3));
    assertNotEquals(sessions.get(1), sessions.get(4));
    // All four events are tagged in place with a session id, and no aggregate documents carry the
    // sessionize id.
    assertEquals(4, query("session_id_s:*").size());
    assertEquals(0, query("aggr_id_s:sessionize").size());
  }

  @Test
  public void adHocAggregationRunsInTheBackgroundAndReportsItsStatus() throws Exception, RESTError {
    index("{'adhoc_s':'x'}", "{'adhoc_s':'x'}", "{'adhoc_s':'y'}");
    // The definition is sent as a raw JSON tree and is not stored; it is only run against the
    // collection.
    ObjectNode body = (ObjectNode) MAPPER.readTree("{\"id\":\"adhoc\",\"selectQuery\":\"adhoc_s:*\",\"groupingFields\":[\"adhoc_s\"]}");
    AggregationStatus status = client.execUndefinedAggregation(COLLECTION, null, "1", null, null, body, null);
    assertEquals("adhoc", status.getAggregation().id);
    String state = status.getState();
    // Polls up to 100 times at 100 ms while the job reports running; if the first status is
    // already final, the loop does not run.
    for (int i = 0; i < 100 && state.equals("running"); i++) {
      Thread.sleep(100);
      state = (String) client.getJobStatus(COLLECTION, "adhoc").get("state");
    }
    assertEquals("finished", state);
    // The two grouping values x and y give two result documents.
    assertEquals(2, query("aggr_id_s:adhoc").size());
    // A finished job is no longer listed for the collection, but this instance's worker status,
    // keyed by host and port, still reports it under collection:id.
    assertTrue(client.listJobs(COLLECTION).isEmpty());
    Map<String, Map<String, Object>> worker = client.getWorkerStatus().get("127.0.0.1:" + PORT);
    assertEquals("finished", worker.get(COLLECTION + ":adhoc").get("state"));
    // Both an unknown job in a known collection and an unknown collection answer 404.
    assertEquals(404, status("GET", "jobs/" + COLLECTION + "/nosuch", null));
    assertEquals(404, status("POST", "jobs/nosuch/adhoc?sync=true", null));
  }
}
