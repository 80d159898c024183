package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of one pipeline run (request params such as "collection" or "simulate", and what
 * stages add), with its own metrics.
 */
public class PipelineContext {
  private final Map<String, Object> properties = new HashMap<String, Object>();
  private final MetricRegistry metrics = new MetricRegistry();

  /** Replaces the properties with a copy of the given ones. */
  public void setProperties(Map<String, Object> properties) {
    // Keys absent from the given map are dropped. A null map throws after the clear, leaving the
    // properties empty.
    this.properties.clear();
    this.properties.putAll(properties);
  }

  /** The live, mutable properties. */
  public Map<String, Object> getProperties() {
    return properties;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public <T> T getProperty(String name, Class<T> clazz) {
    // A value of another type throws ClassCastException; a missing one gives null.
    return clazz.cast(properties.get(name));
  }

  public <T> T getProperty(String name, T dflt, Class<T> clazz) {
    Object value = properties.get(name);
    // The default covers only a missing or null value; a value of the wrong type still throws.
    return value == null ? dflt : clazz.cast(value);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public MetricRegistry getMetrics() {
    return metrics;
  }
}
