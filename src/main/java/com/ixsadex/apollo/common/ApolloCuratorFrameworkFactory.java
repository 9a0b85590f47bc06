/*
 * Turns connection settings and a retry policy into a Curator ZooKeeper client, optionally scoping
 * all of its paths under a namespace; the caller starts the returned client.
 */
package com.ixsadex.apollo.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

/**
 * Builds the (not yet started) ZooKeeper client that Fusion services share, scoped to the
 * Fusion namespace.
 */
public class ApolloCuratorFrameworkFactory {

  private ApolloCuratorFrameworkFactory() {
  }

  public static CuratorFramework newClient(String connectString, String namespace, int sessionTimeoutMs,
                                           int connectionTimeoutMs, RetryPolicy retryPolicy) {
    CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
        .connectString(connectString)
        .sessionTimeoutMs(sessionTimeoutMs)
        .connectionTimeoutMs(connectionTimeoutMs)
        .retryPolicy(retryPolicy);
    if (namespace != null && !namespace.isEmpty()) {
      // Exactly one leading slash is dropped, e.g. "/apps" becomes "apps"; a null or empty
      // namespace skips this step and leaves the client unscoped.
      builder = builder.namespace(namespace.startsWith("/") ? namespace.substring(1) : namespace);
    }
    return builder.build();
  }
}
