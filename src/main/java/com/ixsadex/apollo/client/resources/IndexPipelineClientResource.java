/*
 * Client-side JAX-RS view of the index pipeline service. Four POST methods share the path
 * {id}/collections/{collection}/index and differ only in the media type they consume: pipeline
 * documents, CSV, JSON, or any other application or text type as raw bytes. JAX-RS dispatches
 * among them by the request Content-Type. The debug path returns the documents after each stage
 * instead of just the final output. In every indexing method simulate defaults to false, echo to
 * true and bufferDocsForSolr to false when the query parameter is absent.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface for the index pipeline service: pipelines are created under
 * "/index-pipelines", and documents are sent through pipeline {id} into collection {collection}.
 */
@ServiceName("index-pipelines")
@Path("/index-pipelines")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IndexPipelineClientResource {

  /**
   * POST to the root with the pipeline as the JSON body; the service answers with a Pipeline.
   */
  @POST
  Pipeline createPipeline(Pipeline pipeline) throws RESTError, IOException;

  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/vnd.ixsadex-document;qs=0.9", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  List<PipelineDocument> indexPipelineDocument(@PathParam("id") String pipelineId,
                                               @PathParam("collection") String collectionId,
                                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                               @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                               @QueryParam("eventsCollection") String eventsCollection,
                                               @QueryParam("eventsPipeline") String eventsPipeline,
                                               @QueryParam("eventTypes") String eventTypes,
                                               List<PipelineDocument> documents,
                                               @Context RequestParams params) throws RESTError, IOException;

  /**
   * CSV input arrives as an unparsed stream. Unlike the document variant, this method adds stageId
   * and skipParsing, and skipParsing defaults to false.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes("text/csv")
  @Produces({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  List<PipelineDocument> indexCsv(@PathParam("id") String pipelineId,
                                  @PathParam("collection") String collectionId,
                                  @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                  @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                  @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                  @QueryParam("eventsCollection") String eventsCollection,
                                  @QueryParam("eventsPipeline") String eventsPipeline,
                                  @QueryParam("eventTypes") String eventTypes,
                                  @QueryParam("stageId") String stageId,
                                  @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                  @Context RequestParams params,
                                  InputStream entityStream) throws RESTError, IOException;

  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({MediaType.APPLICATION_JSON, "text/json"})
  @Produces({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  List<PipelineDocument> indexJson(@PathParam("id") String pipelineId,
                                   @PathParam("collection") String collectionId,
                                   @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                   @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                   @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                   @QueryParam("eventsCollection") String eventsCollection,
                                   @QueryParam("eventsPipeline") String eventsPipeline,
                                   @QueryParam("eventTypes") String eventTypes,
                                   @QueryParam("stageId") String stageId,
                                   @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                   @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
                                   @Context RequestParams params,
                                   InputStream entityStream) throws RESTError, IOException;

  /**
   * Catch-all for the remaining application and text types. JAX-RS prefers the more specific media
   * types of the other methods, so this method only receives bodies that none of them consume.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  List<PipelineDocument> indexBytes(@PathParam("id") String pipelineId,
                                    @PathParam("collection") String collectionId,
                                    @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                    @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                    @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                    @QueryParam("eventsCollection") String eventsCollection,
                                    @QueryParam("eventsPipeline") String eventsPipeline,
                                    @QueryParam("eventTypes") String eventTypes,
                                    @QueryParam("stageId") String stageId,
                                    @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                    @Context RequestParams params,
                                    InputStream entityStream) throws RESTError, IOException;

  /**
   * Takes the same parameters as the document indexing method but posts to the debug path and
   * returns an IndexPipelineDebugResponse. The entity is consumed only as vendor documents or
   * JSON.
   */
  @POST
  @Path("{id}/collections/{collection}/debug")
  @Consumes({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON})
  @Produces({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  IndexPipelineDebugResponse debugPipelineDocument(@PathParam("id") String pipelineId,
                                                   @PathParam("collection") String collectionId,
                                                   @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                   @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                                   @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                                   @QueryParam("eventsCollection") String eventsCollection,
                                                   @QueryParam("eventsPipeline") String eventsPipeline,
                                                   @QueryParam("eventTypes") String eventTypes,
                                                   List<PipelineDocument> documents,
                                                   @Context RequestParams params) throws RESTError, IOException;

  /**
   * The documents that went into one stage of a debugged run, and what the stage saw.
   */
  class StageAndDocs {
    /**
     * Identifies the stage whose input and outcome this entry records, with its type in stageType.
     */
    public String stageId;
    public String stageType;
    /**
     * Free-form map of what the stage saw, passed through as JSON.
     */
    public Map<String, Object> context;
    /**
     * Holds a stage failure message; a stage without one leaves it as it is.
     */
    public String error;
    /**
     * Starts as an empty list, so an entry with no documents serializes as [] rather than null.
     */
    public List<PipelineDocument> docs = new ArrayList<PipelineDocument>();
  }

  /**
   * A debugged run: the output of each stage in order, and the pipeline's final output.
   */
  class IndexPipelineDebugResponse {
    /**
     * One entry per stage in pipeline order, so a document's path through the pipeline can be read
     * top to bottom.
     */
    public List<StageAndDocs> stages = new ArrayList<StageAndDocs>();
    /**
     * The final output of the pipeline, separate from the per-stage lists and empty by default.
     */
    public List<PipelineDocument> docs = new ArrayList<PipelineDocument>();
  }
}
