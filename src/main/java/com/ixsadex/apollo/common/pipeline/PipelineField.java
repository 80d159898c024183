/*
 * Holds one named value of a pipeline document with the annotations attached to it, read from and
 * written to JSON by Jackson. The annotation list is created once per field: the JSON creator
 * copies any given list into it, and addAnnotation and getAnnotations then work on that same
 * mutable list.
 */
package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One value of a named document field, with the annotations found in it.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class PipelineField {
  private final String name;
  private final Object value;
  private final List<Annotation> annotations = new ArrayList<Annotation>();

  @JsonCreator
  public PipelineField(@JsonProperty("name") String name, @JsonProperty("value") Object value,
                       @JsonProperty("annotations") List<Annotation> annotations) {
    this.name = name;
    this.value = value;
    // A null list, as when the JSON has no annotations property, leaves the field with an empty
    // list rather than null.
    if (annotations != null) {
      this.annotations.addAll(annotations);
    }
  }

  public PipelineField(String name, Object value) {
    this(name, value, null);
  }

  public String getName() {
    return name;
  }

  /**
   * Asks for the value to be written even when null or empty, unlike the class-wide NON_EMPTY
   * rule.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
  public Object getValue() {
    return value;
  }

  public List<Annotation> getAnnotations() {
    return annotations;
  }

  public void addAnnotation(Annotation annotation) {
    annotations.add(annotation);
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
