package com.ixsadex.apollo.pipeline;

/**
 * A processing step of a pipeline of messages M, configured by SC.
 */
public interface Stage<M, E extends AbstractPipelineExchange<M>, SC extends StageConfig> {
  String getPipelineType();

  void init() throws Exception;

  /**
   * The config class this stage is looked up by; process receives configs of this class.
   */
  Class<SC> getStageConfigClass();

  /** Processes one message, writing any output messages to the collector. */
  void process(M message, PipelineContext context, SC config, PipelineCollector<M> collector,
               StageCallback<M> callback) throws Exception;
}
