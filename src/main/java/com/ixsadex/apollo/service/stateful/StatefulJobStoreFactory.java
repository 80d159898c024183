package com.ixsadex.apollo.service.stateful;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Which service instance owns which stateful job: per job type, an ephemeral ZooKeeper node
 * {@value #BASE_PATH}/type/id holding the owner's URI spec, so a job whose owner is gone is free
 * again.
 */
@Singleton
public class StatefulJobStoreFactory {
  public static final String BASE_PATH = "/stateful-jobs";

  private final CuratorComponent curator;
  private final CuratorServiceRegistryComponent registry;

  @Inject
  public StatefulJobStoreFactory(CuratorComponent curator, CuratorServiceRegistryComponent registry) {
    this.curator = curator;
    this.registry = registry;
  }

  /**
   * The URI spec of the instance of the service that owns the job; absent when this node's
   * instance owns it, which it does from now on when no instance did.
   */
  public Optional<String> remoteOwner(String jobType, String jobId, String serviceName) throws Exception {
    // Ownership is recorded by the URI spec of this instance of the versioned service name.
    ServiceInstance<ResourceDescriptor> self = registry.getLocalInstance(Version.getServiceNameWithVersion(serviceName));
    // For example, job type "import" and id "42" give /stateful-jobs/import/42.
    String path = ZKPaths.makePath(ZKPaths.makePath(BASE_PATH, jobType), jobId);
    CuratorFramework zk = curator.get();
    try {
      // Creating the node is the claim. It is ephemeral, so ZooKeeper drops it when this client's
      // session ends and the job becomes free. Missing parent nodes are created as well.
      zk.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, self.buildUriSpec().getBytes(StandardCharsets.UTF_8));
      return Optional.absent();
    } catch (KeeperException.NodeExistsException e) {
      // The node exists, so some instance owns the job. Its data is that owner's URI spec.
      String owner = new String(zk.getData().forPath(path), StandardCharsets.UTF_8);
      // The node may be this instance's own from an earlier call, so URI specs are compared to
      // recognise it.
      return owner.equals(self.buildUriSpec()) ? Optional.<String>absent() : Optional.of(owner);
    }
  }
}
