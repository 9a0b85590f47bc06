/*
 * Layers an HTTP HEAD probe over the TCP port check, which itself runs after the process check. A
 * service counts as alive only if its process runs, its port accepts a connection and the URL
 * answers with an accepted status. Each detector creates one HTTP client and closes it through a
 * listener once the watched service terminates or fails.
 */
package com.ixsadex.apollo.supervisor;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.utils.HttpClientFactory;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LivenessDetectorType("http")
public class HttpLivenessDetector extends TcpLivenessDetector {

  private static final Logger log = LoggerFactory.getLogger(HttpLivenessDetector.class);

  private final String url;
  protected CloseableHttpClient client;

  private final Object listenerRegistrationLock = new Object();
  private volatile boolean listenerRegistered = false;

  public HttpLivenessDetector(final int livenessCheckInterval, final int maxSuccessiveFailures, final String ip, final int port, final int timeout, final String url) {
    super(livenessCheckInterval, maxSuccessiveFailures, ip, port, timeout);
    this.url = url;

    client = HttpClientFactory.createMinimal();
  }

  @Override
  public State getState(final FusionProcess service) {

    // This runs on every check, but only the first call per detector attaches the listener.
    registerListener(service);

    // first call the parent method to check if the process is actually running
    if (super.getState(service) == State.DEAD)
      return State.DEAD;

    if (isHttpStatusOk(url)) {
      log.trace("Service '{}' is returning 2xx status for '{}'", service, url);
      return State.ALIVE;
    } else {
      log.info("Service '{}' is not returning 2xx status for '{}'", service, url);
      return State.DEAD;
    }
  }

  /**
   * The unsynchronized read of the volatile flag skips the lock once registration is done. The
   * second check inside the lock stops two threads from both adding a listener. Only the first
   * service passed in gets the listener, so the client's lifetime is tied to that service.
   */
  protected void registerListener(final FusionProcess service) {
    if (!listenerRegistered) {
      synchronized (listenerRegistrationLock) {
        if (listenerRegistered)
          return;
        service.addListener(new FusionProcess.Listener() {

          @Override
          public void terminated(FusionProcess.State from) {
            try {
              client.close();
            } catch (IOException ioExc) {
              log.warn("Error closing HTTP client within HTTPLivenessDetector: " + ioExc.toString());
            }
          }

          @Override
          public void failed(FusionProcess.State from, Throwable failure) {
            try {
              client.close();
            } catch (IOException ioExc) {
              log.warn("Error closing HTTP client within HTTPLivenessDetector: " + ioExc.toString());
            }
          }
        });

        listenerRegistered = true;
      }
    }
  }

  @VisibleForTesting
  protected boolean isHttpStatusOk(final String url) {
    try (CloseableHttpResponse resp = client.execute(new HttpHead(url))) {
      int statusCode = resp.getStatusLine().getStatusCode();
      // Any 2xx status counts as up, and so does 401, so a service that demands credentials still
      // passes. For example, 204 and 401 give true, while 302 and 503 give false.
      return (statusCode >= 200 && statusCode < 300) || statusCode == 401;
    } catch (SSLHandshakeException e) {
      log.warn("Cannot establish secured connection to {}", url, e);
      return false;
    } catch (Exception ex) {
      log.debug("Got exception connecting to {}", url, ex);
      return false;
    }
  }
}
