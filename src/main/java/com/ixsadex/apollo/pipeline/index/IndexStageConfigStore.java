/*
 * Fixes the path under which index stage configs are kept, so every injected instance shares one
 * node. IndexDefaultPipelineRegistrar seeds the default configs here.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.StageConfigStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * The stored index stage configs, under /index-stages/instances.
 */
@AutoBindSingleton
@Singleton
public class IndexStageConfigStore extends StageConfigStore {
  @Inject
  public IndexStageConfigStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, mapper, "/index-stages/instances");
  }
}
