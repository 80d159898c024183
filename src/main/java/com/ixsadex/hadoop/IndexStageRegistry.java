package com.ixsadex.hadoop;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexStage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The bound index stages by stage type, e.g. "field-mapping".
 */
@Singleton
public class IndexStageRegistry {
  private final Map<String, IndexStage<? extends StageConfig>> stagesByType = new HashMap<>();

  @Inject
  public IndexStageRegistry(Set<IndexStage<? extends StageConfig>> stages) {
    for (IndexStage<? extends StageConfig> stage : stages) {
      // Stages of the same type overwrite each other; which one stays depends on the set's
      // iteration order.
      stagesByType.put(StageConfig.getType(stage.getStageConfigClass()), stage);
    }
  }

  /** The stage of the given type, or null when there is none. */
  public IndexStage getStageByType(String type) {
    // Unknown types give null rather than an exception.
    return stagesByType.get(type);
  }
}
