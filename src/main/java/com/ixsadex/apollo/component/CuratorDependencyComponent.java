package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.config.CuratorConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The external dependency of {@link CuratorComponent}: a ZooKeeper server that accepts connections.
 * Construction waits (up to the startup connect time) until one host of the connect string answers
 * on its port, so the Curator client is not built while ZooKeeper is still starting up. It never
 * fails: when no host answers in time, CuratorComponent reports the missing connection itself.
 */
@Singleton
public class CuratorDependencyComponent {
  private static final Logger LOG = LoggerFactory.getLogger(CuratorDependencyComponent.class);

  private static final int DEFAULT_ZK_PORT = 2181;
  private static final long POLL_MS = 500;

  private final boolean available;

  @Inject
  public CuratorDependencyComponent(CuratorConfiguration configuration) {
    this.available = waitForZooKeeper(configuration.zkConnect.get(), configuration.startupConnectMs.get());
  }

  public boolean isAvailable() {
    return available;
  }

  static boolean waitForZooKeeper(String zkConnect, long timeoutMs) {
    // A chroot suffix ("host:port/path") is not part of the host list.
    String hosts = zkConnect.contains("/") ? zkConnect.substring(0, zkConnect.indexOf('/')) : zkConnect;
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    do {
      for (String hostPort : hosts.split(",")) {
        if (isListening(hostPort.trim())) {
          return true;
        }
      }
      LOG.info("Waiting for ZooKeeper at {}", zkConnect);
      try {
        Thread.sleep(POLL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    } while (System.nanoTime() < deadline);
    LOG.warn("No ZooKeeper host of {} accepted a connection within {} ms", zkConnect, timeoutMs);
    return false;
  }

  private static boolean isListening(String hostPort) {
    if (hostPort.isEmpty()) {
      return false;
    }
    int colon = hostPort.lastIndexOf(':');
    String host = colon > 0 ? hostPort.substring(0, colon) : hostPort;
    int port = DEFAULT_ZK_PORT;
    if (colon > 0) {
      try {
        port = Integer.parseInt(hostPort.substring(colon + 1));
      } catch (NumberFormatException e) {
        return false;
      }
    }
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, port), 1000);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
