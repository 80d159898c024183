/*
 * Turns a JSON pipeline description into index stages and a pipeline registered on one static
 * IndexCamelPipeline controller, then runs documents through it. createProcessorFromConfig
 * validates the JSON, resolves each stage type through the stage registry and deserializes that
 * stage's config. The constructor then registers those stages and the pipeline with the
 * controller. processDocument sends one document through the pipeline and collects every document
 * that comes out. All instances share the static mapper, metric registry and controller, so each
 * new processor adds its registrations to the same controller.
 */
package com.ixsadex.hadoop.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.IndexPipelineExchange;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.hadoop.ApolloDependencies;
import com.ixsadex.hadoop.IndexStageRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Helper wrapper class for the apollo pipeline
 */
public class PipelineProcessor {
  private static transient Logger log = LoggerFactory.getLogger(PipelineProcessor.class);
  public static final String DEFAULT_TIKA_STAGE_ID = "defaultTikaStageId";
  public static final String DEFAULT_FIELDMAPPING_STAGE_ID = "defaultFieldMappingStageId";
  public static final String DEFAULT_PIPELINE_ID = "defaultPipelineId";

  //ObjectMapper to deserialize the stages!!
  public static final ObjectMapper mapper = createMapper();
  private static MetricRegistry metricRegistry = new MetricRegistry();

  /**
   * Initialized after mapper and metricRegistry because static fields initialize in declaration
   * order; moving this line above them would hand the controller null for both.
   */
  public static IndexCamelPipeline controller = createIndexPipeline();

  private List<IndexStage> stages;
  private List<StageConfig> configs;
  private Pipeline pipeline;
  private String pipelineID = null;

  public PipelineProcessor(List<IndexStage> stages, List<StageConfig> configs, String pipelineID) {
    this.stages = stages;
    this.configs = configs;
    this.pipelineID = pipelineID;
    initController();
  }

  private void initController() {
    try {
      // Called on every construction, because the controller is static and shared by all
      // processors.
      controller.init();
      if (pipelineID == null) {
        pipelineID = DEFAULT_PIPELINE_ID;
      }
      // Configs are wrapped read-only, so the Pipeline cannot modify the caller's list through
      // this view.
      pipeline = new Pipeline(pipelineID, Collections.unmodifiableList(configs));

      for (IndexStage stage : stages) {
        //register the stage
        controller.registerStage(stage);
      }
      //register the pipeline
      controller.registerPipeline(pipeline);

    } catch (Exception e) {
      throw new RuntimeException("Error on init IndexPipeline" + e);
    }
  }

  public Pipeline getPipeline() {
    return pipeline;
  }

  public List<PipelineDocument> processDocument(PipelineDocument doc) {

    try {

      //create the exchange
      IndexPipelineExchange ex = new IndexPipelineExchange(IndexCamelPipeline.DEFAULT_CALLBACK, metricRegistry);

      //write the documents
      ex.write(doc);

      // An empty header map is passed, and the response exchange is drained fully, so one input
      // can yield zero, one or several output documents.
      IndexPipelineExchange responseExchange = controller.sendToPipeline(pipeline, ex, Collections.<String, Object>emptyMap());
      List<PipelineDocument> response = new ArrayList<>();
      while (responseExchange.hasNext()) {
        response.add(responseExchange.next());
      }
      return response;
    } catch (Exception e) {
      throw new RuntimeException("Error processing cache: ", e);
    }
  }

  /**
   * Creates a pipeline processor from a pipeline configuration string
   * @param apolloPipelineFile the pipeline  configuration string
   * @return the pipeline processor
   */
  public static PipelineProcessor createProcessorFromConfig(String apolloPipelineFile) {
    try {
      IndexStageRegistry stageRegistry = ApolloDependencies.getInstance(IndexStageRegistry.class);
      Map<String, Object> mapConfiguration = verifyPipelineConfiguration(apolloPipelineFile);
      if (mapConfiguration == null) {
        log.error("Wrong pipeline configuration: "+ mapConfiguration);
        throw new RuntimeException ("Wrong pipeline configuration");
      }
      //checking all the stages
      List<Map<String, Object>> mapStageList = (List<Map<String, Object>>) mapConfiguration.get("stages");
      //all the Stages that will be added to the pipeline
      List<IndexStage> stageList = new ArrayList<>();
      List<StageConfig> stageConfigList = new ArrayList<>();
      //for each stage included on the pipeline we need to create the stage and its config
      for (Map<String, Object> currentStage :  mapStageList) {
        // A stage without a type is skipped with a warning rather than failing the whole pipeline.
        String type = (String) currentStage.get("type");
        if (type == null) {
          log.warn("Skipping stage class null type");
          continue;
        }
        // A solr-index stage is always dropped, so it never reaches the processor's stage list.
        if (type.equals("solr-index")) {
          //we do not add SOLR stage ... it is the default
          log.warn("Skipping stage class "+type);
          continue;
        }
        // An unknown type aborts creation; the throw is caught below and rewrapped with the
        // configuration text.
        IndexStage stage = stageRegistry.getStageByType(type);
        if (stage == null) {
          log.error("stage class type "+type +" not found");
          throw new RuntimeException("stage class type "+type +" not found");
        }
        stageList.add(stage);
        //reading the config
        String stageConfig =  toJSON(currentStage);
        StageConfig configStage = (StageConfig) mapper.readValue(stageConfig, stage.getStageConfigClass());
        stageConfigList.add(configStage);
        log.info("Stage "+configStage.getId()+ ": created without problems");
      }
      Map<String, Object>  pipelineConfig = (Map<String, Object>) mapConfiguration.get("pipeline");
      // The id may be any JSON value and is converted with toString, so a numeric 42 becomes "42";
      // a missing or empty id is rejected.
      Object pipelineIdValue = pipelineConfig.get("id");
      String pipelineId = pipelineIdValue == null ? null : pipelineIdValue.toString();
      if (pipelineId == null || pipelineId.isEmpty()) {
        log.error("Invalid pipeline id");
        throw new RuntimeException("Invalid pipeline id");
      }
      return new PipelineProcessor(stageList, stageConfigList, pipelineId);
    } catch (Exception e) {
      // Every failure in this method, including the explicit RuntimeExceptions above, ends up here
      // with the whole configuration string and the cause's message in the text.
      throw new RuntimeException("Error creating Pipeline processor: ["+apolloPipelineFile+"]" + e.getMessage());
    }
  }

