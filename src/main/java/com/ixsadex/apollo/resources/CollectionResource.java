/*
 * Serves the collections under /collections. Listing, create, overwrite and delete are handed
 * straight to CollectionManager, while metrics are computed here. getCollectionMetrics resolves
 * the collection through CollectionComponent and gets a Solr client for its search cluster. It
 * reads request and document counts through CollectionMetricHelper, then asks the node of each
 * core found by activeCores for that core's status through CoreAdminAPI. Any failure while
 * gathering the figures becomes one 500 RESTError.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.CoreAdminAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;
import com.sun.jersey.spi.resource.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The collections: their metadata and the figures of their Solr collections; creating, overwriting and deleting
 * them goes through the {@link CollectionManager}.
 */
@Singleton
@ServiceName("collections")
@Path("/collections")
public class CollectionResource extends CuratorRegisteredResource implements CollectionClientResource {

  private final CollectionManager collectionManager;
  private final CollectionComponent collectionComponent;
  private final SearchClusterComponent searchClusterComponent;
  private final CollectionMetricHelper metricHelper;
  private final ClientComponent clientComponent;

  @Inject
  public CollectionResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                            ConfigurationComponent config, ServletContext context, CollectionManager collectionManager,
                            CollectionComponent collectionComponent, SearchClusterComponent searchClusterComponent,
                            CollectionMetricHelper metricHelper, ClientComponent clientComponent) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.collectionManager = collectionManager;
    this.collectionComponent = collectionComponent;
    this.searchClusterComponent = searchClusterComponent;
    this.metricHelper = metricHelper;
    this.clientComponent = clientComponent;
  }

  /**
   * Every collection: the service's own callers reach this over HTTP, without the headers that grant permissions,
   * so the list is not narrowed by the context.
   */
  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<Collection> getCollections(@Context AuthorizationContext context) throws RESTError {
    return collectionManager.getCollections();
  }

  /**
   * Documents and search requests over the collection, the index size summed over its active cores, and requests
   * per second over the longest uptime of those cores.
   */
  @Override
  @GET
  @Path("{id}/metrics")
  @Produces(MediaType.APPLICATION_JSON)
  public CollectionMetrics getCollectionMetrics(@PathParam("id") String collectionId) throws RESTError {
    // An unknown id is a 404 before any Solr call is made.
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection '" + collectionId + "' does not exist");
    }
    // The Solr collection is found by the collection's searchClusterId and the name in its
    // solrParams, which need not equal the collection id.
    SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.get().searchClusterId);
    String solrName = collection.get().solrParams.name;
    CollectionMetrics metrics = new CollectionMetrics();
    try {
      metrics.requestCount = metricHelper.getAggregatedSearchStats(solrClient, solrName).requests;
      metrics.documentCount = metricHelper.getNumberOfDocuments(solrClient, solrName);
      // Largest uptime across the cores, used as the time base for qps.
      long uptime = 0;
      for (Map.Entry<String, String> core : activeCores(solrClient, solrName).entrySet()) {
        // Each core's status is read from the node that hosts it, using the base URL that
        // activeCores paired with the core name.
        CoreAdminAPI.SolrCoreStatus status = new CoreAdminAPI(clientComponent.getJerseyClient(),
            clientComponent.getMetricRegistry(), core.getValue()).getCoreStatus(core.getKey());
        // sizeInBytes starts from the CollectionMetrics default and adds every core, so each
        // active replica of a shard is counted.
        metrics.sizeInBytes += status.index.sizeInBytes;
        uptime = Math.max(uptime, status.uptime);
      }
      // With no core reporting uptime the rate stays 0 rather than dividing by zero; for example,
      // 5000 requests and a largest uptime of 10000 give 5000 * 1000.0 / 10000 = 500.0.
      metrics.qps = uptime > 0 ? metrics.requestCount * 1000.0 / uptime : 0;
    } catch (Exception e) {
      // Solr, ZooKeeper and reading failures all end here as a 500 that carries the cause.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
          "Could not get the metrics of collection '" + collectionId + "'", e);
    }
    return metrics;
  }

  /**
   * @return core name to the base URL of its node
   */
  private static Map<String, String> activeCores(SolrClient solrClient, String solrName) throws Exception {
    Map<String, String> cores = new HashMap<>();
    // For SolrCloud the cores come from the collection info: every replica of every shard whose
    // state is "active". Other replicas add neither size nor uptime.
    if (solrClient instanceof SolrCloudClient) {
      for (ZookeeperAPI.ShardInfo shard : ((SolrCloudClient) solrClient).getCollectionInfo(solrName).shards.values()) {
        for (ZookeeperAPI.ReplicaInfo replica : shard.replicas.values()) {
          if ("active".equals(replica.state)) {
            cores.put(replica.core, replica.baseUrl);
          }
        }
      }
    } else {
      // Outside SolrCloud the Solr collection name is taken as the core name on the first node the
      // client lists; with no nodes, next() throws and the caller answers 500.
      cores.put(solrName, solrClient.getNodes().values().iterator().next());
    }
    return cores;
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Collection createCollection(Collection collection) throws RESTError {
    return collectionManager.createCollection(collection).get();
  }

  @PUT
  @Path("{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Collection overwriteCollection(@PathParam("id") String collectionId,
                                        @QueryParam("version") @DefaultValue("-1") int version,
                                        Collection collection) throws RESTError {
    // version defaults to -1 when the query parameter is absent and is passed to the manager
    // unchanged.
    return collectionManager.overwriteCollection(collectionId, version, collection).get();
  }

  /**
   * @param solr also delete the Solr collection
   * @param purge passed to the callbacks that disable the collection's features
   */
  @DELETE
  @Path("{id}")
  public void deleteCollection(@PathParam("id") String collectionId,
                               @QueryParam("solr") @DefaultValue("false") boolean solr,
                               @QueryParam("purge") @DefaultValue("false") boolean purge,
                               @QueryParam("version") @DefaultValue("-1") int version) throws RESTError {
    collectionManager.deleteCollection(collectionId, solr, purge, version);
  }
}
