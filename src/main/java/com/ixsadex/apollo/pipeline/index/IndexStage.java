/*
 * Binds a stage to the index pipeline. AbstractStage receives IndexPipelineExchange as its
 * exchange class, getPipelineType reports the index type, and condition scripts see only the
 * current document.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractStage;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the stages of index pipelines.
 */
public abstract class IndexStage<SC extends StageConfig> extends AbstractStage<PipelineDocument, IndexPipelineExchange, SC> {
  protected IndexStage() {
    super(IndexPipelineExchange.class);
  }

  @Override
  public String getPipelineType() {
    return IndexCamelPipeline.INDEX_PIPELINE_TYPE;
  }

  /** Condition scripts see the document as "doc". */
  @Override
  protected Map<String, Object> getConditionalScriptContext(PipelineDocument doc, PipelineContext context) {
    // The map is immutable and takes nothing from the context, so context properties are not bound
    // for condition scripts.
    return Collections.<String, Object>singletonMap("doc", doc);
  }
}
