/*
 * Serves the default index pipeline as a template. getDefaultTemplate reads the pipeline stored
 * under IndexDefaultPipelineRegistrar.DEFAULT_PIPELINE_ID from the IndexPipelineStore and returns
 * it with the caller's pipelineId set through newId. Nothing is written here, so a client that
 * wants a new pipeline must store the result itself.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.index.IndexDefaultPipelineRegistrar;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.sun.jersey.spi.resource.Singleton;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Index pipeline templates: the stored default index pipeline, to be copied under a new id.
 */
@Singleton
@ServiceName("index-pipeline-templates")
@Path("/index-pipeline-templates")
public class IndexPipelineTemplateResource extends CuratorRegisteredResource implements IndexPipelineTemplateClientResource {

  private final IndexPipelineStore pipelineStore;

  @Inject
  public IndexPipelineTemplateResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                       ConfigurationComponent config, ServletContext context,
                                       IndexPipelineStore pipelineStore) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.pipelineStore = pipelineStore;
  }

  @Override
  @GET
  @Path("default")
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline getDefaultTemplate(@QueryParam("pipelineId") String pipelineId) throws RESTError {
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = pipelineStore.getItem(IndexDefaultPipelineRegistrar.DEFAULT_PIPELINE_ID);
    // If the default was never put in the store, the request is a 404 rather than an empty
    // template.
    if (!pipeline.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "The default index pipeline does not exist");
    }
    // The requested pipelineId goes to newId as given, including null when the query parameter is
    // absent.
    return pipeline.get().newId(pipelineId);
  }
}
