package com.ixsadex.apollo.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

/**
 * Builds the Curator clients of the platform: one connect string, a namespace (the root znode of
 * the installation) and the given timeouts and retry policy. The client is returned unstarted.
 */
public class ApolloCuratorFrameworkFactory {

  private ApolloCuratorFrameworkFactory() {
  }

  public static CuratorFramework newClient(String zkConnect, String namespace, int sessionTimeoutMs,
                                           int connectTimeoutMs, RetryPolicy retryPolicy) {
    CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
        .connectString(zkConnect)
        .sessionTimeoutMs(sessionTimeoutMs)
        .connectionTimeoutMs(connectTimeoutMs)
        .retryPolicy(retryPolicy);
    // An empty namespace means the client works from the ZooKeeper root.
    if (namespace != null && !namespace.isEmpty()) {
      builder.namespace(namespace);
    }
    return builder.build();
  }
}
