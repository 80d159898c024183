/*
 * Declares the open-nlp-extractor stage config, a list of rules. Each rule names one name-finder
 * model per entity type, plus sentence and tokenizer models shared by all its types. The rule is a
 * static nested class, so Jackson can build it through its creator without an outer instance.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Finds names with OpenNLP models, e.g. {"type":"open-nlp-extractor","rules":[{"source":["body"],
 * "target":"people_ss","entityTypeMap":{"person":"en-ner-person.bin"},
 * "sentenceModelLocation":"en-sent.bin","tokenizerModelLocation":"en-token.bin"}]}.
 */
@JsonTypeName("open-nlp-extractor")
public class OpenNlpExtractorConfig extends ExtractionConfig<OpenNlpExtractorConfig.OpenNlpExtractorRule> {
  @JsonCreator
  public OpenNlpExtractorConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<OpenNlpExtractorRule> rules) {
    // A null or missing rules list leaves an empty rule list.
    super(id, rules);
  }

  /**
   * Entity type to the location of its name finder model, plus the sentence and tokenizer model
   * locations; locations are resource names.
   */
  public static class OpenNlpExtractorRule extends ExtractionRule {
    /**
     * Insertion order keeps entity types in their JSON order. Unlike the lookup rule, each type
     * maps to a single model location rather than a list.
     */
    private final Map<String, String> entityTypeMap = new LinkedHashMap<String, String>();
    private final String sentenceModelLocation;
    private final String tokenizerModelLocation;

    @JsonCreator
    public OpenNlpExtractorRule(@JsonProperty("source") List<String> source, @JsonProperty("target") String target,
                                @JsonProperty("entityTypeMap") Map<String, String> entityTypeMap,
                                @JsonProperty("sentenceModelLocation") String sentenceModelLocation,
                                @JsonProperty("tokenizerModelLocation") String tokenizerModelLocation) {
      super(source, target);
      // A null map leaves the field an empty map.
      if (entityTypeMap != null) {
        this.entityTypeMap.putAll(entityTypeMap);
      }
      // Both model locations stay null when absent from JSON; nothing here checks them.
      this.sentenceModelLocation = sentenceModelLocation;
      this.tokenizerModelLocation = tokenizerModelLocation;
    }

    public Map<String, String> getEntityTypeMap() {
      return entityTypeMap;
    }

    public String getSentenceModelLocation() {
      return sentenceModelLocation;
    }

    public String getTokenizerModelLocation() {
      return tokenizerModelLocation;
    }
  }
}
