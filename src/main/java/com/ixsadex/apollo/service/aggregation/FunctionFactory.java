/*
 * Turns a FunctionSpec into a working aggregate function. It looks up the spec's type string in a
 * fixed table of implementing classes, then calls that class's (FunctionSpec, AggregationContext)
 * constructor reflectively. Several type strings map to one class, so that class has to tell them
 * apart from the spec itself. An exception thrown inside the constructor reaches the caller as
 * itself rather than as the reflection wrapper.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.functions.QuantilesFunction;
import com.ixsadex.apollo.service.aggregation.functions.ScriptFunction;
import com.ixsadex.apollo.service.aggregation.functions.SessionizeFunction;
import com.ixsadex.apollo.service.aggregation.functions.StreamSummaryFunction;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Builds aggregate functions by their spec type.
 */
@Singleton
public class FunctionFactory {

  /**
   * Type string to class. The map is immutable, so a new function type needs an entry here and a
   * public (FunctionSpec, AggregationContext) constructor on its class.
   */
  private static final Map<String, Class<? extends Function>> FUNCTIONS = ImmutableMap.<String, Class<? extends Function>>builder()
      .put(StreamSummaryFunction.F_TOPK, StreamSummaryFunction.class)
      .put(StreamSummaryFunction.F_CARDINALITY, StreamSummaryFunction.class)
      .put(QuantilesFunction.F_QUANTILES, QuantilesFunction.class)
      .put(QuantilesFunction.F_HISTOGRAM, QuantilesFunction.class)
      .put(SessionizeFunction.F_SESSIONIZE, SessionizeFunction.class)
      .put(ScriptFunction.F_SCRIPT, ScriptFunction.class)
      .build();

  /**
   * @throws Exception for an unknown type or invalid parameters
   */
  public Function buildFunction(FunctionSpec spec, AggregationContext cxt) throws Exception {
    Class<? extends Function> cls = FUNCTIONS.get(spec.type);
    if (cls == null) {
      // A null or unlisted type ends up here, and the message lists every registered key.
      throw new IllegalArgumentException("Unknown function type '" + spec.type + "', known: " + FUNCTIONS.keySet());
    }
    try {
      // getConstructor finds only a public constructor with exactly these parameter types. A class
      // without one fails with NoSuchMethodException, which is not caught here.
      return cls.getConstructor(FunctionSpec.class, AggregationContext.class).newInstance(spec, cxt);
    } catch (InvocationTargetException e) {
      // Unwraps the constructor's own exception, such as a missing required param, so callers see
      // it directly. A cause that is an Error stays wrapped in the InvocationTargetException.
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }
}
