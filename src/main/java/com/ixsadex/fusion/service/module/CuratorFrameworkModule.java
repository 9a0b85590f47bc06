/*
 * Builds, starts and hands out through Guice one shared ZooKeeper client, wrapped in an Optional
 * that is empty when no connection comes up in time. Connection settings come from system
 * properties read when the class loads. A replaceable builder function turns the injected retry
 * policy into an unstarted client, which the provider method then starts, waits on, and either
 * returns or closes.
 */
package com.ixsadex.fusion.service.module;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorFrameworkModule extends AbstractModule {
  private final static Logger logger = LoggerFactory.getLogger(CuratorFrameworkModule.class);

  private final static String CURATOR_ZK_CONNECT_PROP = "curator.zk.connect";
  /**
   * Read once at class load, so changing the property later has no effect on this module.
   */
  private final static String CURATOR_ZK_CONNECT = System.getProperty(CURATOR_ZK_CONNECT_PROP, "localhost:9983");

  private final static String CURATOR_NAMESPACE_PROP = "curator.namespace";
  private final static String CURATOR_NAMESPACE = System.getProperty(CURATOR_NAMESPACE_PROP, "core");

  private final static String CURATOR_SESSION_TIMEOUT_MS_PROP = "curator.session.timeout.ms";
  /**
   * A non-numeric property value makes parseInt throw during class initialization, so the module
   * cannot be loaded at all.
   */
  private final static int CURATOR_SESSION_TIMEOUT_MS = Integer.parseInt(System.getProperty(CURATOR_SESSION_TIMEOUT_MS_PROP, "60000"));

  private final static String CURATOR_CONNECT_TIMEOUT_MS_PROP = "curator.connect.timeout.ms";
  private final static int CURATOR_CONNECT_TIMEOUT_MS = Integer.parseInt(System.getProperty(CURATOR_CONNECT_TIMEOUT_MS_PROP, "15000"));

  public static String CURATOR_WAIT_FOR_ZK_PROP = "curator.wait.for.zk.timeout.ms";
  /**
   * Public and not final, so other code can read or reassign the wait the provider uses; the
   * default is 20000 ms.
   */
  public static int CURATOR_WAIT_FOR_ZK = Integer.parseInt(System.getProperty(CURATOR_WAIT_FOR_ZK_PROP, "20000"));

  /**
   * Turns the injected retry policy into a client that is not yet started; the provider method
   * starts it.
   */
  private final Function<InstrumentedBoundedExponentialBackoffRetry, CuratorFramework> curatorBuilder;

  public CuratorFrameworkModule() {
    this(instrumentedRetryPolicy -> {
      CuratorFramework c = newClient(CURATOR_ZK_CONNECT, CURATOR_NAMESPACE, CURATOR_SESSION_TIMEOUT_MS, CURATOR_CONNECT_TIMEOUT_MS, instrumentedRetryPolicy);
      logger.info("Curator client connection: address={}, namespace={}", CURATOR_ZK_CONNECT, CURATOR_NAMESPACE);
      return c;
    });
  }

  /**
   * Lets tests supply their own client in place of one built from the system properties.
   */
  @VisibleForTesting
  public CuratorFrameworkModule(Function<InstrumentedBoundedExponentialBackoffRetry, CuratorFramework> curatorBuilder) {
    this.curatorBuilder = curatorBuilder;
  }

  @Override
  protected void configure() {

  }

  @Provides
  @Singleton
  protected Optional<CuratorFramework> getCuratorFramework(InstrumentedBoundedExponentialBackoffRetry instrumentedRetryPolicy) {
    // Initializing Curator
    logger.info(String.format("Initializing Curator using connect string \"%s\" and namespace \"%s\"", CURATOR_ZK_CONNECT, CURATOR_NAMESPACE));

    CuratorFramework curatorFramework = curatorBuilder.apply(instrumentedRetryPolicy);

    // Wait for zookeeper connection
    logger.info("Waiting for Zookeeper connection");
    try {
      // A failure here is only logged, and the connection wait below then decides the outcome.
      curatorFramework.start();
    } catch (Throwable t){
      logger.error("Error when starting curator framework");
    }
    boolean zkStatus = false;
    try {
      zkStatus = curatorFramework.blockUntilConnected(CURATOR_WAIT_FOR_ZK, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; zkStatus stays false, so an interrupted wait also closes the
      // client and yields an empty Optional.
      Thread.currentThread().interrupt();
      logger.error("Error while waiting for Zookeeper");
    }
    // When zkStatus is false, zkClient could not connect to the zk quorum in time.
    // In this case, we want to close the curator connection we've established.
    if (!zkStatus) {
      logger.error("Zookeeper is not available");
      try {
        curatorFramework.close();
      } catch (Throwable t){
        logger.error("Error when closing curator framework");
      }
      // Callers get an empty Optional rather than an exception, and because of @Singleton this
      // empty result is what every later injection receives.
      return Optional.empty();
    }
    logger.info("Zookeeper connection acquired");
    return Optional.of(curatorFramework);
  }

  public static CuratorFramework newClient(String connectString, String namespace, RetryPolicy retryPolicy) {
    // Uses fixed 60000 ms session and 15000 ms connection timeouts, not the values from the system
    // properties.
    return newClient(connectString, namespace, 60000, 15000, retryPolicy);
  }

  public static CuratorFramework newClient(
    String connectString, String namespace, int sessionTimeoutMs, int connectTimeoutMs, RetryPolicy retryPolicy) {
    CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder()
      .connectString(connectString)
      .sessionTimeoutMs(sessionTimeoutMs)
      .connectionTimeoutMs(connectTimeoutMs)
      .retryPolicy(retryPolicy);
    // With a null namespace, no prefix is added to the client's paths.
    if (namespace != null) {
      cfb = cfb.namespace(namespace);
    }

    // The client is returned unstarted, so callers must call start before using it.
    CuratorFramework cf = cfb.build();

    return cf;
  }
}
