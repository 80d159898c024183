package com.ixsadex.apollo.common.models;

import com.google.common.base.Optional;
import com.ixsadex.apollo.solr.client.CollectionsAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A collection: its metadata, kept in the collection store, and the Solr collection that holds its documents.
 */
public class Collection {
  public String id;
  public Date createdAt;
  /**
   * The search cluster that holds the Solr collection; the "default" one unless given.
   */
  public String searchClusterId = "default";
  public Integer commitWithin;
  /**
   * How the Solr collection is created; its name defaults to the id.
   */
  public CollectionsAPI.CreateCollectionCmd solrParams = new CollectionsAPI.CreateCollectionCmd();
  public CollectionType type = CollectionType.DATA;
  public List<Feature> features = new ArrayList<>();

  public enum CollectionType {
    DATA, LOGS
  }

  public Collection() {
  }

  public Collection(String id, Date createdAt, String searchClusterId, Integer commitWithin,
                    CollectionsAPI.CreateCollectionCmd solrParams) {
    this.id = id;
    this.createdAt = createdAt;
    this.searchClusterId = searchClusterId;
    this.commitWithin = commitWithin;
    // A null solrParams keeps the default create command instead of storing null.
    if (solrParams != null) {
      this.solrParams = solrParams;
    }
  }

  /**
   * A copy of this collection under another id.
   */
  public Collection newId(String id) {
    // The copy gets a new feature list, but the Feature objects in it are the same objects as in
    // this collection.
    Collection copy = new Collection(id, createdAt, searchClusterId, commitWithin, new CollectionsAPI.CreateCollectionCmd(solrParams));
    copy.type = type;
    copy.features = new ArrayList<>(features);
    return copy;
  }

  public Optional<Feature> getFeature(String name) {
    for (Feature feature : features) {
      // The first feature with the name wins. A null name throws.
      if (name.equals(feature.name)) {
        return Optional.of(feature);
      }
    }
    return Optional.absent();
  }
}
