/*
 * Tells the base registrar what to seed for index pipelines. It seeds one default config for each
 * class in DEFAULT_STAGES, and one pipeline whose StageRefs point at them in the same order. Each
 * reference uses the config class's JsonTypeName as its id, so it resolves only if the seeded
 * configs are stored under those type names.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageRef;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.solr.SolrIndexConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Seeds the default index stage configs (named after their types) and the "default" index
 * pipeline that references them, once the stores are ready.
 */
@AutoBindSingleton
@Singleton
public class IndexDefaultPipelineRegistrar extends AbstractDefaultPipelineRegistrar {
  public static final String DEFAULT_PIPELINE_ID = "default";
  /**
   * This list order is the stage order of the default pipeline: parse with Tika, map fields, then
   * index to Solr.
   */
  private static final List<Class<? extends StageConfig>> DEFAULT_STAGES =
    Arrays.<Class<? extends StageConfig>>asList(TikaParsingConfig.class, FieldMappingConfig.class, SolrIndexConfig.class);

  @Inject
  public IndexDefaultPipelineRegistrar(IndexPipelineStore pipelineStore, IndexStageConfigStore stageStore, ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);
  }

  @WhenReady
  public void register(IndexStageConfigStore stageStore, IndexPipelineStore pipelineStore) {
    // Runs the base class's seeding. The two store parameters are not read in this body.
    init();
  }

  @Override
  protected List<? extends StageConfig> stageConfigsToRegister() {
    List<StageConfig> configs = new ArrayList<StageConfig>();
    for (Class<? extends StageConfig> clazz : DEFAULT_STAGES) {
      // Each config is built by the base class's helper from the class alone, and any exception it
      // throws is not caught here.
      configs.add(unsafeNewDefaultStageConfig(clazz));
    }
    return configs;
  }

  @Override
  protected List<Pipeline> pipelinesToRegister() {
    List<StageConfig> refs = new ArrayList<StageConfig>();
    for (Class<? extends StageConfig> clazz : DEFAULT_STAGES) {
      // A null stageParams gives the reference an empty override map, so the stored config is used
      // unchanged.
      refs.add(new StageRef(StageConfig.getType(clazz), null));
    }
    // singletonList is immutable, so callers cannot add pipelines to the returned list.
    return Collections.singletonList(new Pipeline(DEFAULT_PIPELINE_ID, refs));
  }
}
