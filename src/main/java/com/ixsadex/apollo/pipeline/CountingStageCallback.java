/*
 * Stage callback that counts completions and errors in a shared metric registry per stage id, per
 * stage type and per stage id and collection. After each completion or error it also moves the
 * counters gathered in the pipeline context into that registry. Errors are counted and then
 * rethrown.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountingStageCallback<T> implements StageCallback<T> {
    private static final Logger LOG = LoggerFactory.getLogger(CountingStageCallback.class);

    protected final MetricRegistry registry;

    public CountingStageCallback(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void report(T message, String status, Stage stage, PipelineContext context, StageConfig stageConfig) {
        LOG.debug("Stage " + getId(stageConfig) + " reported status: " + status);
    }

    @Override
    public void onComplete(T message, Stage stage, PipelineContext context, StageConfig stageConfig) {
        registry.counter("stage.id." + getId(stageConfig)).inc();
        registry.counter("stage.type." + stageConfig.getType()).inc();
        // A context without a collection property is counted under MISSING, e.g.
        // stage.id.s1.collection.MISSING.
        String collection = context.getProperty("collection", "MISSING", String.class);
        registry.counter("stage.id." + getId(stageConfig) + ".collection." + collection).inc();
        moveContextCounts(context);
    }

    @Override
    public void onError(T message, Stage stage, PipelineContext context, StageConfig stageConfig, Exception e) throws Exception {
        registry.counter("stage.id." + getId(stageConfig) + ".errors").inc();
        registry.counter("stage.type." + stageConfig.getType() + ".errors").inc();
        String collection = context.getProperty("collection", "MISSING", String.class);
        // The collection counter ends in .error, while the id and type counters end in .errors.
        registry.counter("stage.id." + getId(stageConfig) + ".collection." + collection + ".error").inc();
        moveContextCounts(context);
        // Rethrowing ends the message loop in AbstractStage.process after this error.
        throw new Exception(e);
    }

    /**
     * Moves the context's own counts into the shared registry, so each count is added once.
     */
    private void moveContextCounts(PipelineContext context) {
        for (Map.Entry<String,Counter> entry : context.getMetrics().getCounters().entrySet()) {
            long count = entry.getValue().getCount();
            registry.counter(entry.getKey()).inc(count);
            // A context counter at 3 adds 3 to the registry counter of the same name and drops
            // back to 0, so a later call moves only new counts.
            entry.getValue().dec(count);
        }
    }

    private String getId(StageConfig stageConfig) {
        if (stageConfig.getId().isPresent()) {
            return stageConfig.getId().get();
        }
        return "anonymous";
    }
}
