/*
 * Adapts a one-in, at-most-one-out transform to the collector-based Stage.process. Subclasses
 * implement the four-argument overload, and the inherited one writes its result, so each document
 * is passed on, replaced or dropped.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

/**
 * An index stage that turns each document into at most one document; returning null drops it.
 */
public abstract class SimpleIndexStage<SC extends StageConfig> extends IndexStage<SC> {
  public abstract PipelineDocument process(PipelineContext context, SC config, PipelineDocument document,
                                           StageCallback<PipelineDocument> callback) throws Exception;

  @Override
  public void process(PipelineDocument document, PipelineContext context, SC config,
                      PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {
    // The overloads order their arguments differently; here the context comes first and the
    // document third.
    PipelineDocument result = process(context, config, document, callback);
    // A null result writes nothing, so the document leaves the pipeline at this stage.
    if (result != null) {
      collector.write(result);
    }
  }
}
