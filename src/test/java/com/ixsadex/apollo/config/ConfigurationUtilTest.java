/*
 * Checks how the layered configuration reports where a property comes from: by source name, by
 * layer index and as a list of every layer that defines it. The list runs from system properties
 * through a ZooKeeper layer down to hard-coded defaults. A second test checks that
 * ConfigurationComponent.getPropertyFromConfigurations takes the first configuration that has the
 * key and returns its value as the default's type.
 */
package com.ixsadex.apollo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.models.PropertyLocation;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;

import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.junit.After;
import org.junit.Test;

public class ConfigurationUtilTest {
  /**
   * This key is also set as a system property, so clear() removes it after each test to keep it
   * from leaking into other tests.
   */
  private static final String KEY = "com.ixsadex.apollo.test.layers";

  @After
  public void clear() {
    System.clearProperty(KEY);
  }

  @Test
  public void higherLayersOverrideLowerOnes() {
    ConcurrentCompositeConfiguration cfg = new ApolloConfigurationFactory().createConfiguration();
    Configuration defaults = cfg.getConfiguration(ApolloConfigurationFactory.HARD_CODED_DEFAULT);
    // A null value under another key must not disturb lookups of KEY.
    defaults.setProperty("com.ixsadex.apollo.test.none", null); // in-code defaults may be null
    // When the key is in no layer, the source is null, the location list is empty and the index is
    // -1.
    assertNull(ConfigurationUtil.getSourceForProperty(KEY, cfg));
    assertTrue(ConfigurationUtil.getPropertyLocations(KEY, cfg).isEmpty());
    assertEquals(-1, ConfigurationUtil.getConfigIndexWherePropertyIsDefined(KEY, cfg));

    defaults.setProperty(KEY, "1");
    assertEquals("hard-coded default", ConfigurationUtil.getSourceForProperty(KEY, cfg));
    // With only the default set, the key is found at index 1; index 0 is the system properties
    // layer, as the check after setting the system property shows.
    assertEquals(1, ConfigurationUtil.getConfigIndexWherePropertyIsDefined(KEY, cfg));

    ConcurrentMapConfiguration zk = new ConcurrentMapConfiguration();
    zk.setProperty(KEY, "2");
    // Adding ZooKeeper at position 1 pushes the defaults to 2. The system property then wins with
    // "3" at index 0, and the location list follows that top-down order: system, zookeeper "2",
    // hard-coded default.
    cfg.addConfigurationAtIndex(zk, ApolloConfigurationFactory.ZOOKEEPER, 1);
    System.setProperty(KEY, "3");
    assertEquals("3", cfg.getString(KEY));
    assertEquals("system properties", ConfigurationUtil.getSourceForProperty(KEY, cfg));
    assertEquals(0, ConfigurationUtil.getConfigIndexWherePropertyIsDefined(KEY, cfg));
    List<PropertyLocation> locations = ConfigurationUtil.getPropertyLocations(KEY, cfg);
    assertEquals(3, locations.size());
    assertEquals("zookeeper", locations.get(1).getLocation());
    assertEquals("2", locations.get(1).getValue());
    assertEquals("hard-coded default", locations.get(2).getLocation());

    // Once the system property is cleared, the value falls through to the ZooKeeper layer's "2".
    System.clearProperty(KEY);
    assertEquals("2", cfg.getString(KEY));
    assertEquals("zookeeper", ConfigurationUtil.getSourceForProperty(KEY, cfg));
  }

  @Test
  public void firstConfigurationWithTheKeyGivesItsValueAsTheDefaultsType() {
    BaseConfiguration cluster = new BaseConfiguration();
    BaseConfiguration collection = new BaseConfiguration();
    cluster.setProperty("numShards", "3");
    collection.setProperty("numShards", "2");
    // The collection is passed before the cluster, so its "2" wins over the cluster's "3". The
    // Integer default 1 makes the string "2" come back as Integer 2, and a key found nowhere
    // returns the default.
    Integer shards = ConfigurationComponent.getPropertyFromConfigurations("numShards", 1, collection, cluster);
    assertEquals(Integer.valueOf(2), shards);
    assertEquals("default", ConfigurationComponent.getPropertyFromConfigurations("clusterName", "default", collection, cluster));
  }
}
