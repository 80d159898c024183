package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PreDestroy;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Service discovery of the REST services: registers this node's resources (as ephemeral
 * instances under {@value #BASE_PATH}, with their {@link ResourceDescriptor} as payload) and finds
 * the instances of any service by name.
 */
@Singleton
public class CuratorServiceRegistryComponent {
  public static final String BASE_PATH = "/services";

  private final ServiceDiscovery<ResourceDescriptor> discovery;
  private final ConcurrentMap<String, ServiceInstance<ResourceDescriptor>> local = new ConcurrentHashMap<>();

  @Inject
  public CuratorServiceRegistryComponent(CuratorComponent curator) throws Exception {
    discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class).client(curator.get()).basePath(BASE_PATH).build();
    discovery.start();
  }

  public void register(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    // The map is updated only once the registration in ZooKeeper succeeded.
    discovery.registerService(instance);
    // Keyed by name: a second instance with the same name replaces the first here, though both
    // stay registered.
    local.put(instance.getName(), instance);
  }

  /** The instance this node registered under the (versioned) name, or null. */
  public ServiceInstance<ResourceDescriptor> getLocalInstance(String versionedName) {
    return local.get(versionedName);
  }

  public ServiceDiscovery<ResourceDescriptor> getDiscovery() {
    return discovery;
  }

  /** The instances of the service at the running API version. */
  public Collection<ServiceInstance<ResourceDescriptor>> getService(String serviceName) throws Exception {
    // Empty when no instance is registered.
    return discovery.queryForInstances(Version.getServiceNameWithVersion(serviceName));
  }

  /** Every service registered at the running API version, by name, with its instances. */
  public Map<String, Collection<ServiceInstance<ResourceDescriptor>>> getServices() throws Exception {
    Map<String, Collection<ServiceInstance<ResourceDescriptor>>> services = new LinkedHashMap<>();
    // A name belongs to the running version when it ends with the versioned form of the empty
    // name; what remains is the service name.
    String suffix = Version.getServiceNameWithVersion("");
    for (String name : discovery.queryForNames()) {
      if (name.endsWith(suffix)) {
        String serviceName = name.substring(0, name.length() - suffix.length());
        services.put(serviceName, discovery.queryForInstances(name));
      }
    }
    return services;
  }

  /** Unregisters this node's instances. */
  @PreDestroy
  public void close() throws Exception {
    // Closing unregisters this node's instances; local keeps its entries.
    discovery.close();
  }
}
