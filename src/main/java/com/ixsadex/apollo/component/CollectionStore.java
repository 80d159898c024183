/*
 * Keeps Collection items under the /collections path through the generic ItemStore, reading and
 * writing them as JSON.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * The collections' metadata, backed by ZooKeeper.
 */
@AutoBindSingleton
@Singleton
public class CollectionStore extends ItemStore<Collection> {

  @Inject
  public CollectionStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // The reader and the writer share the injected mapper and the Collection class.
    super(curator, metricRegistry, "/collections", ItemReaders.newJacksonReader(mapper, Collection.class),
        ItemWriters.newJacksonWriter(mapper, Collection.class));
  }
}
