package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;

/**
 * Watched view of the registered instances of services, one Curator service provider per service
 * name and API version, started on first use.
 */
public class ServiceCache implements Closeable {
  private final ServiceDiscovery<ResourceDescriptor> discovery;
  /**
   * Keyed by the discovery name; read and written only under this object's lock.
   */
  private final Map<String, ServiceProvider<ResourceDescriptor>> providers = new HashMap<>();

  public ServiceCache(ServiceDiscovery<ResourceDescriptor> discovery) {
    this.discovery = discovery;
  }

  public List<ServiceInstance<ResourceDescriptor>> getServiceInstances(String serviceName, String apiVersion) throws Exception {
    // A copy, so callers may change the list.
    return new ArrayList<>(provider(serviceName, apiVersion).getAllInstances());
  }

  /** One instance of the service (round robin), or null when none is registered. */
  public ServiceInstance<ResourceDescriptor> getServiceInstance(String serviceName, String apiVersion) throws Exception {
    return provider(serviceName, apiVersion).getInstance();
  }

  /**
   * Synchronized so that concurrent first calls for one name build and start a single provider.
   */
  private synchronized ServiceProvider<ResourceDescriptor> provider(String serviceName, String apiVersion) throws Exception {
    // the discovery name, as Version.getServiceNameWithVersion forms it for the running version
    String name = serviceName + "-" + apiVersion;
    ServiceProvider<ResourceDescriptor> provider = providers.get(name);
    if (provider == null) {
      provider = discovery.serviceProviderBuilder().serviceName(name).build();
      // Cached only after start returns; if start throws, nothing is kept and the next call tries
      // again.
      provider.start();
      providers.put(name, provider);
    }
    return provider;
  }

  @Override
  public synchronized void close() throws IOException {
    for (ServiceProvider<ResourceDescriptor> provider : providers.values()) {
      provider.close();
    }
    // A call after close builds and starts new providers.
    providers.clear();
  }
}
