/*
 * Abstract factory for one kind of EventAggregator: subclasses supply a name and a fresh instance.
 * build initializes that instance with the name, the context and the shared FunctionFactory. Any
 * Exception or Error raised along the way is logged and turned into a null result, so callers must
 * check for null.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.ixsadex.apollo.aggregation.AggregationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AggregatorBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorBuilder.class);
  protected FunctionFactory functionFactory;

  @Inject
  public AggregatorBuilder(FunctionFactory functionFactory) {
    this.functionFactory = functionFactory;
  }

  /**
   * Factory, for convenience.
   */
  public EventAggregator build(AggregationContext context) {
    try {
      EventAggregator aggregator = newInstance();
      aggregator.init(getName(), context, functionFactory);
      return aggregator;
    } catch (Exception | Error e) {
      LOG.warn("Error creating aggregator " + getName(), e);
      return null;
    }
  }

  /**
   * Factory, for subclasses.
   */
  public abstract EventAggregator newInstance();
  
  public abstract String getName();
  
  @Override
  public String toString() {
    // Creates a throwaway instance only to print its class.
    return "AggregatorBuilder [name='" + getName() + "', aggregatorClass=" + newInstance().getClass() + "]";
  }
}
