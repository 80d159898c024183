/*
 * Index-type Camel pipeline, created once by the injector. The constructor hands the stage set,
 * metrics and stage config store to AbstractCamelPipeline and builds a Jackson data format for
 * PipelineDocument. It also registers a converter that turns a List of documents back into an
 * IndexPipelineExchange. Routes are built by init() only when the startup readiness hook fires,
 * and close() runs on container shutdown.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.JacksonCamelDataFormat;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.camel.Exchange;
import org.apache.camel.spi.DataFormat;
import org.apache.camel.support.TypeConverterSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class IndexCamelPipeline extends AbstractCamelPipeline<PipelineDocument, IndexPipelineExchange, IndexStage<? extends StageConfig>> {
  private static final Logger LOG = LoggerFactory.getLogger(IndexCamelPipeline.class);
  
  /**
   * Fallback callback for exchanges that carry no CALLBACK_PROPERTY. It logs reports and
   * completions at debug level and logs errors before rethrowing them.
   */
  public static final StageCallback<PipelineDocument> DEFAULT_CALLBACK =
      new StageCallback<PipelineDocument>() {
        @Override
        public void report(PipelineDocument message, String status, Stage stage,
                           PipelineContext context, StageConfig stageConfig) {
          LOG.debug("Stage " + stage + " reported: " + message);
        }
    
        @Override
        public void onComplete(PipelineDocument message, Stage stage, PipelineContext context,
                               StageConfig stageConfig) {
          LOG.debug("Stage " + stage + " completed");
        }
    
        @Override
        public void onError(PipelineDocument message, Stage stage, PipelineContext context,
                            StageConfig stageConfig, Exception e) throws Exception {
          LOG.error("Stage " + stage + " had an error", e);
          // Rethrowing makes a stage error fail the exchange instead of being swallowed by the
          // logging.
          throw e;
        }
      };

  /**
   * Returned by getPipelineType to identify this pipeline as the index one.
   */
  public static final String INDEX_PIPELINE_TYPE = "index";
  
  private final DataFormat dataFormat;

  @Inject
  public IndexCamelPipeline(Set<IndexStage<? extends StageConfig>> stages,
                            MetricRegistry globalMetricRegistry,
                            IndexStageConfigStore stageConfigStore,
                            ObjectMapper mapper) {
    super(mapper, stages, IndexPipelineExchange.class, globalMetricRegistry, stageConfigStore);
    // Uses the same mapper as the superclass, so documents are serialized the same way in both
    // places.
    dataFormat = new JacksonCamelDataFormat(mapper, PipelineDocument.class);
    // The documents that come back from an escape route go on in a new exchange that keeps the
    // request params and the callback of the Camel exchange.
    getContext().getTypeConverterRegistry().addTypeConverter(IndexPipelineExchange.class, List.class, new TypeConverterSupport() {
      @Override
      public <T> T convertTo(Class<T> type, Exchange exchange, Object value) {
        // Each list element is cast to PipelineDocument and written in list order. finish() is
        // called only after all writes. The request params are then copied into the new exchange's
        // context, with an empty map when the property is absent.
        IndexPipelineExchange ours = new IndexPipelineExchange(
            exchange.getProperty(CALLBACK_PROPERTY, DEFAULT_CALLBACK, StageCallback.class), globalMetricRegistry);
        for (Object doc : (List<?>) value) {
          ours.write((PipelineDocument) doc);
        }
        ours.finish();
        ours.getContext().setProperties(exchange.getProperty(REQUEST_PARAMS_PROPERTY, Collections.emptyMap(), Map.class));
        // The converter is registered only for IndexPipelineExchange as the target, so this cast
        // matches the requested type.
        return type.cast(ours);
      }
    });
  }

  @WhenReady
  public void whenPipelineIsReady(IndexStageConfigStore stageConfig) throws Exception {
    // Pipeline setup is deferred to this readiness hook rather than done in the constructor.
    init();
  }

  @Override
  public String getPipelineType() {
    return INDEX_PIPELINE_TYPE;
  }

  @Override
  public DataFormat getDataFormat() {
    return dataFormat;
  }

  @Override
  @PreDestroy
  public void close() throws Exception {
    // Runs on container shutdown through @PreDestroy and leaves teardown to the superclass.
    super.close();
  }
}
