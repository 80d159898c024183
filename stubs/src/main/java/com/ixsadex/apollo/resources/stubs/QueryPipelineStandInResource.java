/*
 * STAND-IN: the query pipeline, query profile and query pipeline template services are not part of this program.
 * This small stand-in serves their client interfaces, keeping pipelines and profiles in memory only, so that
 * collections get their default query pipeline and profile.
 */
package com.ixsadex.apollo.resources.stubs;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Stand-in query pipeline service (see the note at the top): query pipelines by id, each collection's profiles
 * (alias to pipeline id), and the "search-defaults" template, which has no stages since no query stages exist here.
 */
@Singleton
@ServiceName("query-pipelines")
@Path("/query-pipelines")
public class QueryPipelineStandInResource extends CuratorRegisteredResource
    implements QueryPipelineClientResource, QueryProfileClientResource, QueryPipelineTemplateClientResource {

  private static final Pipeline SEARCH_DEFAULTS = new Pipeline("search-defaults");
  private final Map<String, Pipeline> pipelines = new ConcurrentHashMap<>();
  private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();

  @Inject
  public QueryPipelineStandInResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                      ConfigurationComponent config, ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
  }

  @Override
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline createPipeline(Pipeline pipeline) throws RESTError {
    if (!pipeline.id.isPresent()) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "The pipeline has no id");
    }
    if (pipelines.putIfAbsent(pipeline.getId(), pipeline) != null) {
      throw new RESTError(Response.Status.CONFLICT, Errors.General, "Query pipeline '" + pipeline.getId() + "' exists");
    }
    return pipeline;
  }

  @Override
  @GET
  @Path("templates/search-defaults")
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline getSearchDefaultsTemplate(@QueryParam("pipelineId") String pipelineId) {
    return SEARCH_DEFAULTS.newId(pipelineId);
  }

  @Override
  @GET
  @Path("profiles/{collection}")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, String> listProfiles(@PathParam("collection") String collectionId) {
    Map<String, String> collectionProfiles = profiles.get(collectionId);
    return collectionProfiles == null ? Collections.<String, String>emptyMap() : collectionProfiles;
  }

  /**
   * Points the collection's alias at an existing pipeline.
   */
  @Override
  @PUT
  @Path("profiles/{collection}/{alias}")
  @Consumes(MediaType.TEXT_PLAIN)
  public void addProfile(@PathParam("collection") String collectionId, @PathParam("alias") String alias, String pipelineId)
      throws RESTError {
    if (!pipelines.containsKey(pipelineId)) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Query pipeline '" + pipelineId + "' does not exist");
    }
    profiles.putIfAbsent(collectionId, new ConcurrentHashMap<String, String>());
    profiles.get(collectionId).put(alias, pipelineId);
  }
}
