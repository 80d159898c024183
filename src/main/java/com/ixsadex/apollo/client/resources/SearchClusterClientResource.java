package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.InfoAPI;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the search cluster service: the Solr installations collections live in.
 */
@ServiceName("search-clusters")
@Path("/search-clusters")
@Produces(MediaType.APPLICATION_JSON)
public interface SearchClusterClientResource {

  /**
   * Every search cluster the service knows. The clusters are returned as a collection, not keyed
   * by id.
   */
  @GET
  Collection<SearchCluster> listSearchClusters() throws RESTError;

  /**
   * System information of the search cluster's Solr nodes, keyed by node name: of the given node only, else of
   * every node when all is true, else of one node.
   */
  @GET
  @Path("{id}/info")
  Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String id, @QueryParam("node") String node,
                                                @QueryParam("all") @DefaultValue("false") boolean all) throws RESTError;
}
