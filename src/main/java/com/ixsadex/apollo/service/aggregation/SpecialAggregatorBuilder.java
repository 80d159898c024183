/*
 * Works like the default builder but is bound under the name "special". Each newInstance call
 * returns a new SpecialAggregator, whose script functions get the aggregator bound as "$" so they
 * can emit documents.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton(baseClass = AggregatorBuilder.class, multiple = true)
public class SpecialAggregatorBuilder extends AggregatorBuilder {

  public static final String NAME = "special";

  @Inject
  public SpecialAggregatorBuilder(FunctionFactory functionFactory) {
    super(functionFactory);
  }

  @Override
  public EventAggregator newInstance() {
    return new SpecialAggregator();
  }

  @Override
  public String getName() {
    return NAME;
  }
}
