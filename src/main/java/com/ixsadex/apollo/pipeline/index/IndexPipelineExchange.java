/*
 * Fixes the exchange's message type to PipelineDocument. Index stages read and write documents
 * through the inherited input and output lists and their swap in finish().
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractPipelineExchange;
import com.ixsadex.apollo.pipeline.StageCallback;

/**
 * The exchange of index pipelines: a batch of PipelineDocuments.
 */
public class IndexPipelineExchange extends AbstractPipelineExchange<PipelineDocument> {
  public IndexPipelineExchange(StageCallback<PipelineDocument> callback, MetricRegistry metrics) {
    super(callback, metrics);
  }
}
