package com.ixsadex.apollo.pipeline;

/**
 * Receives what happens to each message in each stage.
 */
public interface StageCallback<T> {
  /** status: "input", "skip-side-effects", "condition-fail", "skip.doc", ... */
  void report(T message, String status, Stage stage, PipelineContext context, StageConfig stageConfig);

  void onComplete(T message, Stage stage, PipelineContext context, StageConfig stageConfig);

  /**
   * Unlike the other methods this may throw, so an error can be passed on rather than only
   * recorded.
   */
  void onError(T message, Stage stage, PipelineContext context, StageConfig stageConfig, Exception e) throws Exception;
}
