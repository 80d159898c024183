/*
 * Manages the lifecycle of search collections by keeping the collection metadata in the collection
 * store consistent with a Solr collection and with default query and index pipelines. Creating or
 * overwriting a collection first makes sure the Solr collection exists, then stores the metadata,
 * then bootstraps the pipelines through REST resource clients. Because pipelines are handled last,
 * a pipeline failure is reported after the metadata is already saved. Deletion disables each
 * default feature through its HTTP callback, flushes the search-cluster cache for the id, deletes
 * the metadata, and only then removes the Solr collection if asked.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileClientResource;
import com.ixsadex.apollo.common.PipelineConstants;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and injected, so this singleton keeps no mutable state of its own;
 * concurrent calls share only the injected stores, clients and Solr.
 */
@Singleton
public class CollectionManager {
  private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

  private final CollectionStore collectionStore;
  private final SearchClusterComponent searchClusterComponent;
  private final ConfigurationComponent config;
  private final FeatureStore featureStore;
  private final CallFactory callFactory;
  private final ClientComponent clientComponent;
  /**
   * Accepts one or more ASCII letters, digits, underscores or hyphens, so "sales_2-eu" passes
   * while "sales eu" or an empty id is rejected.
   */
  private static final Pattern VALID_COLLECTION_NAME = Pattern.compile("^[A-Za-z0-9_-]+$");

  @Inject
  public CollectionManager(CollectionStore collectionStore,
                           SearchClusterComponent searchClusterComponent,
                           FeatureStore featureStore,
                           CallFactory callFactory,
                           ConfigurationComponent config,
                           ClientComponent clientComponent) {
    this.collectionStore = collectionStore;
    this.searchClusterComponent = searchClusterComponent;
    this.featureStore = featureStore;
    this.callFactory = callFactory;
    this.clientComponent = clientComponent;
    this.config = config;
  }

  public List<Collection> getCollections() {
    return collectionStore.getItems();
  }

  public ItemReadStore.ItemAndVersion<Collection> getCollection(String collectionId) {
    return collectionStore.getItem(collectionId);
  }

