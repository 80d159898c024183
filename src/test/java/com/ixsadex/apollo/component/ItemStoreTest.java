/*
 * Checks a store that keeps JSON maps in ZooKeeper under a node path built from a template, filled
 * from a parameter map on each call. Each test gets its own random root path, a started Curator
 * client and a store bound to it. The root is deleted recursively afterwards. The single test
 * walks one item through create, versioned update, a rejected stale update, read, list and delete.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * The ZooKeeper item store: create, versioned update, read, list and delete, with a templated path.
 */
public class ItemStoreTest {
  /**
   * A random suffix keeps each run's nodes apart; stop() removes this whole subtree, children
   * included.
   */
  private final String root = "/b-test-" + UUID.randomUUID();
  private CuratorComponent curator;
  private ItemStore<Map> store;

  @Before
  public void start() throws Exception {
    curator = new CuratorComponent();
    curator.start();
    ObjectMapper mapper = ObjectMapperFactory.create();
    // The "{group}" placeholder is filled from the map passed to each call, so group() puts every
    // item under root + "/g1".
    store = new ItemStore<Map>(curator, new MetricRegistry(), root + "/{group}",
      ItemReaders.newJacksonReader(mapper, Map.class), ItemWriters.newJacksonWriter(mapper, Map.class));
    // init is given the same Curator component that was passed to the constructor, after
    // construction and before any put.
    store.init(curator);
  }

  @After
  public void stop() throws Exception {
    curator.get().delete().deletingChildrenIfNeeded().forPath(root);
    curator.close();
  }

  /**
   * Returns a fresh mutable HashMap copied from the immutable singleton, once for each call.
   */
  private Map<String, Object> group() {
    return new HashMap<String, Object>(Collections.singletonMap("group", "g1"));
  }

  @Test
  public void itemsAreCreatedUpdatedByVersionListedAndDeleted() {
    // Create returns version 0, and an update that names version 0 returns 1; a third put that
    // still names 0 no longer matches the stored version 1 and must throw ItemVersionException.
    assertEquals(0, store.putItem("a", group(), Collections.singletonMap("v", 1), 0));
    assertEquals(1, store.putItem("a", group(), Collections.singletonMap("v", 2), 0));
    try {
      store.putItem("a", group(), Collections.singletonMap("v", 3), 0);
      fail();
    } catch (ItemStoreException.ItemVersionException expected) {
    }
    ItemReadStore.ItemAndVersion<Map> item = store.getItem("a", group());
    assertEquals(2, item.get().get("v"));
    assertEquals(1, item.version());
    assertEquals(Collections.singletonList("a"), store.listItems(group()));

    // Delete returns true when it removes the item and false when the item is already gone.
    assertEquals(true, store.deleteItem("a", group()));
    assertFalse(store.getItem("a", group()).isPresent());
    assertFalse(store.deleteItem("a", group()));
  }
}
