/*
 * Holds one aggregation definition as public, mutable fields. Jackson creates it through the
 * annotated constructor, and the nested builder passes every value through that same constructor,
 * so in both paths null lists and null maps become empty ones. equals, hashCode and toString all
 * cover the sixteen fields, and the first two compare them as one ordered list. Nested
 * FunctionSpec entries therefore take part by value. getAggregationName forms the result tag from
 * an aggregator name and the id.
 */
package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * Definition of an aggregation: which signals to read (signalTypes, selectQuery, timeRange, sort), how to group them
 * (groupingFields), the functions to compute per group (aggregates), where the results go (outputCollection or
 * outputPipeline) and which aggregator runs it. Stored in ZooKeeper under /aggregations/{id}.
 */
public class AggregationType {

  /**
   * Used by getAggregationName, which joins aggregator "a" and id "clicks" into "a:clicks". A null
   * id gives "a:null", with no check.
   */
  public String id;
  public List<String> groupingFields;
  /**
   * Signal types to aggregate; empty means any.
   */
  public List<String> signalTypes;
  public String selectQuery;
  public String sort;
  public String timeRange;
  public String outputPipeline;
  public String outputCollection;
  public String rollupPipeline;
  public String rollupAggregator;
  public String aggregator;
  public boolean sourceRemove;
  public boolean sourceCatchup;
  public boolean outputRollup;
  /**
   * Each spec is turned into a Function per run, and Function works on its own copy, so this list
   * stays as loaded.
   */
  public List<FunctionSpec> aggregates;
  /**
   * Aggregator parameters: cacheSize and the initScript, startScript, aggregateScript and finishScript.
   */
  public Map<String, Object> params;

  /**
   * Booleans are primitives, so they can never be null here, while lists and maps are defaulted
   * below.
   */
  @JsonCreator
  public AggregationType(@JsonProperty("id") String id,
                         @JsonProperty("groupingFields") List<String> groupingFields,
                         @JsonProperty("signalTypes") List<String> signalTypes,
                         @JsonProperty("selectQuery") String selectQuery,
                         @JsonProperty("sort") String sort,
                         @JsonProperty("timeRange") String timeRange,
                         @JsonProperty("outputPipeline") String outputPipeline,
                         @JsonProperty("outputCollection") String outputCollection,
                         @JsonProperty("rollupPipeline") String rollupPipeline,
                         @JsonProperty("rollupAggregator") String rollupAggregator,
                         @JsonProperty("aggregator") String aggregator,
                         @JsonProperty("sourceRemove") boolean sourceRemove,
                         @JsonProperty("sourceCatchup") boolean sourceCatchup,
                         @JsonProperty("outputRollup") boolean outputRollup,
                         @JsonProperty("aggregates") List<FunctionSpec> aggregates,
                         @JsonProperty("params") Map<String, Object> params) {
    // The id and the string fields are kept as given, null included, so readers of selectQuery,
    // sort, timeRange and the output fields must handle null.
    this.id = id;
    // A null list becomes a fresh, mutable, empty list so callers can iterate or add without null
    // checks. A non-null list is stored as the same reference, so later changes by the caller show
    // up here.
    this.groupingFields = groupingFields != null ? groupingFields : new ArrayList<String>();
    this.signalTypes = signalTypes != null ? signalTypes : new ArrayList<String>();
    this.selectQuery = selectQuery;
    this.sort = sort;
    this.timeRange = timeRange;
    this.outputPipeline = outputPipeline;
    this.outputCollection = outputCollection;
    this.rollupPipeline = rollupPipeline;
    this.rollupAggregator = rollupAggregator;
    this.aggregator = aggregator;
    this.sourceRemove = sourceRemove;
    this.sourceCatchup = sourceCatchup;
    this.outputRollup = outputRollup;
    // Same defaulting as the grouping fields, so an aggregation with no functions has an empty
    // aggregates list rather than null.
    this.aggregates = aggregates != null ? aggregates : new ArrayList<FunctionSpec>();
    // A missing params map becomes an empty HashMap, so lookups of cacheSize or the scripts simply
    // return null instead of failing.
    this.params = params != null ? params : new HashMap<String, Object>();
  }

  /**
   * The name results are tagged with (aggr_type_s): the aggregator that ran the aggregation and the aggregation id.
   */
  public static String getAggregationName(String aggregatorName, AggregationType type) {
    return aggregatorName + ":" + type.id;
  }

  /**
   * Fixes the field order that equals and hashCode rely on. A field added to the class but not
   * here would be ignored by both. Arrays.asList accepts the null strings, and the booleans are
   * boxed.
   */
  private List<Object> values() {
    return Arrays.<Object>asList(id, groupingFields, signalTypes, selectQuery, sort, timeRange, outputPipeline,
        outputCollection, rollupPipeline, rollupAggregator, aggregator, sourceRemove, sourceCatchup, outputRollup,
        aggregates, params);
  }

