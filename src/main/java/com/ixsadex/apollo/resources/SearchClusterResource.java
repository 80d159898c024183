/*
 * Lists the search clusters held in SearchClusterStore and reports Solr system information for a
 * cluster's nodes. getSystemInfo gets the cluster's Solr client and walks the map of node names to
 * URLs that the client reports. It calls the InfoAPI of each chosen node and returns the answers
 * keyed by node name.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.solr.client.InfoAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The search clusters of the search cluster store, and the system information of their Solr nodes.
 */
@Singleton
@ServiceName("search-clusters")
@Path("/search-clusters")
public class SearchClusterResource extends CuratorRegisteredResource implements SearchClusterClientResource {

  private final SearchClusterStore store;
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SearchClusterResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore, ConfigurationComponent config,
                               ServletContext context, SearchClusterStore store, SearchClusterComponent searchClusterComponent) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.store = store;
    this.searchClusterComponent = searchClusterComponent;
  }

  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<SearchCluster> listSearchClusters() throws RESTError {
    return store.getItems();
  }

  @Override
  @GET
  @Path("{id}/info")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String id, @QueryParam("node") String node,
                                                       @QueryParam("all") @DefaultValue("false") boolean all) throws RESTError {
    SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(id);
    // A TreeMap, so nodes come back sorted by name whatever order getNodes gives.
    Map<String, InfoAPI.SystemInfo> info = new TreeMap<>();
    for (Map.Entry<String, String> solrNode : solrClient.getNodes().entrySet()) {
      // With no node parameter every node qualifies; with one, only the node of that name
      // qualifies, and an unknown name yields an empty map.
      if (node == null || node.equals(solrNode.getKey())) {
        try {
          info.put(solrNode.getKey(), solrClient.getInfoAPI(solrNode.getValue()).getSystemInfo());
        } catch (Exception e) {
          // One failing node fails the whole request with a 500, and whatever was already gathered
          // is not returned.
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not get the system information of Solr node "
              + solrNode.getKey(), e);
        }
        // Without all=true the loop stops after the first qualifying node has answered, which by
        // default is the first node getNodes iterates, or else the named node. all=true asks every
        // qualifying node.
        if (!all) {
          break;
        }
      }
    }
    return info;
  }
}
