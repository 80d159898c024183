/*
 * Value holder for one aggregate function definition, created by Jackson or directly. The
 * constructor replaces null sourceFields and params with empty collections, which equals relies on
 * when it calls their equals without null checks. Function reads type, targetField and params from
 * a copy of this spec, and an empty sourceFields list makes it read the target field.
 */
package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * One aggregate function of an {@link AggregationType}, e.g.
 * {"type":"topk","sourceFields":["q_s"],"targetField":"q_s","params":{"k":10}}.
 */
public class FunctionSpec {

  public String type;
  public List<String> sourceFields;
  public String targetField;
  public Map<String, Object> params;

  @JsonCreator
  public FunctionSpec(@JsonProperty("type") String type, @JsonProperty("sourceFields") List<String> sourceFields,
                      @JsonProperty("targetField") String targetField, @JsonProperty("params") Map<String, Object> params) {
    this.type = type;
    // Never null after construction. An empty list is the signal for Function to use the target
    // field as its only source.
    this.sourceFields = sourceFields != null ? sourceFields : new ArrayList<String>();
    this.targetField = targetField;
    this.params = params != null ? params : new HashMap<String, Object>();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FunctionSpec)) return false;
    FunctionSpec that = (FunctionSpec) o;
    // type and targetField may be null, so they go through Objects.equals, while the collections
    // are non-null unless the public fields were reassigned.
    return Objects.equals(type, that.type) && sourceFields.equals(that.sourceFields)
        && Objects.equals(targetField, that.targetField) && params.equals(that.params);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal specs collide as hash-based
    // collections require.
    return Objects.hash(type, sourceFields, targetField, params);
  }

  @Override
  public String toString() {
    return "FunctionSpec{type=" + type + ", sourceFields=" + sourceFields + ", targetField=" + targetField
        + ", params=" + params + "}";
  }
}
