/*
 * Collects search-traffic metrics and document counts for collections from the Solr servers behind
 * them. For a collection it finds every Solr core that serves it, each active replica on SolrCloud
 * or the single core on a standalone server, and queries each core's MBean endpoint for
 * SearchHandler statistics. Request counts and total times are summed across cores, and across all
 * collections for the tracked totals, into a RequestsAndTime pair. Document counts come from a
 * match-all search that returns no rows.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.MBeanAPI;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Singleton
public class CollectionMetricHelper {
  private final SearchClusterComponent searchClusterComponent;
  private final CollectionComponent collectionComponent;
  private final ClientComponent client;

  /**
   * The MBean class name is matched as given, including its package prefix, as the Solr server reports it.
   */
  private static final String SEARCH_HANDLER = "org.apache.solr.handler.component.SearchHandler";

  @Inject
  public CollectionMetricHelper(SearchClusterComponent searchClusterComponent, CollectionComponent collectionComponent, ClientComponent client) {
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
    this.client = client;
  }

  /**
   * Totals across every collection the collection component lists; an exception from any one
   * collection aborts the whole sum.
   */
  public RequestsAndTime getTrackedCollectionSearchStats() throws Exception {
    long requests = 0;
    double totalTime = 0;
    Collection<com.ixsadex.apollo.common.models.Collection> collections = collectionComponent.listCollections();
    for (com.ixsadex.apollo.common.models.Collection collection : collections) {
      RequestsAndTime item = getAggregatedSearchStats(collection);
      requests += item.requests;
      totalTime += item.totalTime;
    }
    return new RequestsAndTime(requests, totalTime);
  }

  /**
   * Resolves the collection's search cluster and its client, then aggregates under the Solr
   * collection name, which can differ from the collection id.
   */
  public RequestsAndTime getAggregatedSearchStats(com.ixsadex.apollo.common.models.Collection collection)
      throws Exception {
    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    SolrClient solrClient = searchClusterComponent.getSolrClient(sc);

    return getAggregatedSearchStats(solrClient, collection.solrParams.name);
  }

  public RequestsAndTime getAggregatedSearchStats(SolrClient solrClient, String collection)
      throws Exception {
    long requests = 0;
    double totalTime = 0;

    // A Solr collection that does not exist yields zero requests and zero time instead of an
    // error.
    if (solrClient.collectionExists(collection)) {
      List<MBeanEndpointAndCore> instances = new ArrayList<MBeanEndpointAndCore>();
      if (solrClient instanceof SolrCloudClient) {
        // Get shard info
        Map<String, ZookeeperAPI.ShardInfo> shards = ((SolrCloudClient)solrClient).getCollectionInfo(collection).shards;
        // Only replicas whose state is "active" are queried, so down or recovering replicas add
        // nothing to the totals.
        for(Map.Entry<String, ZookeeperAPI.ShardInfo> shardEntry : shards.entrySet()) {
          for (Map.Entry<String, ZookeeperAPI.ReplicaInfo> replicaEntry : shardEntry.getValue().replicas.entrySet()) {
            if ("active".equals(replicaEntry.getValue().state)) {
              ZookeeperAPI.ReplicaInfo replica = replicaEntry.getValue();
              String baseUrl = replicaEntry.getValue().baseUrl;
              String core = replica.core;
              // A separate MBean client is built for each replica's base URL, because each core
              // reports only its own counters.
              MBeanAPI mbeanApi = new MBeanAPI(client.getJerseyClient(), client.getMetricRegistry(), baseUrl);
              instances.add(new MBeanEndpointAndCore(mbeanApi, core));
            }
          }
        }
      } else {
        // Get stats from only node, if standalone
        MBeanAPI mbeanApi = ((StandaloneSolrClient)solrClient).getMBeanAPI();
        // Any client that is not SolrCloud is cast to the standalone client, whose core is
        // addressed by the collection name itself.
        instances.add(new MBeanEndpointAndCore(mbeanApi, collection));
      }

      // Retrieve metrics for all candidate instances
      for (MBeanEndpointAndCore instance : instances) {
        // Every SearchHandler MBean on the core is included, so a core with several search
        // handlers reports the sum of all of them.
        Map<String, MBeanAPI.MBeanInfo> mbeans = instance.endpoint.getQueryMBeansOfClass(instance.core, SEARCH_HANDLER);
        for (Map.Entry<String, MBeanAPI.MBeanInfo> entry : mbeans.entrySet()) {
          MBeanAPI.MBeanStats stats = entry.getValue().stats;
          // Handlers without stats are skipped; for example, replicas reporting 10 and 5 requests
          // with 2.0 and 1.5 time give 15 requests and 3.5 total time.
          if (stats != null) {
            requests += stats.requests;
            totalTime += stats.totalTime;
          }
        }
      }
    }
    return new RequestsAndTime(requests, totalTime);
  }

  /**
   * Pairs an MBean endpoint with the core name to query on it, so cloud and standalone paths feed
   * the same metrics loop.
   */
  private static class MBeanEndpointAndCore {
    public MBeanAPI endpoint;
    public String core;
    public MBeanEndpointAndCore(MBeanAPI endpoint, String core) {
      this.endpoint = endpoint;
      this.core = core;
    }
  }

  public long getNumberOfDocuments(SolrClient solrClient, String solrCollectionName)
      throws SolrAPIException, IOException {
    // Match-all query with rows set to 0 and grouping turned off, so Solr returns only the hit
    // count in numFound, without any documents.
    SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(solrCollectionName, "*:*", "select");
    req.additionalParams.add("rows", "0");
    req.additionalParams.add("group", "false");
    return solrClient.getSearchAPI().doSearch(req).response.numFound;
  }

  /**
   * Immutable pair of a summed request count and the summed total time reported by Solr for those
   * requests.
   */
  public static class RequestsAndTime {
    public final long requests;
    public final double totalTime;
    public RequestsAndTime(long requests, double time) {
      this.requests = requests;
      this.totalTime = time;
    }
  }
}
