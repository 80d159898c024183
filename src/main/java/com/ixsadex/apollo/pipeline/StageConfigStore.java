/*
 * Supplies ItemStore with a Jackson reader and writer typed as the abstract StageConfig. Each
 * stored config is read back as the subclass named by its "type" property.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Stage configs stored by id in ZooKeeper under the given path.
 */
public abstract class StageConfigStore extends ItemStore<StageConfig> {
  protected StageConfigStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper, String storePath) {
    // Reading by the base type relies on the "type" property declared on StageConfig to pick the
    // concrete class.
    super(curator, metricRegistry, storePath, ItemReaders.newJacksonReader(mapper, StageConfig.class),
      ItemWriters.newJacksonWriter(mapper, StageConfig.class));
  }
}
