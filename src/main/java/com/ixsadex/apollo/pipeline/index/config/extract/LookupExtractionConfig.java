/*
 * Gives lookup extraction its JSON type name and a creator that reads id and a list of
 * LookupExtractionRule. Copying and null handling of the list come from ExtractionConfig.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Finds the phrases of entity lists in the source fields, e.g.
 * {"type":"lookup-extraction","rules":[{"source":["description"],"target":"entities_ss",
 * "entityTypeMap":{"Color":["colours.lst"]},"additionalEntityMap":{"City":["new york"]}}]}.
 */
@JsonTypeName("lookup-extraction")
public class LookupExtractionConfig extends ExtractionConfig<LookupExtractionRule> {
  @JsonCreator
  public LookupExtractionConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<LookupExtractionRule> rules) {
    // A null or missing rules list leaves an empty rule list.
    super(id, rules);
  }
}