  /**
   * Creates a collection with the given Collection model. Also provisions a Solr collection,
   * if a matching collection does not already exist.
   * @param collection the collection to create
   * @throws RESTError if the collection could not be created
   */
  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection) throws RESTError {
    // Delegates with createPipelines set to true, so callers of this overload always get the
    // default query and index pipelines bootstrapped.
    return createCollection(collection, true);
  }

  /**
   * Creates a collection with the given Collection model. Also provisions a Solr collection,
   * if a matching collection does not already exist.
   * @param collection the collection to create
   * @param createPipelines if true, create default query and index pipelines
   * @throws RESTError if the collection could not be created
   */
  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection, boolean createPipelines) throws RESTError {
    // A random UUID such as "3f2a...-...-..." has only hex digits and hyphens, so a generated id
    // always passes the name check below.
    if (collection.id == null) {
      collection = collection.newId(UUID.randomUUID().toString());
    }

    // Validation happens before any Solr or store call, so an invalid name leaves nothing behind.
    if (!VALID_COLLECTION_NAME.matcher(collection.id).matches()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.InvalidName, "Collection " + collection.id);
    }

    // Falls back to the configured Solr commitWithin only when the caller gave none; an explicit
    // value is kept.
    if (collection.commitWithin == null) {
      collection.commitWithin = config.solrCommitWithin;
    }

    // check for the presence of the Solr collection before persisting our metadata
    maybeCreateSolrCollection(collection);
    // Metadata is stored only after Solr provisioning succeeds, so a Solr failure leaves no
    // metadata; a store failure here, however, leaves an already created Solr collection in place.
    // Any defaults filled in by maybeCreateSolrCollection (Solr name, shard count, replication
    // factor) are part of what gets stored.
    int newVersion = collectionStore.putItem(collection.id, collection, -99, true);

    if (createPipelines) {
      try {
        ensureQueryPipelineExists(collection.id);
        ensureIndexPipelineExists(collection.id);
      } catch (RESTError | IOException e) {
        // The metadata is already persisted at this point, so the error says the collection exists
        // and only the pipeline step failed; callers retrying should expect the collection to be
        // present.
        throw new RESTError(
            Response.Status.INTERNAL_SERVER_ERROR,
            CollectionErrors.Unknown,
            "Collection " + collection.id + " created successfully, but failed to create default pipelines", e);
      }
    }

    return ItemReadStore.ItemAndVersion.of(collection, newVersion);
  }

  /**
   * Overwrites the collection metadata, creating the Solr collection if it does not exist.
   * @param collectionId the collection to modify
   * @param collection the collection to update
   * @throws RESTError if the collection could not be overwritten
   */
  public ItemReadStore.ItemAndVersion<Collection> overwriteCollection(String collectionId, int version, Collection collection) throws RESTError {
    // A null id in the body is allowed and takes the URL id; only a differing non-null id is
    // rejected with 400.
    if (collection.id != null && !collection.id.equals(collectionId)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "ID in entity does not match ID in URL");
    }

    collection = collection.newId(collectionId);

    maybeCreateSolrCollection(collection);
    // Unlike createCollection there is no flag here, so an overwrite always ensures both default
    // pipelines after the store accepts the given version.
    int newVersion = collectionStore.putItem(collectionId, collection, version);

    try {
      ensureQueryPipelineExists(collection.id);
      ensureIndexPipelineExists(collection.id);
    } catch (RESTError | IOException e) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          CollectionErrors.Unknown,
          "Collection " + collection.id + " updated successfully, but failed to create default pipelines", e);
    }

    return ItemReadStore.ItemAndVersion.of(collection, newVersion);
  }

  /**
   * Delete a collection entity and optionally delete the associated Solr collection.
   * @param collectionId the collection to delete
   * @param deleteFromSolr if true, delete the underlying Solr collection as well
   * @throws RESTError if the collection could not be deleted
   */
  public void deleteCollection(String collectionId, Boolean deleteFromSolr, Boolean purge, int version) throws RESTError {
    // The collection is loaded first because its features, search cluster and Solr parameters
    // drive every later step.
    ItemReadStore.ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);
    if (!collection.isPresent()) {
      LOG.debug("The Collection with id '{}' does not exist", collectionId);
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
                          "The Collection with id '" + collectionId + "' does not exist");
    }

    // Only default features that are also present on this collection are disabled; others are
    // skipped.
    for (FeatureSpec spec : featureStore.listDefaultFeatures()) {
      Optional<Feature> feature = collection.get().getFeature(spec.name);
      if (feature.isPresent()) {
        // run it as disabled first to disable the feature
        feature.get().enabled = false;
        // The feature object from the loaded collection is modified in place, with enabled false
        // and the purge flag added to its params, before it is sent as the callback body.
        feature.get().params.put("purge", purge);
        try {
          runCallbackForFeature(spec.callback, feature.get());
        } catch (Throwable e) {
          // Callback failures are logged and swallowed so a broken feature cannot block deletion,
          // at the cost of possibly leaving that feature's data behind.
          LOG.error("Error while disabling feature " + feature.get().name + " for collection " + collectionId +
              ". Attempting to continue deleting this collection, but some data may be inconsistent", e);
        }
      }
    }
    // Flushing happens before the metadata delete, so cached lookups for this id are cleared even
    // if the delete below then fails on a version mismatch.
    searchClusterComponent.flushCollectionId(collection.get().id);
    collectionStore.deleteItem(collection.get().id, version);

    // Solr removal runs after the metadata is already deleted. A failure, like standalone mode,
    // reaches the caller as a RESTError.
    if (deleteFromSolr) {
      try {
        // Solr configs are deleted along with the collection only when the collection did not name
        // an explicit config set.
        boolean deleteConfigs = (collection.get().solrParams.collectionConfigName == null);

        SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.get().searchClusterId);

        // Only a SolrCloud client can drop collections; the standalone RESTError thrown in the
        // else branch is caught by the catch below and rethrown as a 500 with the generic message.
        if (solrClient instanceof SolrCloudClient) {
          ((SolrCloudClient) solrClient).deleteCollection(collection.get().solrParams.name, deleteConfigs);
        } else {
          throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode,
              "Deleting collections in standalone Solr server is not supported");
        }
      } catch (Exception e) {
        // By now the metadata is already gone, so a failure here leaves an orphaned Solr
        // collection that callers have to handle.
        String message = "Could not delete collection with id '" + collectionId + "' from Solr";
        LOG.warn(message, e);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown, message, e);
      }
    }

  }

  /**
   * Creates the Solr collection in the underlying cluster, if necessary
   * @param collection the collection to provision
   * @throws RESTError if a Solr collection could not be created
   */
  private void maybeCreateSolrCollection(Collection collection) throws RESTError {
    // Mutates collection.solrParams in place, so the defaults it fills in are visible to the
    // caller and get persisted afterwards.
    boolean needToCreate = false;
    // Without an explicit Solr name the collection id is used, so id "orders" maps to Solr
    // collection "orders".
    if (collection.solrParams.name == null) {
      collection.solrParams.name = collection.id;
    }

    SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.searchClusterId);
    final boolean exists;
    try {
      // Any error from the existence check becomes a 500 and stops creation, since it is unknown
      // whether the collection exists.
      exists = solrClient.collectionExists(collection.solrParams.name);
    } catch (Exception e) {
      String message = "Could not check if collection " + collection.solrParams.name + " exists in Solr";
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, message, e);
    }

    if (!exists) {
      needToCreate = true;
    }

    // collections can only be created in Cloud mode
    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    // A standalone cluster is only an error when creation is needed; an existing Solr collection
    // on a standalone server is accepted unchanged.
    if (needToCreate && !sc.isCloud()) {
      throw new RESTError(
          Response.Status.BAD_REQUEST,
          CollectionErrors.UnsupportedOperationInNonCloudMode,
          "Creating collections in standalone Solr server is not supported");
    } else if (needToCreate) {
      // This cast holds because the branch above has already ruled out a non-cloud cluster.
      SolrCloudClient solrCloudClient = (SolrCloudClient) solrClient;

      if (collection.solrParams.numShards == null) {
        // One shard per live node by default: with 3 live nodes numShards becomes 3, and with 0
        // live nodes it becomes 1 so the create call still gets a positive count.
        int numNodes = solrCloudClient.getSolrLiveNodesCache().getLiveNodes().size();
        if (numNodes == 0) {
          // assume one node until a node joins the cluster
          numNodes = 1;
        }
        collection.solrParams.numShards = numNodes;
      }

      // Replication factor defaults to 1, that is a single copy of each shard, unless the caller
      // set one.
      if (collection.solrParams.replicationFactor == null) {
        collection.solrParams.replicationFactor = 1;
      }

      try {
        solrCloudClient.createCollection(collection.solrParams);
      } catch (Exception e) {
        LOG.warn("Could not create collection in Solr", e);
        // Solr API errors with a message pass that message through to the caller; every other
        // failure gets the generic text.
        if (e instanceof SolrAPIException && e.getMessage() != null) {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e.getMessage(), e);
        } else {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not create collection in Solr", e);
        }
      }
    }
  }

  /**
   * Idempotent per collection: it creates a pipeline and profile only when no profile named
   * "default" exists, so repeated creates or overwrites do not duplicate them.
   */
  private void ensureQueryPipelineExists(String collectionId) throws RESTError, IOException {
    LOG.info("Creating query pipeline for Collection " + collectionId);

    Optional<QueryPipelineClientResource> maybeQueryPipelineClient =
        clientComponent.getResourceClient(QueryPipelineClientResource.class);
    Optional<QueryProfileClientResource> maybeQueryProfileClient =
        clientComponent.getResourceClient(QueryProfileClientResource.class);
    Optional<QueryPipelineTemplateClientResource> maybeQueryTemplateClient =
        clientComponent.getResourceClient(QueryPipelineTemplateClientResource.class);

    // All three resource clients are required; if any one is unavailable, bootstrapping fails with
    // a 500 instead of creating a partial setup.
    if (maybeQueryPipelineClient.isPresent() && maybeQueryProfileClient.isPresent() && maybeQueryTemplateClient.isPresent()) {
      QueryPipelineClientResource pipelineClient = maybeQueryPipelineClient.get();
      QueryProfileClientResource profileClient = maybeQueryProfileClient.get();
      QueryPipelineTemplateClientResource templateClient = maybeQueryTemplateClient.get();
      if (!profileClient.listProfiles(collectionId).containsKey("default")) {
        // The template is requested under the collection's default pipeline id from
        // PipelineConstants, so the pipeline name can be derived from the collection id.
        Pipeline pipeline = templateClient.getSearchDefaultsTemplate(PipelineConstants.getDefaultPipelineForCollection(collectionId));
        Pipeline createdPipeline = pipelineClient.createPipeline(pipeline);
        LOG.info("Created Query Pipeline " + createdPipeline.getId() + " for Collection " + collectionId);
        // The profile is created last and links "default" to the template pipeline's id, so a
        // failure before this line leaves no default profile and the next call will try again.
        profileClient.addProfile(collectionId, "default", pipeline.getId());
      }
    } else {
      String error = "Could not bootstrap pipelines/profiles for Collection '" + collectionId + "'";
      LOG.error(error);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown, error);
    }
  }

  /**
   * Mirrors ensureQueryPipelineExists for indexing, using the index profile, pipeline and template
   * clients and the generic default template.
   */
  private void ensureIndexPipelineExists(String collectionId) throws RESTError, IOException {
    LOG.info("Creating index pipeline for Collection " + collectionId);
    Optional<IndexPipelineClientResource> maybeIndexPipelineClient =
        clientComponent.getResourceClient(IndexPipelineClientResource.class);
    Optional<IndexProfileClientResource> maybeIndexProfileClient =
        clientComponent.getResourceClient(IndexProfileClientResource.class);
    Optional<IndexPipelineTemplateClientResource> maybeIndexTemplateClient =
        clientComponent.getResourceClient(IndexPipelineTemplateClientResource.class);

    if (maybeIndexPipelineClient.isPresent() && maybeIndexProfileClient.isPresent() && maybeIndexTemplateClient.isPresent()) {
      IndexPipelineClientResource pipelineClient = maybeIndexPipelineClient.get();
      IndexProfileClientResource profileClient = maybeIndexProfileClient.get();
      IndexPipelineTemplateClientResource templateClient = maybeIndexTemplateClient.get();
      if (!profileClient.listProfiles(collectionId).containsKey("default")) {
        Pipeline pipeline = templateClient.getDefaultTemplate(PipelineConstants.getDefaultPipelineForCollection(collectionId));
        Pipeline createdPipeline = pipelineClient.createPipeline(pipeline);
        LOG.info("Created Index Pipeline " + createdPipeline.getId() + " for Collection " + collectionId);
        profileClient.addProfile(collectionId, "default", pipeline.getId());
      }
    } else {
      String error = "Could not bootstrap pipelines/profiles for Collection '" + collectionId + "'";
      LOG.error(error);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown, error);
    }
  }

  /**
   * The given CallParams object is modified in place, with its Content-Type header and entity
   * overwritten, so the same spec callback sees these values on later calls.
   */
  public void runCallbackForFeature(CallParams callParams, Feature feature) throws RESTError {
    callParams.headers.put("Content-Type", "application/json");
    callParams.entity = feature;
    try {
      // The call result is read as a map; an "error" entry signals failure even when the call
      // itself completed.
      Map<String, Object> resp = callFactory.buildCall(callParams).execute();
      if (resp.containsKey("error")) {
        throw (RESTError) resp.get("error");
      }
    } catch (Exception e) {
      // Every failure, including the RESTError taken from the response map, is wrapped into a
      // single 500 "Could not run callback" error with the cause attached.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not run callback", e);
    }
  }
}
