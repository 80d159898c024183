/*
 * Serves reads for a store whose subclasses fetch raw item bytes, list ids and check whether an
 * item exists. Those bytes are turned into T by the ItemReader. getItem returns absent when no
 * bytes are found and wraps every conversion failure together with the id and params. getItems
 * lists the ids first and then fetches each one. Item paths come from storePath plus "/{_id}",
 * filled from the caller's uriParams. Each step records its time on a per-class timer.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.JsonMappingException;

/**
 * Base class for stores that read items as byte arrays and convert them from JSON
 */
public abstract class AbstractItemReadStore<T extends Object> implements ItemReadStore<T> {

  public static final String CHARSET = "UTF-8";
  protected final Logger LOG = LoggerFactory.getLogger(getClass());
  protected final Timer deserializeTimer;
  protected final Timer getItemTimer;
  protected final Timer listItemsTimer;
  protected final String itemPath;
  protected final MetricRegistry metricRegistry;
  protected final ItemReader<T> itemReader;

  public AbstractItemReadStore(MetricRegistry metricRegistry, String storePath,
                               ItemReader<T> itemReader) {
    this.metricRegistry = metricRegistry;
    // For storePath "/stores/{group}" the template becomes "/stores/{group}/{_id}", so every other
    // placeholder must be supplied in uriParams.
    itemPath = storePath + "/{_id}";
    // Metric names use the concrete subclass, so each store type gets its own timers; the registry
    // returns the existing timer when the name is already registered.
    deserializeTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "deserialize"));
    getItemTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "getItem"));
    listItemsTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "listItems"));
    this.itemReader = itemReader;
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    // A fresh mutable map is passed because getPath writes "_id" into the map it is given.
    return hasItem(id, new HashMap<String, Object>());
  }

  @Override
  public ItemAndVersion<T> getItem(String id) throws ItemStoreException {
    return getItem(id, new HashMap<String, Object>());
  }

  @Override
  public ItemAndVersion<T> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    ItemAndVersion<byte[]> itemWithVersion = getItemBytes(id, uriParams);
    if (!itemWithVersion.isPresent()) {
      return ItemAndVersion.absent();
    }
    T item;
    byte[] jsonBytes = itemWithVersion.get();
    try {
      item = convert(jsonBytes);
      return ItemAndVersion.of(item, itemWithVersion.hasChildren(), itemWithVersion.version());
    }
    catch(Exception e) {
      LOG.error("Error deserializing item with id " + id + " and params " + uriParams + ": ", e);
      throw new ItemStoreException.ItemDeserializationException("Error deserializing item with id "+id+" and params "+uriParams+": ", e);
    }
  }

  protected T convert(byte[] jsonBytes) {
    Timer.Context timer = deserializeTimer.time();
    final T item;
    try {
      // The timer started above is stopped in finally, so conversions that fail are timed too.
      item = itemReader.read(jsonBytes);
    } catch (JsonMappingException e) {
      String json;
      try {
        // Decodes the raw bytes only so the error message can show them; if decoding fails, a
        // fixed placeholder text is used instead.
        json = new String(jsonBytes, CHARSET);
      } catch (Exception e1) {
        LOG.warn("Error converting jsonBytes to UTF-8 String", e1);
        json = "!!Could not convert bytes to JSON string!!";
      }
      throw new ItemStoreException.ItemDeserializationException("Could not deserialize JSON '" + json + "'", e);
    } catch (Exception e) {
      // Any failure other than a mapping error is wrapped unchecked, and getItem then wraps it
      // again as a deserialization error.
      throw new RuntimeException(e);
    } finally {
      timer.stop();
    }
    return item;
  }

  @Override
  public List<T> getItems() throws ItemStoreException {
    return getItems(new HashMap<String, Object>());
  }

  @Override
  public List<T> getItems(Map<String, Object> uriParams) throws ItemStoreException {
    final List<String> ids = listItems(uriParams);
    final List<T> items = new ArrayList<T>(ids.size());
    for(String id: ids) {
      // Ids that no longer exist, or that come back absent, are skipped. The result keeps the
      // order of listItems and may be shorter than the id list.
      if(hasItem(id, uriParams)) {
        ItemAndVersion<T> item = getItem(id, uriParams);
        if(item.isPresent()) {
          items.add(item.get());
        }
      }
    }
    return items;
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    // Passes an immutable empty map, unlike the other no-argument overloads, which pass a fresh
    // HashMap.
    return listItems(Collections.<String, Object>emptyMap());
  }

  protected String getPath(String id, Map<String, Object> uriParams) {
    // Writes into the caller's map, so "_id" stays in it afterwards; getItems reuses one map and
    // this line overwrites the entry for each id.
    uriParams.put("_id", id);
    // buildFromMap encodes the values and getPath() decodes them again, so id "a b" with itemPath
    // "/items/{_id}" yields "/items/a b". A placeholder with no value in the map makes UriBuilder
    // throw IllegalArgumentException.
    URI uri = UriBuilder.fromPath(itemPath).buildFromMap(uriParams);
    return uri.getPath();
  }

  protected String getPath(String id) {
    return getPath(id, emptyParams());
  }

  public Map<String, Object> emptyParams() {
    return new HashMap<String, Object>();
  }

}
