/*
 * Client-side JAX-RS view of a collection's index profiles, always scoped by the {collection} path
 * segment. A profile alias is read with GET and set with a plain-text PUT. Indexing then posts to
 * {alias}/index, where the service resolves the alias to its pipeline. The same defaults as the
 * pipeline resource apply: simulate false, echo true, bufferDocsForSolr false. Every indexing call
 * here also carries an AuthorizationContext through @Context.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the index profiles of a collection: each profile maps an alias to an index pipeline
 * id, and documents sent to a profile go through that pipeline.
 */
@ServiceName("index-profiles")
@Path("/collections/{collection}/index-profiles")
@Produces(MediaType.APPLICATION_JSON)
public interface IndexProfileClientResource {

  /** The profiles of the collection: alias to pipeline id. */
  @GET
  Map<String, String> listProfiles(@PathParam("collection") String collectionId) throws RESTError, IOException;

  /** Points the alias at the pipeline id (the plain-text body). */
  @PUT
  @Path("{alias}")
  @Consumes(MediaType.TEXT_PLAIN)
  void addProfile(@PathParam("collection") String collectionId, @PathParam("alias") String alias, String pipelineId)
      throws RESTError, IOException;

  /**
   * Structured documents as the entity. Unlike the pipeline resource, these vendor types carry no
   * qs factor, so they rank equally with the other produced types.
   */
  @POST
  @Path("{alias}/index")
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  List<PipelineDocument> indexPipelineDocument(@PathParam("collection") String collectionId,
                                               @PathParam("alias") String alias,
                                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                               @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                               @QueryParam("eventsCollection") String eventsCollection,
                                               @QueryParam("eventsPipeline") String eventsPipeline,
                                               @QueryParam("eventTypes") String eventTypes,
                                               List<PipelineDocument> documents,
                                               @Context RequestParams params,
                                               @Context AuthorizationContext context) throws RESTError, IOException;

  /**
   * A single method covers JSON, CSV and every other application or text type. It passes the
   * Content-Type header as a MediaType parameter, so the service dispatches on the format that the
   * pipeline resource splits into separate methods. The body is an unparsed stream, and stageId,
   * skipParsing and autoDetectFormat are absent here.
   */
  @POST
  @Path("{alias}/index")
  @Consumes({MediaType.APPLICATION_JSON, "text/json", "text/csv", "application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  List<PipelineDocument> index(@PathParam("collection") String collectionId,
                               @PathParam("alias") String alias,
                               @HeaderParam("Content-Type") MediaType contentType,
                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                               @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                               @QueryParam("eventsCollection") String eventsCollection,
                               @QueryParam("eventsPipeline") String eventsPipeline,
                               @QueryParam("eventTypes") String eventTypes,
                               InputStream entityStream,
                               @Context RequestParams params,
                               @Context AuthorizationContext context) throws RESTError, IOException;

  @POST
  @Path("{alias}/debug")
  @Consumes({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON})
  IndexPipelineClientResource.IndexPipelineDebugResponse debug(@PathParam("collection") String collectionId,
                                                               @PathParam("alias") String alias,
                                                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                                               @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                                               @QueryParam("eventsCollection") String eventsCollection,
                                                               @QueryParam("eventsPipeline") String eventsPipeline,
                                                               @QueryParam("eventTypes") String eventTypes,
                                                               List<PipelineDocument> documents,
                                                               @Context RequestParams params,
                                                               @Context AuthorizationContext context) throws RESTError, IOException;
}
