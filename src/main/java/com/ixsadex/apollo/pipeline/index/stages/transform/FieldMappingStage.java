/*
 * Renames fields by rebuilding the document: it snapshots the fields, clears the document and adds
 * every field back under the name chosen by targetName. The config's ordered rules are tried
 * first, then its unmapped rule.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig.FieldMappingRule;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renames the fields of each document by the rules of its config. Every field is mapped once, by
 * its original name, so a renamed field is not matched again.
 */
@Stage
public class FieldMappingStage extends SimpleIndexStage<FieldMappingConfig> {
  @Override
  public PipelineDocument process(PipelineContext context, FieldMappingConfig config, PipelineDocument document,
                                  StageCallback<PipelineDocument> callback) {
    // The copy has to be taken before clear, which would otherwise empty the map being read;
    // LinkedHashMap keeps the original field order.
    Map<String, List<PipelineField>> original = new LinkedHashMap<String, List<PipelineField>>(document.getFields());
    document.clear();
    for (Map.Entry<String, List<PipelineField>> entry : original.entrySet()) {
      String name = entry.getKey();
      String target = targetName(config, name);
      for (PipelineField field : entry.getValue()) {
        // Fields that keep their name are re-added as the same objects; renamed ones are rebuilt
        // with the same value and annotations.
        document.addField(target.equals(name) ? field : new PipelineField(target, field.getValue(), field.getAnnotations()));
      }
    }
    return document;
  }

  private String targetName(FieldMappingConfig config, String name) {
    for (FieldMappingRule rule : config.getRules()) {
      String target = rule.map(name);
      if (target != null) {
        return target;
      }
    }
    // E.g. with no rule matching "title" and unmapped "/(.*)/" to "$1_t", the name becomes
    // "title_t"; with no unmapped rule it stays "title".
    String target = config.getUnmapped() == null ? null : config.getUnmapped().map(name);
    return target == null ? name : target;
  }

  @Override
  public Class<FieldMappingConfig> getStageConfigClass() {
    return FieldMappingConfig.class;
  }
}
