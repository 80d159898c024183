/*
 * Holds one lookup rule as read from JSON, copying the given maps into insertion-ordered maps so
 * entity types keep their JSON order. Equality and hash cover every field, including the inherited
 * source and target, so rules read from identical JSON compare equal.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * Entity type to the locations of its list resources (one phrase per line), and entity type to
 * inline phrases. Phrases match regardless of case unless caseSensitive.
 */
public class LookupExtractionRule extends ExtractionRule {
  /**
   * A missing caseSensitive property reads as false, since the creator parameter is a primitive
   * boolean.
   */
  private final boolean caseSensitive;
  private final Map<String, List<String>> entityTypeMap = new LinkedHashMap<String, List<String>>();
  private final Map<String, List<String>> additionalEntityMap = new LinkedHashMap<String, List<String>>();

  @JsonCreator
  public LookupExtractionRule(@JsonProperty("source") List<String> source, @JsonProperty("target") String target,
                              @JsonProperty("caseSensitive") boolean caseSensitive,
                              @JsonProperty("entityTypeMap") Map<String, List<String>> entityTypeMap,
                              @JsonProperty("additionalEntityMap") Map<String, List<String>> additionalEntityMap) {
    super(source, target);
    this.caseSensitive = caseSensitive;
    // A null map leaves the field an empty map. Only the map is copied; the phrase lists inside
    // stay the caller's objects.
    if (entityTypeMap != null) {
      this.entityTypeMap.putAll(entityTypeMap);
    }
    if (additionalEntityMap != null) {
      this.additionalEntityMap.putAll(additionalEntityMap);
    }
  }

  public boolean getCaseSensitive() {
    return caseSensitive;
  }

  public Map<String, List<String>> getEntityTypeMap() {
    // Returns the live map, so callers can change the rule through it.
    return entityTypeMap;
  }

  public Map<String, List<String>> getAdditionalEntityMap() {
    return additionalEntityMap;
  }

  @Override
  public boolean equals(Object o) {
    // Uses instanceof rather than a class check, so a subclass instance with the same fields
    // compares equal to a base instance.
    if (!(o instanceof LookupExtractionRule)) return false;
    LookupExtractionRule that = (LookupExtractionRule) o;
    return source.equals(that.source) && Objects.equals(target, that.target) && caseSensitive == that.caseSensitive
      && entityTypeMap.equals(that.entityTypeMap) && additionalEntityMap.equals(that.additionalEntityMap);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, keeping equal rules in the same hash bucket.
    return Objects.hash(source, target, caseSensitive, entityTypeMap, additionalEntityMap);
  }
}
