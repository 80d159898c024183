/*
 * Serves index-stage metrics and a test endpoint that runs documents through one configured stage
 * for a collection. Metrics are read from the shared MetricRegistry and filtered by name; the test
 * path loads the stage config from the inherited store, turns it into a live stage through
 * IndexCamelPipeline, checks that the collection exists, and then feeds each document to the
 * stage, gathering outputs in a collector. The pipeline instance is both handed to the base class
 * and kept here for those direct stage calls.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IndexStageClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.TypeUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.AbstractStage;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentCollector;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import shaded.org.codehaus.jackson.map.ObjectMapper;

@Singleton
@ServiceName("index-stages")
@Path("/index-stages")
public class IndexStageResource extends AbstractStageResource implements IndexStageClientResource {
  /**
   * Shared registry whose full metric map getStageMetrics scans by name prefix.
   */
  private final MetricRegistry registry;
  private final IndexCamelPipeline camel;
  private final CollectionComponent collectionComponent;

  @Inject
  public IndexStageResource(
    IndexCamelPipeline camel,
    IndexStageConfigStore store,
    CuratorServiceRegistryComponent serviceRegistry,
    HistoryStore historyStore,
    ConfigurationComponent config,
    ServletContext context,
    MetricRegistry registry,
    ObjectMapper mapper,
    CollectionComponent collectionComponent
  ) throws Exception {
    super(
      camel,
      store,
      serviceRegistry,
      historyStore,
      config,
      mapper,
      context
    );
    this.registry = registry;
    this.camel = camel;
    this.collectionComponent = collectionComponent;
  }

  /**
   * Returns the metrics for one stage type sorted by name; an unknown type simply matches nothing
   * and gives an empty map.
   */
  @GET
  @Path("{type}/metrics")
  @Produces({"application/json"})
  public Map<String, Metric> getStageMetrics(@PathParam("type") String type) throws RESTError {
    Map<String, Metric> metrics = new TreeMap<>();
    // MetricRegistry.name joins its parts with dots, so type csv gives prefix stages.index.csv.
    // and negative prefix stages.index.csv.stage.; a metric stages.index.csv.docs is kept while
    // stages.index.csv.stage.s1.docs is dropped.
    String prefix = MetricRegistry.name("stages", "index", type) + ".";
    // Excluding this longer prefix drops names such as stages.index.<type>.stage.*, keeping only
    // type-level metrics. Both prefixes end with the separator, so type "foo" leaves "foobar" out.
    String negativePrefix = MetricRegistry.name("stages", "index", type, "stage") + ".";
    // The registry's whole metric map is scanned on every call, so cost grows with all registered
    // metrics, not only this type's.
    for (Map.Entry<String, Metric> entry : registry.getMetrics().entrySet()) {
      // keep the type-level metrics, skip the per-stage ones
      if (entry.getKey().startsWith(prefix)
          && !entry.getKey().startsWith(negativePrefix)) {
        metrics.put(entry.getKey(), entry.getValue());
      }
    }
    return metrics;
  }

  /**
   * Runs the given documents through a single stage without a full pipeline. Failures are reported
   * in a fixed order: unknown stage id, then a config that yields no usable stage, then an unknown
   * collection, each as 404.
   */
  @Override
  @POST
  @Path("instances/{id}/{collection}/test")
  @Consumes({"application/vnd.ixsadex-document;qs=0.9", "application/json", "application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document;qs=0.9", "application/json"})
  public List<PipelineDocument> testStage(
    @PathParam("id") String id,
    @PathParam("collection") String collectionId,
    List<PipelineDocument> docs
  ) throws RESTError, IOException {
    ItemReadStore.ItemAndVersion<StageConfig> stageConfig = store.getItem(id);
    if (!stageConfig.isPresent()) {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage, "Stage '" + id + "' does not exist");
    }
    // When the Optional is absent the method falls through to the 404 at the end, whose message
    // prints the ItemAndVersion holder.
    Optional<AbstractStage> stage = TypeUtils.castable(camel.getStage(stageConfig.get()));
    if (stage.isPresent()) {
      // The collection is checked only after the stage resolves, so an unknown stage is reported
      // ahead of an unknown collection.
      Optional<Collection> collection = collectionComponent.getCollection(collectionId);
      if (!collection.isPresent()) {
        throw new RESTError(ClientResponse.Status.NOT_FOUND, Errors.General, "Unknown collection " + collectionId);
      }

      try {
        // One collector gathers output for all documents, so the response merges what every input
        // produced into a single list.
        PipelineDocumentCollector collector = new PipelineDocumentCollector();
        for (PipelineDocument doc : docs) {
          // Documents are sent one at a time, each with a single collection entry naming the
          // path's collection; an empty list sends nothing.
          camel.sendToStage(stage.get(), stageConfig.get(), doc, IndexCamelPipeline.DEFAULT_CALLBACK, Collections.singletonMap("collection", collectionId), collector);
        }
        return collector.getDocuments();
      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
      }
    }
    throw new RESTError(ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage, "No stage found matching config '" + stageConfig
      + "'");
  }
}
