package com.ixsadex.apollo.pipeline.index.config.solr;

import com.ixsadex.apollo.pipeline.StageConfig;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Indexes the documents into the Solr collection of the pipeline run's collection.
 */
@JsonTypeName("solr-index")
public class SolrIndexConfig extends StageConfig {
  /**
   * Only the id is configured; the target collection is taken from the run's context when each
   * document is processed.
   */
  @JsonCreator
  public SolrIndexConfig(@JsonProperty("id") String id) {
    super(id);
  }
}
