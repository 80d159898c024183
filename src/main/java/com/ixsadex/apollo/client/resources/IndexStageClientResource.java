/*
 * Describes one REST call as a Java method, so a JAX-RS client proxy can build the request from
 * the annotations alone.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the index stage service: runs documents through one stored stage instance.
 */
@ServiceName("index-stages")
@Path("/index-stages")
public interface IndexStageClientResource {

  /**
   * Request and response may each use the vendor document type or JSON. The id picks the stored
   * stage and the collection fills the second path segment, e.g. instances/s1/c1/test.
   */
  @POST
  @Path("instances/{id}/{collection}/test")
  @Consumes({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON})
  @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON})
  List<PipelineDocument> testStage(@PathParam("id") String id, @PathParam("collection") String collectionId,
                                   List<PipelineDocument> docs) throws RESTError, IOException;
}
