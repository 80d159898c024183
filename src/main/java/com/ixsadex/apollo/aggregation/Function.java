package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One aggregate function, built per aggregation run from its {@link FunctionSpec}. Lifecycle: constructor,
 * initializeResult once per new group key, processEvent per event, finishResult per group.
 * <p>
 * The target field may carry an "event:" prefix (write to the event, sets {@link #toEvent}) or a "result:" prefix
 * (the default). Source fields are read from the event, or from the result when prefixed with "result:"; without
 * source fields the target field is read.
 */
public abstract class Function {

  public static final String EVENT_PREFIX = "event:";
  public static final String RESULT_PREFIX = "result:";

  protected FunctionSpec spec;
  protected AggregationContext context;
  protected String targetField;
  /**
   * Internal result field holding this function's running state until finishResult.
   */
  protected String targetStatField;
  protected boolean toEvent;
  private final List<String> sourceFields;

  public Function(FunctionSpec spec, AggregationContext context) throws Exception {
    // a copy, so that disabling this function ("noop") does not change the stored definition
    this.spec = new FunctionSpec(spec.type, spec.sourceFields, spec.targetField, spec.params);
    this.context = context;
    String tf = spec.targetField;
    // "event:count_l" gives target "count_l" and toEvent true; "result:count_l" and a plain
    // "count_l" both give "count_l" with toEvent false.
    if (tf != null && tf.startsWith(EVENT_PREFIX)) {
      toEvent = true;
      tf = tf.substring(EVENT_PREFIX.length());
    } else if (tf != null && tf.startsWith(RESULT_PREFIX)) {
      tf = tf.substring(RESULT_PREFIX.length());
    }
    targetField = tf;
    // Built from the stripped name: type "sum" with target "event:price_d" gives "_sum_price_d"; a
    // null target gives "_sum_null".
    targetStatField = "_" + spec.type + "_" + tf;
    // Without source fields the target name is read from the event, even when the target had the
    // "result:" prefix.
    if (!this.spec.sourceFields.isEmpty()) {
      sourceFields = this.spec.sourceFields;
    } else {
      // A null target and no source fields leave the function with no values to read.
      sourceFields = tf != null ? Collections.singletonList(tf) : Collections.<String>emptyList();
    }
  }

  public FunctionSpec getFunctionType() {
    return spec;
  }

  /**
   * @return false to skip the remaining functions and the aggregate script for this event
   */
  public abstract boolean processEvent(String key, Aggregatable event);

  public void initializeResult(String key, Map<String, Object> tuple) {
    // functions that keep per-group state create it lazily in processEvent
  }

  public abstract void finishResult(String key, Aggregatable result);

  /**
   * Null when absent. Anything else is parsed, so "10" gives 10.0 and "ten" throws
   * NumberFormatException.
   */
  protected Number getNumericParam(String name) {
    Object o = spec.params.get(name);
    if (o == null || o instanceof Number) {
      return (Number) o;
    }
    return Double.valueOf(String.valueOf(o));
  }

  protected boolean getBooleanParam(String name, boolean dflt) {
    Object o = spec.params.get(name);
    // Only "true", in any case, is true, so "yes" or 1 give false.
    return o == null ? dflt : Boolean.parseBoolean(String.valueOf(o));
  }

  /**
   * All non-null values of the source fields.
   */
  @SuppressWarnings("rawtypes")
  protected List getValues(Aggregatable event, Aggregatable result) {
    List<Object> res = new ArrayList<>();
    // Values come in source-field order, then in each field's own order; a null list or a null
    // value adds nothing.
    for (String f : sourceFields) {
      Aggregatable src = event;
      if (f.startsWith(RESULT_PREFIX)) {
        src = result;
        f = f.substring(RESULT_PREFIX.length());
      } else if (f.startsWith(EVENT_PREFIX)) {
        f = f.substring(EVENT_PREFIX.length());
      }
      List<Object> values = src.getFieldValues(f);
      if (values != null) {
        for (Object o : values) {
          if (o != null) res.add(o);
        }
      }
    }
    return res;
  }

  @SuppressWarnings("rawtypes")
  protected List getStringValues(Aggregatable event, Aggregatable result) {
    List<String> res = new ArrayList<>();
    for (Object o : getValues(event, result)) {
      res.add(String.valueOf(o));
    }
    return res;
  }

  /**
   * The source values as numbers; strings are parsed and values that do not parse are skipped.
   */
  @SuppressWarnings("rawtypes")
  protected List getNumericValues(Aggregatable event, Aggregatable result) {
    List<Number> res = new ArrayList<>();
    for (Object o : getValues(event, result)) {
      if (o instanceof Number) {
        res.add((Number) o);
      } else {
        try {
          // E.g. "3.5" becomes the Double 3.5, while Number values keep their own type.
          res.add(Double.valueOf(String.valueOf(o)));
        } catch (NumberFormatException e) {
          // not a number: skipped
        }
      }
    }
    return res;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{spec=" + spec + "}";
  }
}
