/*
 * Seeds the stage config store and the pipeline store with defaults supplied by a subclass,
 * writing an item only when its id is not stored yet, so stored versions are never overwritten.
 * init() registers all stage configs before any pipelines.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractDefaultPipelineRegistrar {
    /**
     * Uses getClass(), so log lines carry the concrete subclass name.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final StageConfigStore stageStore;
    protected final PipelineStore pipelineStore;
    protected final SchemaValidator schemaValidator;

    public AbstractDefaultPipelineRegistrar(PipelineStore pipelineStore, StageConfigStore stageStore, ObjectMapper mapper) {
        this.pipelineStore = pipelineStore;
        this.stageStore = stageStore;
        this.schemaValidator = new SchemaValidator(mapper);
    }

    protected abstract List<? extends StageConfig> stageConfigsToRegister();
    protected abstract List<Pipeline> pipelinesToRegister();

    public void init() {
        for (StageConfig stageConfig : stageConfigsToRegister()) {
            registerStageConfigIfNecessary(stageConfig);
        }

        for (Pipeline pipeline : pipelinesToRegister()) {
            registerPipelineIfNecessary(pipeline);
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void registerStageConfigIfNecessary(StageConfig newConfig) {
        try {
            // A config without an id is skipped silently; new items are written at version 0.
            if (newConfig.getId().isPresent()) {
                ItemReadStore.ItemAndVersion<StageConfig> storedConfig = stageStore.getItem(newConfig.getId().get());
                if (!storedConfig.isPresent()) {
                    stageStore.putItem(newConfig.getId().get(), newConfig, 0);
                }
            }
        } catch (ItemStoreException e) {
            // Store failures are only logged, so one bad config does not stop the rest of init().
            LOG.warn("Could not create an instance of stage '" + newConfig + "':", e);
        }
    }

    protected void registerPipelineIfNecessary(Pipeline pipeline) {
        // Only putItem sits inside the try, so a failing lookup here propagates out of init().
        if (!pipelineStore.getItem(pipeline.getId()).isPresent()) {
            try {
                pipelineStore.putItem(pipeline.getId(), pipeline, 0);
            } catch (ItemStoreException e) {
                LOG.warn("Could not create the '"+ pipeline.getId() + "' pipeline", e);
            }
        }
    }

    /**
     * Wraps any failure to build a default config as unchecked, for use in the subclass's list
     * builders.
     */
    protected StageConfig unsafeNewDefaultStageConfig(Class<? extends StageConfig> clazz) {
        try {
            return schemaValidator.newDefaultStageConfig(clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
