package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.Pipeline;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the query pipeline templates, part of the query pipeline service.
 */
@ServiceName("query-pipelines")
@Path("/query-pipelines")
@Produces(MediaType.APPLICATION_JSON)
public interface QueryPipelineTemplateClientResource {

  /**
   * The "search-defaults" template pipeline, under the given id.
   */
  @GET
  @Path("templates/search-defaults")
  Pipeline getSearchDefaultsTemplate(@QueryParam("pipelineId") String pipelineId) throws RESTError;
}
