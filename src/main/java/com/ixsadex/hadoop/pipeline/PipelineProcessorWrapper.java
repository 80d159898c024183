package com.ixsadex.hadoop.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.hadoop.ApolloDependencies;
import com.ixsadex.hadoop.cache.DistributedCacheHandler;
import com.ixsadex.hadoop.utils.LWPipelineFusionFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for the Pipeline processor
 */
public class PipelineProcessorWrapper {
  private static transient Logger log = LoggerFactory.getLogger(PipelineProcessorWrapper.class);
  private static final String DEFAULT_FIELD_NAME = "field_";
  private PipelineProcessor processor = null;
  /**
   * The pipeline file this wrapper's job read from the cache; null when its conf has no pipeline.uri.
   */
  private String apolloPipelineFile = null;
  private JobConf conf; // stored for getProcessor

  /**
   * Puts the pipeline file in the distributed cache. getProcessor later reads it back under the
   * same name.
   */
  public void init(JobConf conf) {
    this.conf = conf;
    addPipelineConfToCache(conf);
  }

  public void configure(JobConf conf) {
    // must be called to init Apollo configuration stuff in this JVM
    try {
      this.conf = conf;
      ApolloDependencies.start(conf.get("solr.zkhost","127.0.0.1:9983"));
    } catch (Exception e) {
      log.error("Error starting ApolloDependencies! "+e.getMessage(), e);
      throw new RuntimeException("Error starting ApolloDependencies", e);
    }
  }

  /**
   * Reads the configuration file (if present) to give it to Hadoop.
   * @param conf job configuration
   */
  private void addPipelineConfToCache(JobConf conf) {
    String pipelineConfiguration = conf.get("pipeline.uri");
    if (pipelineConfiguration != null) {
      try {
        // This cache name must match the one used in getPipelineConfFromCache.
        DistributedCacheHandler.addFileToCache(conf, new Path(pipelineConfiguration),
                "apollo_pipeline_configuration_name");
      } catch (Exception e) {
        log.error("Error adding file to cache: " + e.getMessage(), e);
        throw new RuntimeException("Error adding file to cache: " + pipelineConfiguration, e);
      }
    } else {
      log.debug("No pipeline configuration specified");
    }
  }

  /**
   * If a pipeline configuration file is specified by the user, reads it from the cache;
   * it throws an exception if it is not in the cache.
   */
  private void getPipelineConfFromCache(JobConf conf) {
    // Without pipeline.uri nothing is read, and the default pipeline is used.
    if (null != conf.get("pipeline.uri")) {
      apolloPipelineFile = DistributedCacheHandler.getFileFromCache(conf,
             "apollo_pipeline_configuration_name");
      if (apolloPipelineFile == null) {
        log.error("No pipeline configuration store in cache");
        throw new RuntimeException("No pipeline configuration store in cache");
      }
    }
  }

  public void addFusionRequiredFields(PipelineDocument doc) {
    LWPipelineFusionFields.addFusionRequiredFields(conf, doc);
  }

  /**
   * Built once per wrapper on first use. init or configure must run first, or conf is null and
   * conf.get throws.
   */
  public PipelineProcessor getProcessor() {
    if (processor == null) {
      getPipelineConfFromCache(conf); // ensure it's read
      // Empty file content falls back to the built-in field-mapping pipeline.
      if (apolloPipelineFile != null && !apolloPipelineFile.isEmpty()) {
        processor = PipelineProcessor.createProcessorFromConfig(apolloPipelineFile);
      } else {
        processor = new PipelineProcessor(getIndexStages(), getStageConfigs(), PipelineProcessor.DEFAULT_PIPELINE_ID);
      }
    }
    return processor;
  }

  protected List<StageConfig> getStageConfigs() {
    List<FieldMappingConfig.FieldMappingRule> rules = new ArrayList<>();
    // Renames fields with the prefix, e.g. "field_title" becomes "field_title_s".
    FieldMappingConfig.FieldMappingRule rule = new FieldMappingConfig.FieldMappingRule("/"+DEFAULT_FIELD_NAME+"(.*)/",
            DEFAULT_FIELD_NAME + "$1_s", FieldMappingConfig.Operation.MOVE);
    rules.add(rule);
    // The renameUnknown rule is decided when this runs, not when the rules list is built.
    return Arrays.asList(PipelineHelper.fieldMappingConfig(rules));
  }

  protected List<IndexStage> getIndexStages() {
    // Returns the shared static stage in a fixed-size list.
    return Arrays.asList(PipelineHelper.FIELD_MAPPING_STAGE);
  }
}
