package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.SolrCallBuilder;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.service.TestWebService;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shaded.org.apache.solr.client.solrj.SolrQuery;
import shaded.org.apache.solr.common.SolrInputDocument;

/**
 * The default search cluster at startup, and the per-collection Solr access over it, against the running SolrCloud.
 */
public class SearchClusterComponentTest {
  /**
   * If the solr.zkHost system property is unset, a SolrCloud on the local machine at port 9983 is
   * used.
   */
  static final String ZK_HOST = System.getProperty("solr.zkHost", "127.0.0.1:9983");
  static final String NAMESPACE = "test-search-clusters-" + UUID.randomUUID();
  /**
   * A collection name such as "sctest_" plus the first 8 hex digits of a dash-free UUID, so
   * parallel or leftover runs don't share a collection.
   */
  static final String ID = "sctest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
  /**
   * Counted down once by WaitsForSolr; start() waits on it for at most 60 seconds.
   */
  static final CountDownLatch solrReady = new CountDownLatch(1);
  static TestWebService service;
  static Injector injector;
  static SearchClusterComponent searchClusters;
  static Collection collection;

  /** Waits for the default search cluster like the components that log and report to Solr. */
  public static class WaitsForSolr {
    @WhenReady
    public void init(SearchClusterComponent.DefaultSolrClient solr) {
      solrReady.countDown();
    }
  }

  @BeforeClass
  public static void start() throws Exception, RESTError {
    Properties props = new Properties();
    props.setProperty("com.ixsadex.apollo.solr.zkHost", ZK_HOST);
    service = TestWebService.start(NAMESPACE, props, true, new AbstractModule() {
      @Override
      protected void configure() {
        Multibinder.newSetBinder(binder(), CallBuilder.class).addBinding().to(SolrCallBuilder.class);
      }
    });
    injector = service.injector;
    // what the classpath scan would create
    injector.getInstance(CollectionStore.class);
    injector.getInstance(CollectionComponent.class);
    injector.getInstance(SearchClusterStore.class);
    searchClusters = injector.getInstance(SearchClusterComponent.class);
    // WaitsForSolr is obtained last; if its callback doesn't fire within 60 seconds, the assert
    // below fails the whole class setup.
    injector.getInstance(WaitsForSolr.class);
    assertTrue(solrReady.await(60, TimeUnit.SECONDS));

    // The collection points at the default search cluster, and its Solr name is its ID with a
    // single shard. It is stored first and then created through the default cluster's client,
    // which is cast to SolrCloudClient because the default cluster is a cloud one, as the first
    // test checks.
    collection = new Collection(ID, new Date(), SearchClusterComponent.DEFAULT, 200, null);
    collection.solrParams.name = ID;
    collection.solrParams.numShards = 1;
    injector.getInstance(CollectionStore.class).putItem(ID, collection);
    ((SolrCloudClient) searchClusters.getSolrClientForSearchCluster(SearchClusterComponent.DEFAULT)).createCollection(collection.solrParams);
  }

  @AfterClass
  public static void stop() throws Exception, RESTError {
    // The finally block stops the service even when deleting the collection fails.
    try {
      ((SolrCloudClient) searchClusters.getSolrClientForSearchCluster(SearchClusterComponent.DEFAULT)).deleteCollection(ID, true);
    } finally {
      service.stop();
    }
  }

  @Test
  public void startupStoresTheConfiguredDefaultSearchCluster() throws Exception {
    SearchCluster stored = injector.getInstance(SearchClusterStore.class).getItem(SearchClusterComponent.DEFAULT).get();
    // The stored default cluster must carry exactly the zkHost handed to the service as a
    // property.
    assertEquals(ZK_HOST, stored.connectString);
    assertTrue(stored.isCloud());
  }

  @Test
  public void solrCallReturnsSolrsAnswer() throws Exception {
    CallParams params = new CallParams();
    params.uri = "solr://" + ID + "/select?q=*:*&rows=0";
    Map<String, Object> result = injector.getInstance(CallFactory.class).buildCall(params).execute();
    assertEquals("application/xml", result.get("mimeType"));
    assertTrue((String) result.get("entity"), ((String) result.get("entity")).contains("<result name=\"response\" numFound=\""));

    // A POST to /update with commit=true adds a document with id "posted", which a direct query
    // must then find exactly once.
    CallParams post = new CallParams();
    post.uri = "solr://" + ID + "/update?commit=true";
    post.method = CallMethod.POST;
    post.entity = "<add><doc><field name=\"id\">posted</field></doc></add>";
    injector.getInstance(CallFactory.class).buildCall(post).execute();
    assertEquals(1, searchClusters.getSolrServer(ID).query(new SolrQuery("id:posted")).getResults().getNumFound());
    // Deleting and committing "posted" matters because the other test expects exactly 3 documents
    // in this shared collection, whatever order the tests run in.
    searchClusters.getSolrServer(ID).deleteById("posted");
    searchClusters.getSolrServer(ID).commit();
  }

  @Test
  public void searchStatsGrowAfterTwoQueriesAndDocumentCountMatchesIndexed() throws Exception {
    CollectionMetricHelper helper = injector.getInstance(CollectionMetricHelper.class);
    SolrClient solrClient = searchClusters.getSolrClient(searchClusters.getSearchCluster(collection));
    // Documents go through the buffering server with the collection's commitWithin, so they are
    // not visible at once.
    BufferingSolrServer buffer = searchClusters.getBufferingSolrServer(ID);
    for (int i = 0; i < 3; i++) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", "doc" + i);
      buffer.add(doc, searchClusters.getCommitWithin(ID));
    }
    long count = 0;
    // The loop polls up to 100 times with 100 ms sleeps, about 10 seconds, and stops as soon as
    // the count reaches 3.
    for (int i = 0; i < 100 && count < 3; i++) {
      Thread.sleep(100);
      count = helper.getNumberOfDocuments(solrClient, ID);
    }
    assertEquals(3, count);

    // Two direct queries between the two snapshots must raise the request count by exactly 2 and
    // the total time by more than zero.
    CollectionMetricHelper.RequestsAndTime before = helper.getTrackedCollectionSearchStats();
    searchClusters.getSolrServer(ID).query(new SolrQuery("*:*"));
    searchClusters.getSolrServer(ID).query(new SolrQuery("id:doc1"));
    CollectionMetricHelper.RequestsAndTime after = helper.getTrackedCollectionSearchStats();
    assertEquals(before.requests + 2, after.requests);
    assertTrue(after.totalTime > before.totalTime);
  }
}
