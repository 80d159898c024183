/*
 * Base Camel processor for pipeline stages. process(Exchange) takes the typed exchange from the
 * message body, reads the stage config the pipeline placed there just before, and feeds each
 * pending message to the subclass's own process method. Around each message it applies the skip
 * flag, simulate mode and an optional condition script, reports to the exchange's callback, and
 * records timers and meters. doInit runs the subclass's init once.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonIgnore;

public abstract class AbstractStage<M, E extends AbstractPipelineExchange<M>, SC extends StageConfig> implements Stage<M,E,SC>, Processor {
    private static final Logger logger = LoggerFactory.getLogger(AbstractStage.class);

    private final Class<E> exchangeClass;
    /**
     * Volatile with a synchronized doInit; if init() throws, the flag stays false and a later
     * doInit tries again.
     */
    private volatile boolean initialized = false;

    protected AbstractStage(Class<E> exchangeClass) {
        this.exchangeClass = exchangeClass;
    }

    public synchronized void doInit() throws Exception {
        if (initialized) {
            return;
        }

        init();
        initialized = true;
    }

    protected String escapeKey(String key) {
        // Replaces dots with underscores, e.g. a.b.c becomes a_b_c.
        return key.replace('.', '_');
    }

    @Override
    @JsonIgnore
    public abstract String getPipelineType();

    @Override
    public void init() throws Exception {

    }

    @SuppressWarnings("unchecked")
    @Override
    public abstract Class<SC> getStageConfigClass();

    @SuppressWarnings("unchecked")
    @Override
    public void process(Exchange exchange) throws Exception {
        final E ourExchange = exchange.getIn().getBody(exchangeClass);

        if (ourExchange == null) {
            throw new Exception("Did not find a " + exchangeClass + " message body in Camel PipelineExchange");
        }

        // This is the config set by the processor the pipeline runs before each stage, not one
        // held by this stage.
        final SC stageConfig = (SC) ourExchange.getStageConfig();
        final MetricRegistry metricRegistry = ourExchange.getMetrics();

        // A skipped stage returns before the loop, so no message is read and finish() is not
        // called.
        if (stageConfig.getSkip()) {
            markSkipMeterForStage(metricRegistry, stageConfig);
            return;
        }

        while (ourExchange.hasNext()) {
            final M next = ourExchange.next();
            // Timer name omits the pipeline type, e.g. stages.t.s1.process for type t and id s1.
            final Timer.Context timer = metricRegistry.timer(
                    MetricRegistry.name("stages", stageConfig.getType(), getId(stageConfig), "process")).time();
            try {
                ourExchange.getCallback().report(next, "input", this, ourExchange.getContext(), stageConfig);
                boolean simulate = ourExchange.getContext().getProperty("simulate", Boolean.FALSE, Boolean.class).booleanValue();
                // In simulate mode a stage implementing WithSideEffects passes each message on
                // unchanged, with no onComplete and no ok meter.
                if (simulate && WithSideEffects.class.isAssignableFrom(getClass())) {
                    ourExchange.getCallback().report(next, "skip-side-effects", this, ourExchange.getContext(), stageConfig);
                    ourExchange.write(next);
                } else {
                    boolean conditionCheck;
                    // A condition script that fails or does not return a Boolean throws into the
                    // catch below, counting as a stage error.
                    if (stageConfig.condition != null) {
                        conditionCheck = runConditionalScript(stageConfig.condition, next, ourExchange.getContext());
                    } else {
                        conditionCheck = true; // No condition, so allow by default
                    }
                    if (conditionCheck) {
                        process(next, ourExchange.getContext(), stageConfig, ourExchange, ourExchange.getCallback());
                        ourExchange.getCallback().onComplete(next, this, ourExchange.getContext(), stageConfig);
                        markOkMeterForStage(metricRegistry, stageConfig);
                    } else {
                        ourExchange.getCallback().report(next, "condition-fail", this, ourExchange.getContext(), stageConfig);
                        ourExchange.write(next);
                    }
                }
            } catch (Exception e) {
                // If the callback's onError throws, as CountingStageCallback's does, the exception
                // leaves this method after the timer is closed and the loop and finish() are
                // skipped.
                ourExchange.getCallback().onError(next, this, ourExchange.getContext(), stageConfig, e);
                markErrorMeterForStage(metricRegistry, stageConfig);
            } finally {
                timer.close();
            }
        }

        ourExchange.finish();
    }

    private boolean runConditionalScript(String script, M entity, PipelineContext context) throws Exception {
        logger.info("Running conditional script for stage " + getClass().getSimpleName());
        final SimpleScriptContext ctx = new SimpleScriptContext();
        // The pipeline context is bound under both _context and ctx; entries added next are set
        // afterwards and so can replace any of these three names.
        ctx.setAttribute("logger", logger, ScriptContext.ENGINE_SCOPE);
        ctx.setAttribute("_context", context, ScriptContext.ENGINE_SCOPE);
        ctx.setAttribute("ctx", context, ScriptContext.ENGINE_SCOPE);
        for (Map.Entry<String,Object> entry : getConditionalScriptContext(entity, context).entrySet()) {
            ctx.setAttribute(entry.getKey(), entry.getValue(), ScriptContext.ENGINE_SCOPE);
        }

        try {
            Object res = ScriptEngineFactory.get().eval(script, ctx);
            logger.info("Conditional script result: " + res);

            // Null and non-Boolean results are both refused.
            if (res == null) {
                throw new Exception("Result from conditional script for stage " + getClass().getSimpleName() + " is null when should be boolean");
            } else if (!(res instanceof Boolean)) {
                throw new Exception("Result from conditional script for stage " + getClass().getSimpleName() + " is " + res.getClass().getSimpleName() + " when should be boolean");
            }

            return ((Boolean)res);
        } catch (ScriptException e) {
            throw new Exception("Failed to run conditional script on stage " + getClass().getSimpleName(), e);
        }
    }

    /**
     * Resolve any top-level objects to be loaded into conditional script contexts. Stage implementations are encouraged
     * to override this to include objects specific to the stage or data being passed into it.
     *
     * @param entity The individual bit of data being passed through the stage
     * @param context The current pipeline context
     * @return a map of top-level objects to be loaded into the context
     */
    protected Map<String, Object> getConditionalScriptContext(M entity, PipelineContext context) {
        return Collections.emptyMap();
    }

    private String getId(SC stageConfig) {
        if (stageConfig.getId().isPresent()) {
            return stageConfig.getId().get();
        }
        // Every config without an id shares this name in meter and timer names.
        return "anonymous";
    }

    private void markOkMeterForStage(MetricRegistry registry, SC stageConfig) {
        // Marks a per-stage meter and a per-type total, e.g. stages.index.t.stage.s1.ok and
        // stages.index.t.ok.
        registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage", getId(stageConfig), "ok")).mark();
        registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "ok")).mark();
    }

    private void markSkipMeterForStage(MetricRegistry registry, SC stageConfig) {
        registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage", getId(stageConfig), "skip")).mark();
        registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "skip")).mark();
    }

    private void markErrorMeterForStage(MetricRegistry registry, SC stageConfig) {
        registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage", getId(stageConfig), "error")).mark();
        registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "error")).mark();
    }

}
