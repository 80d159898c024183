/*
 * Exposes indexing and debugging under a collection's index profiles by resolving a profile alias
 * to an index pipeline id and forwarding the call to the Jersey-managed IndexPipelineResource.
 * Each endpoint follows the same order: dereference the alias through the inherited
 * dereferencePipelineAlias, answer 404 if no pipeline id comes back, check the caller's
 * AuthorizationContext against that pipeline id and collection, answer 403 on refusal, and only
 * then delegate. The two POST methods on {alias}/index share a path and differ only in the media
 * types they consume, so the request's Content-Type decides which one runs.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.ExtraMediaTypes;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.sun.jersey.api.core.ResourceContext;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import shaded.org.codehaus.jackson.map.ObjectMapper;

@Singleton
@ServiceName("index-profiles")
@Path("/collections/{collection}/index-profiles")
public class IndexProfileResource extends AbstractProfileResource implements IndexProfileClientResource {
  /**
   * Injected by Jersey and used on each request to obtain the IndexPipelineResource instance that
   * the call is delegated to.
   */
  @Context
  private ResourceContext rc;

  @Inject
  public IndexProfileResource(
    CuratorServiceRegistryComponent serviceRegistry,
    HistoryStore historyStore,
    ConfigurationComponent config,
    ServletContext context,
    CollectionComponent collectionComponent,
    ClientComponent clientComponent,
    MetricRegistry metricRegistry,
    ObjectMapper mapper
  ) throws Exception {
    // The trailing string is the path segment handed to the shared profile base class; the other
    // dependencies go to it unchanged and none are stored in this class.
    super(
      serviceRegistry,
      historyStore,
      config,
      context,
      collectionComponent,
      clientComponent,
      metricRegistry,
      mapper,
      "/index-profiles"
    );
  }

  @Override
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Path("{alias}/index")
  @Consumes({"application/vnd.ixsadex-document;qs=0.9", "application/vnd.solr-document"})
  @Produces({ "application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document" })
  public List<PipelineDocument> indexPipelineDocument(
      @PathParam("collection") String collectionId,
      @PathParam("alias") String pipelineAlias,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      List<PipelineDocument> documents,
      @Context RequestParams params,
      @Context AuthorizationContext context) throws RESTError, IOException {

    // The alias is resolved before any authorization check, so an unknown alias yields 404 even
    // for a caller who would be refused access.
    Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

    if (pipelineId.isPresent()) {
      // Permission is checked against the resolved pipeline id, not the alias, under the pipeline
      // resource's operation name indexPipelineDocument.
      if (context.isAuthorized(IndexPipelineClientResource.class, "indexPipelineDocument", pipelineId.get(), collectionId)) {
        IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);
        // Query flags pass through unchanged; with no query string, simulate and bufferDocsForSolr
        // are false and echo is true, per the declared defaults.
        return pipelineResource.indexPipelineDocument(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection, eventsPipeline, eventTypes, documents, params);
      } else {
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General, "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No Pipeline with alias: '" + pipelineAlias + "'");
    }
  }

  /**
   * Raw-body variant of the same endpoint: the body stays a stream and the parser is chosen from
   * the Content-Type header. CSV and raw byte uploads are still checked under the
   * indexPipelineDocument permission.
   */
  @Override
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Path("{alias}/index")
  @Consumes({ MediaType.APPLICATION_JSON, "text/json", "text/csv", "application/*", "text/*" })
  @Produces({ "application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document" })
  public List<PipelineDocument> index(
      @PathParam("collection") String collectionId,
      @PathParam("alias") String pipelineAlias, @HeaderParam("Content-Type") MediaType contentType,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      InputStream entityStream,
      @Context RequestParams params,
      @Context AuthorizationContext context) throws RESTError, IOException {

    Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

    if (pipelineId.isPresent()) {
      if (context.isAuthorized(IndexPipelineClientResource.class, "indexPipelineDocument", pipelineId.get(), collectionId)) {
        IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);

        // Dispatch on the request content type: CSV, JSON, or raw bytes for anything else
        if (contentType != null && contentType.isCompatible(ExtraMediaTypes.TEXT_CSV_TYPE)) {
          return pipelineResource.indexCsv(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection, eventsPipeline, eventTypes, params.getFirst("stageId"), Boolean.valueOf(params.getFirst("skipParsing", "false")), params, entityStream);

        } else if (contentType != null && (contentType.isCompatible(MediaType.APPLICATION_JSON_TYPE) || contentType.isCompatible(ExtraMediaTypes.TEXT_JSON_TYPE))) {
          // Only this branch passes autoDetectFormat: absent it defaults to true, but any supplied
          // value other than true, ignoring case, turns it off.
          return pipelineResource.indexJson(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection, eventsPipeline, eventTypes, params.getFirst("stageId"), Boolean.valueOf(params.getFirst("skipParsing", "false")), Boolean.valueOf(params.getFirst("autoDetectFormat", "true")), params, entityStream);
        } else {
          // A missing Content-Type header leaves contentType null, which fails both checks above
          // and sends the body here as raw bytes.
          return pipelineResource.indexBytes(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection, eventsPipeline, eventTypes, params.getFirst("stageId"), Boolean.valueOf(params.getFirst("skipParsing", "false")), params, entityStream);
        }
      } else {
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General, "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No Pipeline with alias: '" + pipelineAlias + "'");
    }
  }

  @Override
  @POST
  @Path("{alias}/debug")
  @Consumes({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON})
  @Produces({"application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document"})
  public IndexPipelineClientResource.IndexPipelineDebugResponse debug(
      @PathParam("collection") String collectionId,
      @PathParam("alias") String pipelineAlias,
      @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      @QueryParam("echo") @DefaultValue("true") Boolean echo,
      @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection,
      @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes,
      List<PipelineDocument> documents,
      @Context RequestParams params,
      @Context AuthorizationContext context) throws RESTError, IOException {

    Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

    if (pipelineId.isPresent()) {
      if (context.isAuthorized(IndexPipelineClientResource.class, "debugPipelineDocument", pipelineId.get(), collectionId)) {
        IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);
        return pipelineResource.debugPipelineDocument(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection, eventsPipeline, eventTypes, documents, params);
      } else {
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General, "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No Pipeline with alias: '" + pipelineAlias + "'");
    }

  }
}
