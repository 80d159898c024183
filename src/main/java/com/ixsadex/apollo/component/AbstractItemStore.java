package com.ixsadex.apollo.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for item store implementations
 */
public abstract class AbstractItemStore<T extends Object> extends AbstractItemReadStore<T> implements ItemWriteStore<T> {

  /**
   * Kept apart from the superclass, which stores only the derived itemPath.
   */
  protected String storePath;
  protected final Timer putItemTimer;

  protected final Meter notFound;
  protected final Timer serializeTimer;
  protected final ItemWriter<T> itemWriter;

  public AbstractItemStore(String storePath, MetricRegistry metricRegistry, ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
    super(metricRegistry, storePath, itemReader);
    this.storePath = storePath;
    putItemTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "putItem"));
    notFound = this.metricRegistry.meter(MetricRegistry.name(getClass(), "notFound"));
    serializeTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "serialize"));
    this.itemWriter = itemWriter;
  }

  /**
   * Every writer failure is wrapped, and the item's toString() is included in the message.
   */
  protected byte[] asBytes(T item) throws ItemStoreException.ItemSerializationException {
    Timer.Context timer = serializeTimer.time();
    try {
      return itemWriter.write(item);
    } catch (Exception e) {
      throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "'",e);
    } finally {
      timer.stop();
    }
  }

  @Override
  public int putItem(String id, T item) throws ItemStoreException {
    // -1 is what these overloads pass when the caller gives no version.
    return putItem(id, new HashMap<String, Object>(), item, -1);
  }

  @Override
  public int putItem(String id, T item, int version) throws ItemStoreException {
    return putItem(id, new HashMap<String, Object>(), item, version);
  }

  @Override
  public int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException {
    return putItem(id, uriParams, item, -1);
  }

  // Try to create the item first; if it already exists, update it with the given version
  @Override
  public int putItem(String id, Map<String, Object> uriParams, T item, int version)
    throws ItemStoreException {
    try {
      // First attempts a create, passing -99 as the version. An ItemVersionException is treated as
      // "already exists", and the write is retried as an update with the caller's version. Any
      // other failure propagates.
      return putItem(id, uriParams, item, -99, true);
    } catch (ItemStoreException.ItemVersionException e) {
      return putItem(id, uriParams, item, version, false);
    }
  }

  @Override
  public int putItem(String id, T item, int version, boolean create) throws ItemStoreException {
    return putItem(id, new HashMap<String, Object>(), item, version, create);
  }

  @Override
  public boolean deleteItem(String id) throws ItemStoreException {
    // Like the other shorthand overloads, this passes a new mutable map so path building can add
    // "_id" to it.
    return deleteItem(id, new HashMap<String, Object>());
  }

  @Override
  public boolean deleteItem(String id, int version) throws ItemStoreException {
    return deleteItem(id, new HashMap<String, Object>(), version);
  }

  /**
   * Deletes the item with the given id
   * @param id The ID of the item to delete
   * @param uriParams A map of URI param names to values such as {"group": "default", id="myId"}
   * @return whether the item was deleted or not
   * @throws ItemStoreException If any error occurs
   */
  @Override
  public boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    return deleteItem(id, uriParams, -1);
  }

  @Override
  public void deleteAllItems() throws ItemStoreException {
    deleteAllItems(new HashMap<String, Object>());
  }
}
