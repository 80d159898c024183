/*
 * Fixes the ZooKeeper path of index pipelines, so every injected instance reads and writes the
 * same node. IndexDefaultPipelineRegistrar seeds the "default" pipeline here.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.PipelineStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * The stored index pipelines, under /index-pipelines.
 */
@AutoBindSingleton
@Singleton
public class IndexPipelineStore extends PipelineStore {
  @Inject
  public IndexPipelineStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // Changing this path hides any pipelines already stored under the old one.
    super(curator, metricRegistry, mapper, "/index-pipelines");
  }
}
