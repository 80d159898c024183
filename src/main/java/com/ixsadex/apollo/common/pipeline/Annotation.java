/*
 * An immutable typed span that has no setters, so it is read from JSON through its annotated
 * constructor.
 */
package com.ixsadex.apollo.common.pipeline;

import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A typed span of a field's text value; end is inclusive.
 */
public class Annotation {
  private final String type;
  private final int start;
  private final int end;
  /**
   * Stored as passed, with no copy; it may be null.
   */
  private final Map<String, Object> metadata;

  @JsonCreator
  public Annotation(@JsonProperty("type") String type, @JsonProperty("start") int start, @JsonProperty("end") int end,
                    @JsonProperty("metadata") Map<String, Object> metadata) {
    this.type = type;
    this.start = start;
    this.end = end;
    this.metadata = metadata;
  }

  public String getType() {
    return type;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    // Prints the type and inclusive bounds, e.g. person[0-4] for a five-character span.
    return type + "[" + start + "-" + end + "]";
  }
}
