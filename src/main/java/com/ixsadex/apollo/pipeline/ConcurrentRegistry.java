/*
 * Serves Camel's bean lookups straight from the inherited concurrent map, so beans are added with
 * put and found by name or by type. Type lookups scan every entry and keep those that are
 * instances of the requested class. The older lookup methods forward to the newer ones.
 */
package com.ixsadex.apollo.pipeline;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.spi.Registry;

/**
 * A thread-safe Camel bean registry backed by a map of names to beans.
 */
public class ConcurrentRegistry extends ConcurrentHashMap<String, Object> implements Registry {
  @Override
  public Object lookupByName(String name) {
    // A null name throws NullPointerException, because ConcurrentHashMap allows no null keys.
    return get(name);
  }

  @Override
  public <T> T lookupByNameAndType(String name, Class<T> type) {
    Object bean = get(name);
    // A missing name and a bean of another type both give null rather than an exception.
    return type.isInstance(bean) ? type.cast(bean) : null;
  }

  @Override
  public <T> Map<String, T> findByTypeWithName(Class<T> type) {
    Map<String, T> res = new HashMap<String, T>();
    // The scan is weakly consistent, so a bean put during it may or may not be included.
    for (Map.Entry<String, Object> entry : entrySet()) {
      if (type.isInstance(entry.getValue())) {
        res.put(entry.getKey(), type.cast(entry.getValue()));
      }
    }
    return res;
  }

  @Override
  public <T> Set<T> findByType(Class<T> type) {
    // Beans registered under several names collapse into one element when they are equal.
    return new HashSet<T>(findByTypeWithName(type).values());
  }

  @Override
  public Object lookup(String name) {
    return lookupByName(name);
  }

  @Override
  public <T> T lookup(String name, Class<T> type) {
    return lookupByNameAndType(name, type);
  }

  @Override
  public <T> Map<String, T> lookupByType(Class<T> type) {
    return findByTypeWithName(type);
  }
}
