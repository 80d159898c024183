/*
 * Declares one JSON call that posts a pipeline definition to the query pipeline service and gets a
 * pipeline back.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.Pipeline;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the query pipeline service.
 */
@ServiceName("query-pipelines")
@Path("/query-pipelines")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface QueryPipelineClientResource {

  /**
   * The given pipeline is sent as the JSON request body.
   */
  @POST
  Pipeline createPipeline(Pipeline pipeline) throws RESTError;
}
