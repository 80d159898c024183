package com.ixsadex.apollo.component;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.Configuration;

import javax.inject.Singleton;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * The service's settings and its access to the installed layered configuration.
 */
@Singleton
public class ConfigurationComponent {
  /** Default commitWithin, in ms, for updates sent to Solr. */
  @Configuration("com.ixsadex.apollo.solr.commitWithin")
  public int solrCommitWithin = 10000;

  /** Host name and port this service is reached at, as advertised in service discovery. */
  @Configuration("com.ixsadex.apollo.host")
  private String appHostname = "127.0.0.1";

  /**
   * The loopback default can only be reached by callers on the same machine.
   */
  @Configuration("com.ixsadex.apollo.port")
  private int appPort = 8764;

  /**
   * The Supplier is asked on every call of loggingEnabled and logLevel.
   */
  @Configuration("com.ixsadex.apollo.log.enabled")
  private Supplier<Boolean> logEnabled = Suppliers.ofInstance(false);

  @Configuration("com.ixsadex.apollo.log.level")
  private Supplier<String> logLevel = Suppliers.ofInstance("ERROR");

  public AggregatedConfiguration getConfiguration() {
    // Assumes the installed instance is an AggregatedConfiguration; any other type gives a
    // ClassCastException.
    return (AggregatedConfiguration) ConfigurationManager.getConfigInstance();
  }

  public String getAppHostname() {
    return appHostname;
  }

  public int getAppPort() {
    return appPort;
  }

  public boolean loggingEnabled() {
    return logEnabled.get();
  }

  public String logLevel() {
    return logLevel.get();
  }

  /**
   * Calls the listener after each change of the given property, in any layer, ZooKeeper included.
   */
  public void setCallback(final String key, final ConfigurationListener listener) {
    ((AbstractConfiguration) getConfiguration()).addConfigurationListener(new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        // Listeners get one event before and one after each change; only the after-update event
        // for exactly this key is passed on.
        if (!event.isBeforeUpdate() && key.equals(event.getPropertyName())) {
          listener.configurationChanged(event);
        }
      }
    });
  }

  /**
   * @return the value of the key in the first configuration that has it, converted to the class of the default (Integer or String);
   * the default if none has it
   */
  @SuppressWarnings("unchecked")
  public static <T> T getPropertyFromConfigurations(String key, T defaultValue, org.apache.commons.configuration.Configuration... configurations) {
    // Configurations are tried in the order given; the first that has the key wins.
    for (org.apache.commons.configuration.Configuration configuration : configurations) {
      if (configuration.containsKey(key)) {
        Object value = configuration.getProperty(key);
        // E.g. "42" becomes 42; a value that is not a number throws a ConversionException.
        if (defaultValue instanceof Integer) return (T) PropertyConverter.toInteger(value);
        // Any default other than Integer, null included, gets the value's toString.
        return (T) value.toString();
      }
    }
    return defaultValue;
  }
}