  @Override
  public boolean equals(Object o) {
    // Two definitions are equal only when all sixteen values match pairwise, list equality
    // handling null entries. A null argument, or any object that is not an AggregationType, gives
    // false.
    return o instanceof AggregationType && values().equals(((AggregationType) o).values());
  }

  @Override
  public int hashCode() {
    // Built from the same list as equals, so the two stay consistent. Because the fields are
    // public and mutable, changing one after storing the object in a hash-based set or map changes
    // its hash and strands the entry.
    return values().hashCode();
  }

  @Override
  public String toString() {
    // Prints every field, params included, so everything the params map holds appears in logs that
    // print this object.
    return "AggregationType{id=" + id + ", groupingFields=" + groupingFields + ", signalTypes=" + signalTypes
        + ", selectQuery=" + selectQuery + ", sort=" + sort + ", timeRange=" + timeRange + ", outputPipeline="
        + outputPipeline + ", outputCollection=" + outputCollection + ", rollupPipeline=" + rollupPipeline
        + ", rollupAggregator=" + rollupAggregator + ", aggregator=" + aggregator + ", sourceRemove=" + sourceRemove
        + ", sourceCatchup=" + sourceCatchup + ", outputRollup=" + outputRollup + ", aggregates=" + aggregates
        + ", params=" + params + "}";
  }

  /**
   * Fields left unset stay null or false, and build hands them to the constructor, which turns
   * null lists and maps into empty ones. Each build call returns a new instance, but instances
   * built from one builder share the same list and map references.
   */
  public static class AggregationTypeBuilder {
    private String id;
    private List<String> groupingFields;
    private List<String> signalTypes;
    private String selectQuery;
    private String sort;
    private String timeRange;
    private String outputPipeline;
    private String outputCollection;
    private String rollupPipeline;
    private String rollupAggregator;
    private String aggregator;
    private boolean sourceRemove;
    private boolean sourceCatchup;
    private boolean outputRollup;
    private List<FunctionSpec> aggregates;
    private Map<String, Object> params;

    public AggregationTypeBuilder setId(String id) {
      this.id = id;
      return this;
    }

    public AggregationTypeBuilder setGroupingFields(List<String> groupingFields) {
      this.groupingFields = groupingFields;
      return this;
    }

    public AggregationTypeBuilder setSignalTypes(List<String> signalTypes) {
      this.signalTypes = signalTypes;
      return this;
    }

    public AggregationTypeBuilder setSelectQuery(String selectQuery) {
      this.selectQuery = selectQuery;
      return this;
    }

    public AggregationTypeBuilder setSort(String sort) {
      this.sort = sort;
      return this;
    }

    public AggregationTypeBuilder setTimeRange(String timeRange) {
      this.timeRange = timeRange;
      return this;
    }

    public AggregationTypeBuilder setOutputPipeline(String outputPipeline) {
      this.outputPipeline = outputPipeline;
      return this;
    }

    public AggregationTypeBuilder setOutputCollection(String outputCollection) {
      this.outputCollection = outputCollection;
      return this;
    }

    public AggregationTypeBuilder setRollupPipeline(String rollupPipeline) {
      this.rollupPipeline = rollupPipeline;
      return this;
    }

    public AggregationTypeBuilder setRollupAggregator(String rollupAggregator) {
      this.rollupAggregator = rollupAggregator;
      return this;
    }

    public AggregationTypeBuilder setAggregator(String aggregator) {
      this.aggregator = aggregator;
      return this;
    }

    public AggregationTypeBuilder setSourceRemove(boolean sourceRemove) {
      this.sourceRemove = sourceRemove;
      return this;
    }

    public AggregationTypeBuilder setSourceCatchup(boolean sourceCatchup) {
      this.sourceCatchup = sourceCatchup;
      return this;
    }

    public AggregationTypeBuilder setOutputRollup(boolean outputRollup) {
      this.outputRollup = outputRollup;
      return this;
    }

    /**
     * The list is stored by reference and reaches the built definition unchanged, unless it is
     * null.
     */
    public AggregationTypeBuilder setAggregates(List<FunctionSpec> aggregates) {
      this.aggregates = aggregates;
      return this;
    }

    public AggregationTypeBuilder setParams(Map<String, Object> params) {
      this.params = params;
      return this;
    }

    /**
     * Goes through the public constructor, so built definitions get the same null defaulting as
     * ones read from JSON.
     */
    public AggregationType build() {
      return new AggregationType(id, groupingFields, signalTypes, selectQuery, sort, timeRange, outputPipeline,
          outputCollection, rollupPipeline, rollupAggregator, aggregator, sourceRemove, sourceCatchup, outputRollup,
          aggregates, params);
    }
  }
}
