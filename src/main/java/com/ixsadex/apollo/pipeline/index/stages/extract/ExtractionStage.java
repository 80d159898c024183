package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.extract.ExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.ExtractionRule;

import java.util.ArrayList;

/**
 * Base of the stages that find entities in text: every value of each source field of each rule is
 * handed to processForEachField, which annotates it and adds what it found to the document.
 */
public abstract class ExtractionStage<R extends ExtractionRule, C extends ExtractionConfig<R>> extends SimpleIndexStage<C> {

    @Override
    public PipelineDocument process(PipelineContext context, C config, PipelineDocument document, StageCallback<PipelineDocument> callback) {
        // Each call may return a different document, so every later field and rule works on the
        // latest one.
        PipelineDocument tempDocument = document;
        for (R rule : config.getRules()) {
            for (String fieldName : rule.source) {
                // A copy, since the target may be a source field too.
                for (PipelineField field : new ArrayList<PipelineField>(tempDocument.getFields(fieldName))) {
                    // Null values are skipped, so processForEachField never receives one.
                    if (field.getValue() != null) {
                        tempDocument = processForEachField(tempDocument, field, fieldName, rule);
                    }
                }
            }
        }
        return tempDocument;
    }

    /**
     * Returns the document to continue with. It may add values to fieldName itself, because the
     * caller iterates over a copy.
     */
    protected abstract PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field, String fieldName, R rule);
}
