/*
 * Aggregate function that gives the approximate most frequent values of a field, or its
 * approximate distinct count, per key. Each mode keeps a stream-lib sketch in the result under
 * targetStatField, created on the key's first non-empty event: a StreamSummary for topk and a
 * HyperLogLog for cardinality. processEvent feeds the sketch, and finishResult turns it into plain
 * fields and removes it. With toEvent set, the matching finish method is also applied to the event
 * itself.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.clearspring.analytics.stream.Counter;
import com.clearspring.analytics.stream.StreamSummary;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

/**
 * <p>
 * <pre>
 * functions=[{type=topk, targetField=latency, params={k=10}}, {type=cardinality, targetField=latency, params={error=0.01}}]
 * </pre>
 */
public class StreamSummaryFunction extends Function {

  public static final String F_TOPK = "topk"; //{type=topk, targetField=latency, params={k=10}}
  public static final String F_CARDINALITY = "cardinality"; // # unique fields
  public static final String SP_ERROR = "error"; // std error for approx cardinality
  public static final double DEFAULT_STD_ERROR = 0.01d;
  public static final int DEFAULT_TOP_K = 10;
  public static final String SP_K = "k";

  private int topK = DEFAULT_TOP_K;
  private double hllStddev = DEFAULT_STD_ERROR;

  public StreamSummaryFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    super(spec, context);
    // An error value of 0.0001 or less fails construction, while a k of zero or less falls back to
    // 10.
    Number n = getNumericParam(SP_ERROR);
    if (n != null) {
      double d = n.doubleValue();
      if (d > 0.0001d) {
        hllStddev = d;
      } else {
        throw new Exception(SP_ERROR+" " + d + " must be > 0.0001");
      }
    }
    n = getNumericParam(SP_K);
    if (n == null) {
      topK = DEFAULT_TOP_K;
    } else {
      int cnt = n.intValue();
      if (cnt > 0) topK = cnt;
      else topK = DEFAULT_TOP_K;
    }
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    switch (spec.type) {
      case F_TOPK : topk(key, event); break;
      case F_CARDINALITY : cardinality(key, event); break;
      // TODO: max/min on cardinality
      default:;
    }
    // Always true, so this function never makes the aggregator skip an event.
    return true;
  }

  @SuppressWarnings("unchecked")
  public void cardinality(String key, Aggregatable event) {
    Aggregatable current = context.getResult(key);
    List<String> values = getStringValues(event, current);
    // With no values, no sketch is created.
    if (values.isEmpty()) return;
    HyperLogLog hll = (HyperLogLog) current.getFirstFieldValue(targetStatField);
    if (hll == null) {
      hll = new HyperLogLog(hllStddev);
      current.addField(targetStatField, hll);
    }
    for (Object o : values) hll.offer(o);
    if (toEvent) {
      cardinality_finish(key, event);
    }
  }

  @SuppressWarnings("unchecked")
  public void topk(String key, Aggregatable event) {
    Aggregatable current = context.getResult(key);
    List<Object> values = getValues(event, current);
    if (values.isEmpty()) return;
    StreamSummary<Object> ss = (StreamSummary<Object>) current.getFirstFieldValue(targetStatField);
    if (ss == null) {
      // Tracks more candidates than it reports. Example: k 25 gives capacity 250, and any k up to
      // 10 gives 100.
      int capacity = (topK > 10)? topK * 10 : 100;
      ss = new StreamSummary<Object>(capacity);
      current.addField(targetStatField, ss);
    }
    for (Object o : values) ss.offer(o);
    if (toEvent) {
      topk_finish(key, event);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
      case F_TOPK : topk_finish(key, result); break;
      case F_CARDINALITY : cardinality_finish(key, result); break;
      // TODO: max/min on cardinality
      default:;
    }
  }

  @SuppressWarnings("unchecked")
  public void topk_finish(String key, Aggregatable result) {
    StreamSummary<Object> ss = (StreamSummary<Object>)result.getFirstFieldValue(targetStatField);
    if (ss == null) return;
    // Writes up to topK entries as three parallel multivalued fields, so the n-th values of
    // counts., errors. and values. belong to the same item.
    List<Counter<Object>> counters = ss.topK(topK);
    if (!counters.isEmpty()) {
      // TODO: make counters a doc for easy import instead?
      for (Counter<Object> c : counters) {
        result.addField("counts."+targetField, c.getCount());
        result.addField("errors."+targetField, c.getError());
        result.addField("values."+targetField, c.getItem());
      }
    }
    // TODO: recycle StreamSummary into freelist
    result.removeFields(targetStatField);
  }

  public void cardinality_finish(String key, Aggregatable result) {
    HyperLogLog hll = (HyperLogLog)result.getFirstFieldValue(targetStatField);
    if (hll == null) return;
    // The sketch is removed before the estimate is written under targetField itself.
    result.removeFields(targetStatField);
    result.addField(targetField, hll.cardinality());
  }
}
