/*
 * Declares read access to items kept under ids, each lookup returning an ItemAndVersion that wraps
 * the item, its stored version and whether it has children. The overloads taking uriParams fill
 * the variables of the store path. getItemBytes returns the raw stored form, and listItems returns
 * ids rather than items.
 */
package com.ixsadex.apollo.component;

import java.util.List;
import java.util.Map;

/**
 * Read access to items stored by id; uriParams fill the variables of the store path.
 */
public interface ItemReadStore<T> {
  boolean hasItem(String id) throws ItemStoreException;

  boolean hasItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  ItemAndVersion<T> getItem(String id) throws ItemStoreException;

  ItemAndVersion<T> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  ItemAndVersion<byte[]> getItemBytes(String id, Map<String, Object> uriParams) throws ItemStoreException;

  List<T> getItems() throws ItemStoreException;

  List<T> getItems(Map<String, Object> uriParams) throws ItemStoreException;

  List<String> listItems() throws ItemStoreException;

  List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException;

  /**
   * An item, if present, with its stored version and whether it has child items.
   */
  class ItemAndVersion<T> {
    /**
     * One shared absent value with a null item and version -1; presence is judged by the item
     * alone, so of(null, ...) also reads as absent.
     */
    private static final ItemAndVersion<Object> ABSENT = new ItemAndVersion<Object>(null, false, -1);

    private final T item;
    private final boolean hasChildren;
    private final int version;

    private ItemAndVersion(T item, boolean hasChildren, int version) {
      this.item = item;
      this.hasChildren = hasChildren;
      this.version = version;
    }

    @SuppressWarnings("unchecked")
    public static <T> ItemAndVersion<T> absent() {
      // The unchecked cast holds because ABSENT carries no item, so the one instance can serve
      // every T.
      return (ItemAndVersion<T>) ABSENT;
    }

    public static <T> ItemAndVersion<T> of(T item, boolean hasChildren, int version) {
      return new ItemAndVersion<T>(item, hasChildren, version);
    }

    public static <T> ItemAndVersion<T> of(T item, int version) {
      return new ItemAndVersion<T>(item, false, version);
    }

    public boolean isPresent() {
      return item != null;
    }

    /**
     * Throws IllegalStateException when absent, so callers check isPresent first, as
     * CollectionComponent.getCollection does.
     */
    public T get() {
      if (item == null) {
        throw new IllegalStateException("Item is absent");
      }
      return item;
    }

    public boolean hasChildren() {
      return hasChildren;
    }

    /**
     * -1 for the absent value; otherwise whatever version the store passed to of.
     */
    public int version() {
      return version;
    }

    @Override
    public String toString() {
      return isPresent() ? "ItemAndVersion{" + item + ", version=" + version + "}" : "ItemAndVersion.absent()";
    }
  }
}
