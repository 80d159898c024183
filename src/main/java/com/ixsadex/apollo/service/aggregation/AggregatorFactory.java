/*
 * Indexes the injected AggregatorBuilder set by name, and creates aggregators by a name or by an
 * aggregator's class name. For duplicate names the first builder met in the set's iteration order
 * is kept. Each registered builder is instantiated once at construction to record its class. Both
 * maps are filled only in the constructor and are exposed as read-only views.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for {@link EventAggregator}s. AggregatorBuilders are injected as a set.
 */
@AutoBindSingleton
@Singleton
public class AggregatorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorFactory.class);

  // Map aggregator-type-name to an aggregator builder:
  private Map<String, AggregatorBuilder> buildersMap = new HashMap<>();
  // Map aggregator-type-name to an aggregator class
  private Map<String, Class<?>> classMap = new HashMap<>();

  @Inject
  public AggregatorFactory(Set<AggregatorBuilder> builders) {
    for (AggregatorBuilder builder : builders) {
      if (buildersMap.containsKey(builder.getName())) {
        LOG.warn("Duplicate aggregator name '" + builder.getName() + "', keeping " + buildersMap.get(builder.getName())
            + ", discarding " + builder);
      } else {
        LOG.info("Registering " + builder.toString());
        buildersMap.put(builder.getName(), builder);
        // This creates one instance per builder just to capture its class, in addition to the
        // instance toString creates above.
        classMap.put(builder.getName(), builder.newInstance().getClass());
      }
    }
  }

  public Map<String,Class<?>> getClassMap() {
    return Collections.unmodifiableMap(classMap);
  }
  
  public Map<String,AggregatorBuilder> getBuildersMap() {
    return Collections.unmodifiableMap(buildersMap);
  }
  
  /**
   * Convenience for converting aggregator names, where users may erroneously use a class name, etc.
   */
  public String getRegisteredName(String name) {
    // The registered name is tried first, then a linear scan of class names. For example, "foo"
    // registered with class "com.x.FooAggregator" makes both "foo" and "com.x.FooAggregator"
    // return "foo". An unknown value returns null.
    if (buildersMap.containsKey(name)) {
      return name;
    }
    for (Map.Entry<String,Class<?>> e : classMap.entrySet()) {
      if (e.getValue().getName().equals(name)) {
        return e.getKey();
      }
    }
    return null;
  }
  
  /**
   * Factory method to create the appropriate {@link EventAggregator} instance
   */
  public EventAggregator create(String name, AggregationContext context) {
    String registeredName = getRegisteredName(name);
    if (registeredName == null) {
      LOG.warn("Unknown aggregator '" + name + "'. We know about " + buildersMap.keySet());
      return null;
    }
    name = registeredName;
    try {
      // The builder is always present here because the name came from the map. build already
      // returns null on its own failures, so this catch is a second guard.
      return buildersMap.get(name).build(context);
    } catch (Exception | Error e) {
      LOG.warn("Error creating aggregator '" + name + "'", e);
      return null;
    }
  }
}
