package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the query profiles of a collection (alias to query pipeline id), part of the query
 * pipeline service.
 */
@ServiceName("query-pipelines")
@Path("/query-pipelines")
@Produces(MediaType.APPLICATION_JSON)
public interface QueryProfileClientResource {

  /**
   * The collection's profiles, as a map from alias to query pipeline id.
   */
  @GET
  @Path("profiles/{collection}")
  Map<String, String> listProfiles(@PathParam("collection") String collectionId) throws RESTError;

  /**
   * Points the alias at a pipeline. The pipeline id is sent as a plain-text body, not as JSON.
   */
  @PUT
  @Path("profiles/{collection}/{alias}")
  @Consumes(MediaType.TEXT_PLAIN)
  void addProfile(@PathParam("collection") String collectionId, @PathParam("alias") String alias, String pipelineId)
      throws RESTError;
}
