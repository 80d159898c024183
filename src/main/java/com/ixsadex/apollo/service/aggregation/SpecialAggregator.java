package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.service.aggregation.functions.ScriptFunction;

/**
 * An aggregator whose scripts, including those of its "script" functions, may emit any document directly with
 * {@code $.emit(key, doc)}, e.g. the sessionized raw events.
 */
public class SpecialAggregator extends EventAggregator {

  @Override
  public void init(String aggregatorName, AggregationContext cxt, FunctionFactory functionFactory) {
    // The binding below runs after super.init, so it reaches the functions that init set up.
    super.init(aggregatorName, cxt, functionFactory);
    for (Function fn : functions) {
      // Functions other than script functions are left unbound.
      if (fn instanceof ScriptFunction) {
        ((ScriptFunction) fn).setAggregator(this);
      }
    }
  }

  /**
   * Scripts call this as $.emit(key, doc). The doc is emitted as a result under that key.
   */
  public void emit(String key, Aggregatable doc) {
    emitResult(key, doc);
  }
}
