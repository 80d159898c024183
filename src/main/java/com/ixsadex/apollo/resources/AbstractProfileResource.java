/*
 * Serves a collection's profiles, each an alias stored with a pipeline id, through one ItemStore
 * of JSON strings whose path is built from pathSegment. The constructor builds the store without a
 * ZooKeeper client, and Guice then calls initStore, so the store can be used only once injection
 * has finished. Every request first goes through params, which answers 404 for an unknown
 * collection and yields the map that fills the {collection} part of the store path. Subclasses
 * resolve aliases through dereferencePipelineAlias.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the profile resources of a collection: a profile maps an alias to a pipeline id. The profiles are
 * stored in ZooKeeper under {@code /collections/<collection><pathSegment>/<alias>}.
 */
public abstract class AbstractProfileResource extends CuratorRegisteredResource {
  private final CollectionComponent collectionComponent;
  /**
   * Reads and writes strings with the given Jackson mapper; for a pathSegment of "/p" its path
   * template is "/collections/{collection}/p".
   */
  private final ItemStore<String> profiles;

  public AbstractProfileResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                 ConfigurationComponent config, ServletContext context,
                                 CollectionComponent collectionComponent, ClientComponent clientComponent,
                                 MetricRegistry metricRegistry, ObjectMapper mapper, String pathSegment) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.collectionComponent = collectionComponent;
    // the ZooKeeper client is handed over by initStore
    profiles = new ItemStore<String>(null, metricRegistry, "/collections/{collection}" + pathSegment,
        ItemReaders.newJacksonReader(mapper, String.class), ItemWriters.newJacksonWriter(mapper, String.class));
  }

  /**
   * Method injection runs after the constructor and gives the store its client, so the store must
   * not be used before this call.
   */
  @Inject
  void initStore(CuratorComponent curator) {
    profiles.init(curator);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, String> listProfiles(@PathParam("collection") String collectionId) throws RESTError {
    Map<String, Object> params = params(collectionId);
    // A TreeMap, so the answer is sorted by alias.
    Map<String, String> result = new TreeMap<String, String>();
    for (String alias : profiles.listItems(params)) {
      ItemReadStore.ItemAndVersion<String> pipelineId = profiles.getItem(alias, params);
      // An alias that is listed but comes back absent when read is left out, and the listing does
      // not fail.
      if (pipelineId.isPresent()) {
        result.put(alias, pipelineId.get());
      }
    }
    return result;
  }

  @PUT
  @Path("{alias}")
  @Consumes(MediaType.TEXT_PLAIN)
  public void addProfile(@PathParam("collection") String collectionId, @PathParam("alias") String alias, String pipelineId)
      throws RESTError {
    // The plain-text body is the pipeline id; the Jackson writer stores it as a JSON string.
    profiles.putItem(alias, params(collectionId), pipelineId);
  }

  /**
   * The pipeline id of the alias in the collection, absent when the collection has no such profile.
   */
  protected Optional<String> dereferencePipelineAlias(String collectionId, String alias) throws RESTError {
    ItemReadStore.ItemAndVersion<String> pipelineId = profiles.getItem(alias, params(collectionId));
    // Only the value is kept; the store version is dropped.
    return pipelineId.isPresent() ? Optional.of(pipelineId.get()) : Optional.<String>absent();
  }

  private Map<String, Object> params(String collectionId) throws RESTError {
    // Checked before any store access, so every endpoint answers 404 for an unknown collection.
    if (!collectionComponent.hasCollection(collectionId)) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection " + collectionId);
    }
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("collection", collectionId);
    return params;
  }
}
