/*
 * Runs against a live SolrCloud. It creates a randomly named collection with one shard and one
 * replica before the tests and deletes it afterwards, checking it is gone. The tests use the
 * Collections API for listing, existence, cluster state and reload, and CoreAdminAPI on the
 * replica's node for core status and reload. They also read that node through StandaloneSolrClient
 * and CollectionMetricHelper, and check that a Solr error arrives as a SolrAPIException carrying
 * Solr's message.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Collections and core admin calls against the running SolrCloud (ZooKeeper from -Dsolr.zkHost, default 127.0.0.1:9983).
 */
public class SolrCloudClientTest {

  static final String ZK_HOST = System.getProperty("solr.zkHost", "127.0.0.1:9983");
  /**
   * Eight hex characters of a random UUID, so each run uses a new collection name.
   */
  static final String NAME = "solrcloudclienttest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
  /**
   * One Jersey client and one registry are shared by every API object the tests create.
   */
  static final Client jersey = Client.create();
  static final MetricRegistry metrics = new MetricRegistry();
  static SolrCloudClient client;

  @BeforeClass
  public static void createCollection() throws Exception {
    client = new SolrCloudClient(jersey, metrics, ZK_HOST, "apollo");
    // One shard with one replica, so shard1 has exactly one replica, which the tests take with
    // iterator().next().
    client.createCollection(new CollectionsAPI.CreateCollectionCmd(NAME, 1, 1));
  }

  @AfterClass
  public static void deleteCollection() throws Exception {
    client.deleteCollection(NAME, true);
    // Deletion is checked both through the collection list and through collectionExists.
    assertFalse(client.collectionsAPI.listCollections().contains(NAME));
    assertFalse(client.collectionExists(NAME));
    client.close();
  }

  @Test
  public void listsReloadsAndReadsClusterStatus() throws Exception {
    assertTrue(client.collectionsAPI.listCollections().contains(NAME));
    assertTrue(client.collectionExists(NAME));

    ZookeeperAPI.ClusterState state = client.collectionsAPI.getClusterState(NAME);
    // The cluster state must report as many live nodes as the client's live-node cache holds.
    assertEquals(client.getSolrLiveNodesCache().getLiveNodes().size(), state.liveNodes.size());
    ZookeeperAPI.ReplicaInfo replica = client.getCollectionInfo(NAME).shards.get("shard1").replicas.values().iterator().next();
    assertEquals("active", replica.state);
    // The single replica must sit on the node that the Collections API talks to.
    assertEquals(client.collectionsAPI.getBaseUri(), replica.baseUrl);

    client.collectionsAPI.reloadCollection(NAME);
  }

  @Test
  public void readsCoreStatusAndReloadsCore() throws Exception {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("commit", "true");
    // commit=true makes both documents visible at once, so the core reports 2 for numDocs and
    // maxDocs.
    client.collectionsAPI.doPostRequest("/" + NAME + "/update", params, "[{\"id\":\"1\"},{\"id\":\"2\"}]");

    String core = client.getCollectionInfo(NAME).shards.get("shard1").replicas.values().iterator().next().core;
    CoreAdminAPI coreAdmin = new CoreAdminAPI(jersey, metrics, client.collectionsAPI.getBaseUri());
    CoreAdminAPI.SolrCoreStatus status = coreAdmin.getCoreStatus(core);
    assertEquals(core, status.name);
    assertEquals(2, status.index.numDocs);
    assertEquals(2, status.index.maxDocs);

    coreAdmin.reloadCore(core);
    assertTrue(coreAdmin.getAllCoreStatus().status.containsKey(core));

    // the same node seen as a standalone Solr: its collections are its cores
    StandaloneSolrClient standalone = new StandaloneSolrClient(jersey, metrics, client.collectionsAPI.getBaseUri());
    assertTrue(standalone.collectionExists(core));
    assertFalse(standalone.collectionExists(core + "_nope"));
    // Null dependencies are enough for the two calls used here.
    CollectionMetricHelper stats = new CollectionMetricHelper(null, null, null);
    // The request count is read before the document count query, which must add exactly one
    // request.
    long requests = stats.getAggregatedSearchStats(standalone, core).requests;
    assertEquals(2, stats.getNumberOfDocuments(standalone, core));
    assertEquals(requests + 1, stats.getAggregatedSearchStats(standalone, core).requests);
  }

  @Test
  public void solrErrorComesBackWithSolrsMessage() throws Exception {
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd(NAME + "_x", 1, 1);
    // The config set does not exist, so Solr rejects the create and the NAME_x collection is never
    // made.
    cmd.collectionConfigName = "no_such_config";
    try {
      client.createCollection(cmd);
      fail();
    } catch (SolrAPIException e) {
      assertEquals("Can not find the specified config set: no_such_config", e.getMessage());
    }
  }
}
