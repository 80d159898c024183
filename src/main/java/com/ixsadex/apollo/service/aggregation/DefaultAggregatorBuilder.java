/*
 * Registers, as one of several singleton bindings of AggregatorBuilder, a builder that names
 * itself "default" and returns a new plain EventAggregator on each newInstance call, handing the
 * injected FunctionFactory to the base class unchanged.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.netflix.governator.annotations.AutoBindSingleton;

/**
 * Builds the plain {@link EventAggregator}, used when an aggregation names no aggregator.
 */
@AutoBindSingleton(baseClass = AggregatorBuilder.class, multiple = true)
public class DefaultAggregatorBuilder extends AggregatorBuilder {

  public static final String NAME = "default";

  @Inject
  public DefaultAggregatorBuilder(FunctionFactory functionFactory) {
    super(functionFactory);
  }

  @Override
  public EventAggregator newInstance() {
    return new EventAggregator();
  }

  @Override
  public String getName() {
    return NAME;
  }
}
