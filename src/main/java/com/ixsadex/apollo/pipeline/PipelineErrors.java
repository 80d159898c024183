package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * The error types of pipelines and stages.
 */
public final class PipelineErrors {
  public static final ErrorType UnknownStage = new ErrorType("pipeline", 1, "Unknown stage");

  /**
   * Holds constants only and is never instantiated.
   */
  private PipelineErrors() {
  }
}