  /**
   * Parses the pipeline configuration and checks that it has a "pipeline" map and a "stages" list
   * @param configuration the pipeline configuration JSON
   * @return the parsed configuration, or null if it is not valid
   */
  public static Map<String, Object> verifyPipelineConfiguration(String configuration) {
    Map<String, Object> mapConfiguration;
    try {
      mapConfiguration= (Map<String, Object>) mapper.readValue(configuration, Map.class);
    } catch (IOException e) {
      return null;
    }
    // Null covers three cases: unparseable JSON, a missing pipeline or stages key, or values of
    // the wrong type. For example {"pipeline":{"id":"p"},"stages":[]} passes, while
    // {"pipeline":"p","stages":[]} returns null.
    if (mapConfiguration.get("pipeline") == null || mapConfiguration.get("stages") == null) {
      return null;
    }
    if (!(mapConfiguration.get("pipeline") instanceof  Map) || !(mapConfiguration.get("stages") instanceof List)) {
      return null;
    }
    return mapConfiguration;
  }

  /**
   * Get the JSON representation of an object
   * @param object the object to serialize
   * @return the JSON string
   * @throws Exception if serialization fails
   */
  public static String toJSON(Object object) throws Exception {
    // Jackson writes UTF-8 to an output stream, so decoding the bytes as UTF-8 gives back the same
    // text.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    mapper.writeValue(baos, object);
    return baos.toString("UTF-8");
  }

  private static IndexCamelPipeline createIndexPipeline() {
    // The controller starts with no stages; each PipelineProcessor registers its own in
    // initController.
    Set<IndexStage<?extends StageConfig> > stages = new HashSet<>();
    return new IndexCamelPipeline(stages,
            metricRegistry, null, mapper);
  }

  private static ObjectMapper createMapper() {
    return ObjectMapperFactory.create();
  }

  /**
   * Only prints to standard output; onError does not rethrow the exception it receives.
   */
  private static final StageCallback<PipelineDocument> DEFAULT_CALLBACK = new StageCallback<PipelineDocument>() {
    @Override
    public void onComplete(PipelineDocument message, Stage stage,
                           PipelineContext context, StageConfig config) {
      System.out.println("Stage " + stage + " completed");
    }

    @Override
    public void report(PipelineDocument message, String status, Stage stage,
                       PipelineContext context, StageConfig config) {
      System.out.println("Stage " + stage + " reported: " + message);
    }

    @Override
    public void onError(PipelineDocument message, Stage stage,
                        PipelineContext context, StageConfig config,
                        Exception exception) throws Exception {
      System.out.println("Stage " + stage + " had an error:"
              + exception.getMessage());
    }
  };

  public static PipelineDocument toPipelineDocument(Map<String, Object> doc) {
    // The id must be a String or the cast fails; it goes to the constructor and is skipped as a
    // field below.
    String docId = (String) doc.get("id");
    PipelineDocument pdoc = new PipelineDocument(docId);
    for (Map.Entry<String, Object> next : doc.entrySet()) {
      String key = next.getKey();
      if ("id".equals(key))
        continue;
      Object value = next.getValue();
      if (value == null)
        continue;
      // Collections are added element by element and scalars are set once, so
      // {"id":"d1","tags":["a","b"],"title":"t"} gives document d1 with tags a and b and title t.
      // Null values and empty collections add nothing.
      if (value instanceof Collection) {
        Collection collVal = (Collection) value;
        Iterator<Object> iter = collVal.iterator();
        while (iter.hasNext()) {
          pdoc.addField(key, iter.next());
        }
      } else {
        pdoc.setField(key, value);
      }
    }
    return pdoc;
  }
}
