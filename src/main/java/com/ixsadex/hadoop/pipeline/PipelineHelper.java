/*
 * Supplies shared default stage instances and builds Tika parsing and field mapping stage configs
 * under the stage ids PipelineProcessor defines. The public static flags are read each time a
 * config is built, so they must be set before the config method is called to take effect.
 */
package com.ixsadex.hadoop.pipeline;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.stages.parse.TikaParsingStage;
import com.ixsadex.apollo.pipeline.index.stages.transform.FieldMappingStage;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide default configurations to avoid manually setup to the user
 */
public class PipelineHelper {

  public static IndexStage TIKA_STAGE = new TikaParsingStage();
  public static IndexStage FIELD_MAPPING_STAGE = new FieldMappingStage();
  public static boolean includeImages = false;
  public static boolean flattenCompound = false;
  public static boolean addFailedDocs = false;
  public static boolean addOriginalContent = false;
  public static boolean renameUnknown = false;

  public static StageConfig tikaParserConfig() {
    return new TikaParsingConfig(PipelineProcessor.DEFAULT_TIKA_STAGE_ID, includeImages, flattenCompound, addFailedDocs, addOriginalContent,
      null, null, null);
  }

  public static StageConfig fieldMappingConfig() {
    // Delegates with an empty rule list, so renameUnknown alone decides whether any rule is
    // present.
    List<FieldMappingConfig.FieldMappingRule> rules = new ArrayList<>();
    return fieldMappingConfig(rules);
  }

  public static StageConfig fieldMappingConfig(List<FieldMappingConfig.FieldMappingRule> rules) {
    // The catch-all rule exists only when renameUnknown is true; its pattern captures the whole
    // field name as group 1 and the replacement appends _ss, so a field title would become
    // title_ss. Otherwise null is passed as the unmapped rule.
    FieldMappingConfig.FieldMappingRule unmapped = (renameUnknown) ? new FieldMappingConfig.FieldMappingRule("/(.*)/", "$1_ss", FieldMappingConfig.Operation.MOVE) : null;
    return new FieldMappingConfig(PipelineProcessor.DEFAULT_FIELDMAPPING_STAGE_ID, rules, unmapped);
  }
}
