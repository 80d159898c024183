package com.ixsadex.apollo.pipeline;

/**
 * Receives the messages a stage emits.
 */
public interface PipelineCollector<M> {
  /**
   * May be called zero or more times for each processed message.
   */
  void write(M message);
}
