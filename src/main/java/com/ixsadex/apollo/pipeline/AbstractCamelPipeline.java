/*
 * Builds and runs Camel routes from Pipeline definitions, passing a typed pipeline exchange
 * through each stage in order. Stages are registered up front and indexed both by config type
 * string and by config class. Registering a pipeline resolves each StageConfig, dereferencing
 * StageRefs through the config store, and chains two processors per stage: one that records the
 * current config on the exchange body, then the stage itself. Escape configs instead marshal the
 * body out to a URI and may open a return route that carries on with the later stages. init() must
 * start the context before sendToPipeline, which sends synchronously and returns the resulting
 * exchange.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.index.config.route.CamelEscapeRouteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spi.DataFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ObjectNode;

public abstract class AbstractCamelPipeline<M,
                                            E extends AbstractPipelineExchange<M>,
                                            S extends AbstractStage<M, E, ? extends StageConfig>>
                                            implements StageRegistry<S> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractCamelPipeline.class);
    public static final String PIPELINE_CONTEXT_PROPERTY = "context";
    public static final String REQUEST_PARAMS_PROPERTY = "requestParams";
    public static final String CALLBACK_PROPERTY = "callback";
    /**
     * Joins a pipeline's route id to an escape stage's index to name its return route, e.g.
     * route-index-p1/return-2; removePipeline finds those routes by this prefix.
     */
    private static final String RETURN_ROUTE_INFIX = "/return-";

    /**
     * Camel context in which all pipelines operate.
     */
    private final CamelContext context;

    /**
     * Template to send messages to Camel.
     */
    private final ProducerTemplate producerTemplate;

    private final MetricRegistry globalMetricRegistry;

    private final ObjectMapper objectMapper;

    private final Class<E> exchangeClass;

    /**
     * Keyed by the type string StageConfig.getType derives from a stage's config class; a later
     * stage with the same type replaces the earlier entry.
     */
    final Map<String, Class<? extends AbstractStage>> typeToStageMap;

    /**
     * Keyed by exact config class, so getStage finds no stage for a config subclass that has no
     * entry of its own.
     */
    final Map<Class<? extends StageConfig>, S> stageConfigToStageMap;

    final Map<String, Class<? extends StageConfig>> typeToStageConfigMap;

    /**
     * Store that dereference resolves StageRef ids against.
     */
    private final ItemReadStore<StageConfig> stageConfigCache;

    public AbstractCamelPipeline(ObjectMapper objectMapper,
                                 Set<S> stages,
                                 Class<E> exchangeClass,
                                 MetricRegistry globalMetricRegistry,
                                 ItemReadStore<StageConfig> stageConfigCache) {
        this.exchangeClass = exchangeClass;
        // Each pipeline object owns its own context, which stays stopped until init() is called.
        this.context = new DefaultCamelContext(new ConcurrentRegistry());
        this.producerTemplate = context.createProducerTemplate();
        this.globalMetricRegistry = globalMetricRegistry;
        this.stageConfigCache = stageConfigCache;
        this.objectMapper = objectMapper;

        typeToStageMap = new HashMap<>(stages.size());
        typeToStageConfigMap = new HashMap<>(stages.size());
        stageConfigToStageMap = new HashMap<>(stages.size());

        // registerStage also registers each config class as a Jackson subtype, which
        // addOrReplaceProperties needs to read a merged tree back as the right StageConfig
        // subclass.
        for (S stage : stages) {
            registerStage(stage);
        }

        LOG.info("Got stages: " + stages + " of types \n" + typeToStageConfigMap + " \n" + typeToStageMap);
    }

    private String getStageType(S stage) {
        return StageConfig.getType(stage.getStageConfigClass());
    }

    public void init() throws Exception {
        context.start();
    }

    public void close() throws Exception {
        context.stop();
    }

    public CamelContext getContext() {
        return context;
    }

    @Override
    public void registerStage(S stage) {
        String t = getStageType(stage);
        typeToStageMap.put(t, stage.getClass());
        typeToStageConfigMap.put(t, stage.getStageConfigClass());
        stageConfigToStageMap.put(stage.getStageConfigClass(), stage);
        objectMapper.registerSubtypes(stage.getStageConfigClass());
    }

    @Override
    public Optional<S> getStage(StageConfig stageConfig) {
        // Looks up by the config's runtime class and answers absent, not null, when nothing is
        // registered for it.
        return Optional.fromNullable(stageConfigToStageMap.get(stageConfig.getClass()));
    }

    public void registerPipeline(final Pipeline pipeline) throws Exception {
        final String routeId = getRouteIdForPipeline(pipeline);
        RouteBuilder builder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                // This URI must stay identical to the one sendToPipeline sends to, or messages
                // reach no consumer.
                RouteDefinition def = from(getEndpointUriForPipeline(pipeline));
                def.routeId(routeId);

                // An empty pipeline still gets a route, so a send to it succeeds and returns the
                // body unchanged.
                if (pipeline.getStages().size() == 0) {
                    def.process(NoOpProcessor.INSTANCE);
                } else {
                    int idx = 0;
                    for ( StageConfig initialStageConfig : pipeline.getStages()) {
                        // Copied into a final local because the processor below runs per exchange,
                        // long after idx has moved on.
                        final int stageIdx = idx++;
                        StageConfig stageConfig;
                        if (initialStageConfig instanceof StageRef) {
                            stageConfig = dereference((StageRef)initialStageConfig);
                        } else {
                            stageConfig = initialStageConfig;
                        }

                        final Optional<S> stage = getStage(stageConfig);
                        // Fails the whole route build, so no part of a pipeline with an unknown
                        // stage is added; escape steps are done by the route itself.
                        if (!stage.isPresent() && !(stageConfig instanceof CamelEscapeRouteConfig)) {
                            throw new UnknownStageException("AbstractStage with id '" + stageConfig.getId() + "' does not exist in registry");
                        }

                        // Execute attached stage

                        def.process(new Processor() {
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                E ourExchange = exchange.getIn().getBody(exchangeClass);
                                ourExchange.setStageConfig(stageConfig);
                                ourExchange.getContext().setProperty("stageIndex", stageIdx);
                            }
                        });

                        // If attached stage is an escape stage, ensure a route is configured to send an
                        // initial payload to the remote destination and process the initial response
                        // for further processing.
                        //
                        // If not an escape stage, ensure the stage is properly attached to the end of
                        // our current route to execute the current stage.

                        if (stageConfig instanceof CamelEscapeRouteConfig) {
                            CamelEscapeRouteConfig config = (CamelEscapeRouteConfig)stageConfig;

                            // Marshal/Unmarshal on escape routes
                            if (config.getEscapeUri() != null) {
                                // When escapeUri is set, the body is serialized with the
                                // subclass's data format before it is sent there.
                                def.marshal(getDataFormat());
                                def.to(config.getEscapeUri());
                            }
                            if (config.getReturnUri() != null) {
                                // Reassigning def moves every later stage onto the return route;
                                // with no returnUri, later stages follow the escape send on the
                                // same route.
                                def = from(config.getReturnUri());
                                def.routeId(routeId + RETURN_ROUTE_INFIX + stageIdx);
                                // Converting back to exchangeClass lets the following processors'
                                // getBody(exchangeClass) find the typed exchange again.
                                def.unmarshal(getDataFormat()).convertBodyTo(exchangeClass);
                            }
                        } else {
                            def.process(stage.get());
                        }
                    }
                }
            }
        };
        LOG.info("Adding new route {}", routeId);
        // configure() runs here, so an UnknownStageException from an unresolvable stage surfaces
        // from this call.
        getContext().addRoutes(builder);
    }

    /**
     * Synchronized so two callers of this method cannot both find the route missing and both add
     * it; checked failures are rethrown unchecked.
     */
    public synchronized void ensurePipeline(Pipeline pipeline) {
        String routeId = getRouteIdForPipeline(pipeline);
        if (context.getRoute(routeId) == null) {
            try {
                registerPipeline(pipeline);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void pausePipeline(Pipeline pipeline) throws Exception {
        // Acts on the main route only; return routes of escape stages are not suspended or
        // resumed.
        context.suspendRoute(getRouteIdForPipeline(pipeline));
    }

    public void resumePipeline(Pipeline pipeline) throws Exception {
        context.resumeRoute(getRouteIdForPipeline(pipeline));
    }

    public void removePipeline(Pipeline pipeline) throws Exception {
        context.stopRoute(getRouteIdForPipeline(pipeline));
        context.removeRoute(getRouteIdForPipeline(pipeline));
        // and the routes that go on from the return URIs of its escape stages
        String returnRoutePrefix = getRouteIdForPipeline(pipeline) + RETURN_ROUTE_INFIX;
        // Iterates over a copy because routes are removed inside the loop.
        for (Route route : new ArrayList<>(context.getRoutes())) {
            if (route.getId().startsWith(returnRoutePrefix)) {
                context.stopRoute(route.getId());
                context.removeRoute(route.getId());
            }
        }
    }

    public void refreshPipeline(Pipeline pipeline) throws Exception {
        // Unlike ensurePipeline, this registers without first checking whether the route id is
        // already in the context.
        registerPipeline(pipeline);
    }

    public E sendToPipeline(Pipeline pipeline, final E ourExchange, final Map<String,Object> requestParams) throws Exception {
        ourExchange.finish();
        ourExchange.getContext().setProperties(requestParams);

        // Send message to the Camel endpoint for the pipeline
        Exchange exchange = producerTemplate.send(getEndpointUriForPipeline(pipeline), ExchangePattern.InOut, new Processor() {
            @Override
            public void process(Exchange exchange) throws Exception {
                exchange.setProperty(REQUEST_PARAMS_PROPERTY, requestParams);
                exchange.setProperty(CALLBACK_PROPERTY, ourExchange.getCallback());
                exchange.getIn().setBody(ourExchange, exchangeClass);
            }
        });

        if (exchange.isFailed()) {
            throw exchange.getException();
        }

        return exchange.getIn().getBody(exchangeClass);
    }

    public <SC extends StageConfig> void sendToStage(Stage<M, ?, SC> stage,
                                                     SC stageConfig,
                                                     M message,
                                                     StageCallback<M> callback,
                                                     Map<String,Object> requestParams,
                                                     PipelineCollector<M> collector) throws Exception {
        PipelineContext context = new PipelineContext();
        context.setProperties(requestParams);
        // Calls the stage directly, without Camel, so the skip flag, simulate mode, condition
        // script and meters handled in AbstractStage.process(Exchange) are not applied.
        stage.process(message, context, stageConfig, collector, callback);
    }

    public String getEndpointUriForPipeline(Pipeline pipeline) {
        return "direct://" + getRouteIdForPipeline(pipeline) + "?block=true&timeout=30000";
    }

    public String getRouteIdForPipeline(Pipeline pipeline) {
        // Fails on a pipeline without an id, since get() on an absent Optional throws.
        return "route-" + getPipelineType() + "-" + pipeline.id.get();
    }

    public Class<? extends StageConfig> getStageConfigForType(String type) {
        return typeToStageConfigMap.get(type);
    }

    public Collection<String> getStageTypes() {
        return typeToStageMap.keySet();
    }

    public abstract String getPipelineType();

    public abstract DataFormat getDataFormat();

    /**
     * Get an actual stage config given the provided id and the set of stage configs in our registry.
     */
    public StageConfig dereference(StageRef stageRef) throws UnknownStageException {
        // The ref must carry an id; a missing config raises UnknownStageException, and a failure
        // to apply params becomes IllegalArgumentException.
        ItemReadStore.ItemAndVersion<StageConfig> newStageConfig = stageConfigCache.getItem(stageRef.getId().get());
        if (newStageConfig.isPresent()) {
            StageConfig sc = newStageConfig.get();
            // Ref params overwrite matching top-level properties of the stored config, e.g.
            // {"skip":true} over a config stored with skip false.
            if (!stageRef.getStageParams().isEmpty()) {
                try {
                    sc = addOrReplaceProperties(sc, stageRef.getStageParams());
                } catch (IOException e) {
                    throw new IllegalArgumentException("Could not add stage params to stageConfig: " + e.getMessage(), e);
                }
            }
            // A ref can switch skipping on but never off: skip false on the ref leaves a stored
            // skip true in place.
            if (stageRef.getSkip() && !sc.getSkip()) {
                try {
                    sc = addOrReplaceProperties(sc, Collections.<String, Object>singletonMap("skip", stageRef.getSkip()));
                } catch (IOException e) {
                    throw new IllegalArgumentException("Could not add stage params to stageConfig: " + e.getMessage(), e);
                }
            }
            return sc;
        } else {
            throw new UnknownStageException("Stage with id " + stageRef.getId() + " was not found");
        }
    }

    public StageConfig addOrReplaceProperties(StageConfig stageConfig,  Map<String,Object> properties)
                                              throws IOException {
        // The stored config is not modified; a new instance is read back from the merged tree.
        ObjectNode original = objectMapper.valueToTree(stageConfig);
        JsonNode newNode = objectMapper.valueToTree(properties);
        // putAll replaces whole top-level values, so a nested object in properties replaces the
        // original one instead of being merged into it.
        original.putAll((ObjectNode)newNode);

        return objectMapper.readValue(original, StageConfig.class);
    }


    /**
     * Checked, so registerPipeline and dereference callers must declare or handle it.
     */
    public static class UnknownStageException extends Exception {
        public UnknownStageException(String s) {
            super(s);
        }
    }
}
