/*
 * Adds a TCP connect test to the process check, and probes the port only after the process itself
 * counts as alive.
 */
package com.ixsadex.apollo.supervisor;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LivenessDetectorType("tcp")
public class TcpLivenessDetector extends ProcessLivenessDetector {

  private static final Logger log = LoggerFactory.getLogger(TcpLivenessDetector.class);

  private final String ip;
  private final int port;
  private final int timeout;

  public TcpLivenessDetector(final int livenessCheckInterval, final int maxSuccessiveFailures, final String ip, final int port, final int timeout) {
    super(livenessCheckInterval, maxSuccessiveFailures);
    this.ip = ip;
    this.port = port;
    this.timeout = timeout;
  }

  @Override
   public State getState(final FusionProcess service) {

    // first call the parent method to check if the process is actually running
    if (super.getState(service) == State.DEAD)
      return State.DEAD;

    if (isPortOpen(ip, port, timeout)) {
      log.trace("Service '{}' is listening on port {}:{}", service, ip, port);
      return State.ALIVE;
    } else {
      log.debug("Service '{}' is not listening on port {}:{}", service, ip, port);
      return State.DEAD;
    }
  }

  /**
   * Opens and then closes a plain socket, and any exception, including a timeout, counts as
   * closed. The timeout is in milliseconds, and 0 waits without limit. A null ip connects to the
   * given port on the wildcard address.
   */
  public static boolean isPortOpen(final String ip, final int port, final int timeout) {
    try (Socket socket = new Socket()) {
      if (ip == null)
        socket.connect(new InetSocketAddress(port), timeout);
      else
        socket.connect(new InetSocketAddress(ip, port), timeout);
      return true;
    } catch (Exception ex) {
      log.debug("Got exception connecting to {}:{}", ip, port, ex);
      return false;
    }
  }
}
