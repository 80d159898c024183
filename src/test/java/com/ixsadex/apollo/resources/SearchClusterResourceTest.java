package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.service.TestWebService;
import com.ixsadex.apollo.solr.client.InfoAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search cluster service and service:// calls in the web service as Jetty starts it from web.xml, with the
 * SolrCloud and ZooKeeper at 127.0.0.1 (service data under a namespace of its own).
 */
public class SearchClusterResourceTest {
  /**
   * The millisecond suffix keeps each run's stored clusters apart from those of earlier runs on
   * the same ZooKeeper.
   */
  private static final String NAMESPACE = "apollo-test-search-clusters-" + System.currentTimeMillis();
  private static final int PORT = 8790;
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
  public void listsTheDefaultSearchClusterAndItsSystemInfo() throws Throwable {
    SearchClusterClientResource client = service.injector.getInstance(ClientComponent.class).getResourceClient(SearchClusterClientResource.class).get();
    // the default search cluster is stored once the service has started
    Collection<SearchCluster> clusters = new ArrayList<>();
    // Polls at most 100 times, 100 ms apart (about ten seconds), and stops at the first non-empty
    // list; if the cluster never shows up, the size check below fails with 0.
    for (int i = 0; i < 100 && clusters.isEmpty(); i++) {
      Thread.sleep(100);
      clusters = client.listSearchClusters();
    }
    assertEquals(1, clusters.size());
    SearchCluster cluster = clusters.iterator().next();
    assertEquals("default", cluster.getId());
    assertTrue(cluster.isCloud());

    // A null node name asks for every node, keyed by node name; the last check passes one node
    // name and expects exactly the same key set back.
    Map<String, InfoAPI.SystemInfo> info = client.getSystemInfo("default", null, true);
    assertTrue(info.containsKey("127.0.0.1:8983_solr"));
    InfoAPI.SystemInfo node = info.get("127.0.0.1:8983_solr");
    assertEquals("http://127.0.0.1:8983/solr", node.baseUrl);
    assertTrue(node.hostInfo.totalPhysicalMemorySize > 0);
    assertTrue(node.jvminfo.memoryInfo.raw.max > 0);
    assertEquals(info.keySet(), client.getSystemInfo("default", "127.0.0.1:8983_solr", false).keySet());
  }

  @Test
  public void serviceCallReturnsTheServicesAnswer() throws Exception {
    CallParams params = new CallParams();
    params.uri = "service://introspect/introspect";
    Map<String, Object> result = service.injector.getInstance(CallFactory.class).buildCall(params).execute();
    assertEquals(200, result.get("status"));
    assertTrue(String.valueOf(result.get("mimeType")).startsWith("application/json"));
    // The entity comes back as a raw JSON string, so it is parsed here and its name field is
    // compared with the resource class's full name.
    assertEquals(IntrospectionResource.class.getName(),
        ObjectMapperFactory.create().readTree((String) result.get("entity")).get("name").getTextValue());
  }
}
