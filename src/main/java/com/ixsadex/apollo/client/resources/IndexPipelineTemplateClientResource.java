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
 * JAX-RS client interface of the index pipeline templates: pipelines to copy under a new id.
 */
@ServiceName("index-pipeline-templates")
@Path("/index-pipeline-templates")
@Produces(MediaType.APPLICATION_JSON)
public interface IndexPipelineTemplateClientResource {

  /**
   * The default index pipeline, under the given id.
   */
  @GET
  @Path("default")
  Pipeline getDefaultTemplate(@QueryParam("pipelineId") String pipelineId) throws RESTError;
}
