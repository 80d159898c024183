/*
 * Builds and owns the ZooKeeper client that the other components reach through get. start, run
 * after construction, connects with the configured connect string and namespace, and close, run
 * before destruction, shuts the client down; get returns null until start has run.
 */
package com.ixsadex.apollo.component;

import com.netflix.governator.annotations.Configuration;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service's ZooKeeper client. Every path the service uses lies under its namespace.
 */
@Singleton
public class CuratorComponent {
  private static final Logger log = LoggerFactory.getLogger(CuratorComponent.class);

  @Configuration("com.ixsadex.apollo.zookeeper.connect")
  private String connectString = "127.0.0.1:9983";

  @Configuration("com.ixsadex.apollo.zookeeper.namespace")
  private String namespace = "apollo";

  private CuratorFramework curator;

  @PostConstruct
  public void start() throws InterruptedException {
    // ExponentialBackoffRetry(1000, 3) retries a failed operation up to 3 times, with sleeps that
    // grow from a 1000 ms base.
    curator = CuratorFrameworkFactory.builder().connectString(connectString).namespace(namespace)
        .retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
    curator.start();
    // A 30 second timeout only logs a warning: start returns normally and the client keeps trying
    // to connect.
    if (!curator.blockUntilConnected(30, TimeUnit.SECONDS)) {
      log.warn("Not connected to ZooKeeper at {} yet; still trying", connectString);
    }
  }

  public CuratorFramework get() {
    return curator;
  }

  @PreDestroy
  public void close() {
    curator.close();
  }
}
