package com.ixsadex.hadoop.utils;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.mapred.JobConf;

/**
 * The fields the platform needs on every document a Hadoop job indexes, taken from the job conf:
 * where the documents come from and which batch they belong to.
 */
public class LWPipelineFusionFields {
  /** job conf key to document field */
  public static final Map<String, String> FIELDS = new LinkedHashMap<>();

  static {
    // LinkedHashMap keeps this order. E.g. pipeline.batch.id=42 in the conf sets _batch_id_s to
    // "42".
    FIELDS.put("pipeline.datasource", "_data_source_s");
    FIELDS.put("pipeline.datasource.type", "_data_source_type_s");
    FIELDS.put("pipeline.batch.id", "_batch_id_s");
  }

  /** Sets each field whose key the conf has. */
  public static void addFusionRequiredFields(JobConf conf, PipelineDocument doc) {
    for (Map.Entry<String, String> entry : FIELDS.entrySet()) {
      String value = conf.get(entry.getKey());
      // Keys missing from the conf leave the document as it is.
      if (value != null) {
        doc.setField(entry.getValue(), value);
      }
    }
  }
}
