/*
 * Gives read access to collections by delegating to the CollectionStore handed to init. Until init
 * runs the store field is null, so each read method would throw NullPointerException.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

/**
 * Read access to the collections; usable, and ready, once the collection store is.
 */
@AutoBindSingleton
@Singleton
public class CollectionComponent {
  private CollectionStore store;

  @WhenReady
  public void init(CollectionStore store) {
    this.store = store;
  }

  public java.util.Collection<Collection> listCollections() {
    return store.getItems();
  }

  public boolean hasCollection(String id) {
    return store.hasItem(id);
  }

  public Optional<Collection> getCollection(String id) {
    ItemReadStore.ItemAndVersion<Collection> item = store.getItem(id);
    // Turns the store's ItemAndVersion into a Guava Optional, dropping the version.
    return item.isPresent() ? Optional.of(item.get()) : Optional.<Collection>absent();
  }
}
