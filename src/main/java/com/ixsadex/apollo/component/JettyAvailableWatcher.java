/*
 * When constructed, starts a probe thread that opens TCP connections to the configured application
 * host and port, retrying until one succeeds, and then publishes that address through a shared
 * future that callers wait on.
 */
package com.ixsadex.apollo.component;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the service's own Jetty: a daemon thread tries the configured host and port until they
 * accept connections, then completes {@link #available()}.
 */
public class JettyAvailableWatcher {

  private static final Logger LOG = LoggerFactory.getLogger(JettyAvailableWatcher.class);
  private static final int CONNECT_TIMEOUT_MS = 1000;
  private static final long RETRY_MS = 500L;

  private final CompletableFuture<InetSocketAddress> available = new CompletableFuture<>();

  @Inject
  public JettyAvailableWatcher(ConfigurationComponent config) {
    InetSocketAddress address = new InetSocketAddress(config.getAppHostname(), config.getAppPort());
    Thread watcher = new Thread(() -> watch(address), "jetty-available-watcher");
    // Daemon, so a Jetty that never comes up does not keep the JVM alive.
    watcher.setDaemon(true);
    watcher.start();
  }

  private void watch(InetSocketAddress address) {
    while (!available.isDone()) {
      try (Socket socket = new Socket()) {
        // Each attempt waits at most one second and a failure sleeps half a second, so consecutive
        // tries start 0.5 to 1.5 seconds apart.
        socket.connect(address, CONNECT_TIMEOUT_MS);
        LOG.info("Jetty is available at {}", address);
        available.complete(address);
      } catch (IOException e) {
        try {
          TimeUnit.MILLISECONDS.sleep(RETRY_MS);
        } catch (InterruptedException ie) {
          // An interrupt ends the probe with the flag restored; the future then stays incomplete.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /** Completes with the address once Jetty accepts connections. */
  public CompletableFuture<InetSocketAddress> available() {
    return available;
  }
}
