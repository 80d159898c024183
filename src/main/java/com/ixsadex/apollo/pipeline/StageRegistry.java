package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

/**
 * Stages known by the class of their config.
 */
public interface StageRegistry<S> {
  void registerStage(S stage);

  /**
   * Absent when no registered stage matches the config.
   */
  Optional<S> getStage(StageConfig stageConfig);
}
