/*
 * Opens one Curator client to ZooKeeper on a background daemon thread and gives it out through a
 * single future that every caller shares. getConnection creates the future and starts the thread
 * only on its first call. connect builds and starts the client, waits up to the connection
 * timeout, and then completes the future with the client or with the failure.
 */
package com.ixsadex.apollo.agent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ixsadex.apollo.launcher.model.ZKConnectionConfig;
import java.util.concurrent.TimeUnit;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shell's and agent's connection to ZooKeeper. It is opened on first use, under the
 * configured namespace, and the future completes once the client is connected (or fails when the
 * connection timeout passes first).
 */
public class ZookeeperConnection implements ListenableConnection<CuratorFramework> {

  private static final Logger log = LoggerFactory.getLogger(ZookeeperConnection.class);

  private final ZKConnectionConfig zkConnectionConfig;
  /**
   * Null until the first getConnection call. After that it is the same future for every call, so a
   * failed future stays in place and later callers get the same failure.
   */
  private SettableFuture<CuratorFramework> connection;

  public ZookeeperConnection(ZKConnectionConfig zkConnectionConfig) {
    this.zkConnectionConfig = zkConnectionConfig;
  }

  public ZKConnectionConfig getZkConnectionConfig() {
    return zkConnectionConfig;
  }

  /**
   * Synchronized so that concurrent first calls create exactly one future and one connecting
   * thread.
   */
  public synchronized ListenableFuture<CuratorFramework> getConnection() {
    if (connection == null) {
      connection = SettableFuture.create();
      Thread connector = new Thread(this::connect, "zk-connection");
      // A daemon thread, so a slow or unreachable ZooKeeper does not keep the JVM from exiting.
      connector.setDaemon(true);
      connector.start();
    }
    return connection;
  }

  @Override
  public ListenableFuture<CuratorFramework> onConnection() {
    return getConnection();
  }

  private void connect() {
    try {
      CuratorFramework curator = CuratorFrameworkFactory.builder()
          .connectString(zkConnectionConfig.getZkConnect())
          .namespace(zkConnectionConfig.getNamespace())
          .connectionTimeoutMs(zkConnectionConfig.getConnectionTimeout())
          .sessionTimeoutMs(zkConnectionConfig.getSessionTimeout())
          .retryPolicy(new ExponentialBackoffRetry(1000, 3))
          .build();
      curator.start();
      // The connection timeout serves both as the client setting and as this wait. On timeout the
      // started client is closed before the future is failed.
      if (curator.blockUntilConnected(zkConnectionConfig.getConnectionTimeout(), TimeUnit.MILLISECONDS)) {
        connection.set(curator);
      } else {
        curator.close();
        connection.setException(new IllegalStateException("Could not connect to ZooKeeper at " + zkConnectionConfig.getZkConnect()));
      }
    } catch (Throwable t) {
      log.debug("ZooKeeper connection failed", t);
      connection.setException(t);
    }
  }
}
