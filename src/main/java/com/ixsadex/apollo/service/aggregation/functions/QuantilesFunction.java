/*
 * Aggregate function that feeds a field's numeric values into a per-key t-digest stored in the
 * result under targetStatField. At finish the digest becomes either evenly spaced quantiles or a
 * histogram of centroid means and counts. processEvent dispatches on the spec type to quantiles or
 * histogram, and finishResult dispatches to the matching finish method, which removes the digest
 * and writes plain fields. With toEvent set, the running digest is also put on the event and
 * finished there, so each event carries the figures so far.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.tdunning.math.stats.Centroid;
import com.tdunning.math.stats.TDigest;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * <pre>
 * functions=[
 *   {type=quantiles, targetField=latency, params={quantiles=10, multiValued=false}},
 *   {type=histogram, targetField=latency}]
 * </pre>
 */
public class QuantilesFunction extends Function {

  public static final String F_QUANTILES = "quantiles"; // tdigest quantiles
  public static final String F_HISTOGRAM = "histogram"; // tdigest histogram

  public static final String SP_QUANTILES = "quantiles";
  public static final String SP_QUANTILES_MULTIVAL = "multiValued";
  public static final int DEFAULT_NUM_QUANTILES = 10;

  private double quantileFract = 0.1;
  private boolean quantileMultival = false;
  private int quantileNum = DEFAULT_NUM_QUANTILES;

  public QuantilesFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    super(spec, context);
    Number n = getNumericParam(SP_QUANTILES);
    if (n != null) {
      quantileNum = n.intValue();
      if (quantileNum < 2)
        throw new Exception(SP_QUANTILES + " should be > 1");
    }
    // The quantiles param must be at least 2. Example: 4 gives a step of 0.25, so the quantiles
    // taken are 0, 0.25, 0.5, 0.75 and 1.
    quantileFract = 1.0d / quantileNum;
    quantileMultival = getBooleanParam(SP_QUANTILES_MULTIVAL, false);
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    switch (spec.type) {
      case F_QUANTILES : quantiles(key, event); break;
      case F_HISTOGRAM : histogram(key, event); break;
      // TODO: max/min on quantiles
      default:;
    }
    // Always true, so this function never makes the aggregator skip an event.
    return true;
  }

  @SuppressWarnings("unchecked")
  public void histogram(String key, Aggregatable event) {
    quantiles(key, event);
    // TODO: support aggregation periods - refactor
    if (toEvent) {
      histogram_finish(key, event);
    }
  }

  @SuppressWarnings("unchecked")
  public void quantiles(String key, Aggregatable event) {
    Aggregatable current = context.getResult(key);
    List<Number> values = getNumericValues(event, current);
    // With no values, no digest is created for the key.
    if (values.isEmpty()) return;
    TDigest td = (TDigest) current.getFirstFieldValue(targetStatField);
    if (td == null) {
      // Created with compression 100 on the key's first value and kept in the result between
      // events.
      td = TDigest.createArrayDigest(100);
      current.addField(targetStatField, td);
    }
    for (Number n : values) td.add(n.doubleValue());
    // With toEvent the event gets the running digest, which the finish methods turn into its fields.
    if (toEvent) {
      event.setField(targetStatField, td);
      if (spec.type.equals(F_QUANTILES)) {
        quantiles_finish(key, event);
      }
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
      case F_QUANTILES :
        quantiles_finish(key, result);
        break;
      case F_HISTOGRAM :
        histogram_finish(key, result);
        break;
      default:;
    }
  }

  public void histogram_finish(String key, Aggregatable result) {
    TDigest td = (TDigest)result.getFirstFieldValue(targetStatField);
    if (td == null) return;
    result.removeFields(targetStatField);
    // The digest is removed even when it is too small, so fewer than 2 centroids leave no stat
    // fields.
    if (td.size() < 2) return;
    int count = 0;
    Centroid prev = null;
    Iterator<Centroid> iter = td.centroids().iterator();
    while (iter.hasNext()) {
      Centroid c = iter.next();
      if (prev != null) {
        // Adjacent centroids with equal means merge into one bucket. Example: means 5, 5, 7 with
        // counts 2, 3, 1 give mean 5 with count 5 and mean 7 with count 1.
        if (prev.mean() == c.mean()) {
          count += c.count();
          continue;
        }
        result.addField("means." + targetField, prev.mean());
        result.addField("counts." + targetField, count);
      }
      count = c.count();
      prev = c;
    }
    // The loop always leaves the last bucket pending, so it is written here.
    if (prev != null) {
      result.addField("means." + targetField, prev.mean());
      result.addField("counts." + targetField, count);
    }
  }

  public void quantiles_finish(String key, Aggregatable result) {
    TDigest td = (TDigest)result.getFirstFieldValue(targetStatField);
    if (td == null) return;
    result.removeFields(targetStatField);
    if (td.size() < 2) return;
    // The inclusive bound writes quantileNum+1 values. Multivalued mode puts them all in
    // targetField in order; otherwise each gets its own field, 0.f up to quantileNum.f.
    for (int qi = 0; qi <= quantileNum; qi++) {
      double q = qi * quantileFract;
      double quant = td.quantile(q);
      if (quantileMultival) {
        result.addField(targetField, quant);
      } else {
        result.addField(qi+"."+targetField, quant);
      }
    }
  }
}
