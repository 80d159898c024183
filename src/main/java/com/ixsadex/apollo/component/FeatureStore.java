/*
 * Keeps FeatureSpec items under the /collection-features path through the generic ItemStore,
 * reading and writing them as JSON with the injected mapper.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.List;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * The features collections can have, backed by ZooKeeper: whatever offers a feature stores its spec here.
 */
@AutoBindSingleton
@Singleton
public class FeatureStore extends ItemStore<FeatureSpec> {

  @Inject
  public FeatureStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, "/collection-features", ItemReaders.newJacksonReader(mapper, FeatureSpec.class),
        ItemWriters.newJacksonWriter(mapper, FeatureSpec.class));
  }

  /**
   * Every stored spec counts as a default: the result is getItems() with no filtering and no uri
   * parameters.
   */
  public List<FeatureSpec> listDefaultFeatures() {
    return getItems();
  }
}
