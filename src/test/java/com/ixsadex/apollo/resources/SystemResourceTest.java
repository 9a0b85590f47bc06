/*
 * Runs the system resource against a live test ZooKeeper server. It then stops the server and
 * expects the ZooKeeper ping to fail with 503. A connection-state listener and a latch make the
 * second ping wait until the Curator client has seen the connection drop.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * The system resource pings ZooKeeper (503 once it is gone), reports the versions and dumps
 * the threads.
 */
public class SystemResourceTest {

  @Test
  public void pingsZooKeeperAndReportsVersionsAndThreads() throws Throwable {
    // The no-argument constructor starts the server; stop and close in the finally block end it.
    TestingServer zk = new TestingServer();
    CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
    curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    MetricRegistry metrics = new MetricRegistry();
    ConfigurationComponent config = new ConfigurationComponent(null, metrics);
    DependencyManager dependencyManager = new EventBusDependencyManager(new EventBus());
    Injector injector = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(dependencyManager);
    });
    // Try-with-resources closes the Curator component before the finally block closes the server.
    try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
      // No search cluster is needed for these endpoints (only the buffer flush uses it).
      SystemResource resource = new SystemResource(metrics, null, dependencyManager,
          new DefaultServiceInstanceFactory(config), config, null, curator, new SystemResource.GuiceInitStatusHolder());

      assertEquals("pong", resource.pingZK(5));
      // The java entry must match the running JVM's java.version property.
      assertEquals(System.getProperty("java.version"), resource.version().get("java"));
      assertTrue(resource.threadDump().getThreads().length > 0);

      // The latch is counted down by the first state change that is not a connected state.
      java.util.concurrent.CountDownLatch lost = new java.util.concurrent.CountDownLatch(1);
      curator.get().getConnectionStateListenable().addListener((client, state) -> {
        if (!state.isConnected()) {
          lost.countDown();
        }
      });
      // stop halts the server without releasing the TestingServer object; close in the finally
      // block does that.
      zk.stop();
      // Let the client notice the lost connection before asking again.
      assertTrue(lost.await(30, java.util.concurrent.TimeUnit.SECONDS));
      try {
        resource.pingZK(1);
        fail("ZooKeeper is down but the ping passed");
      } catch (RESTError e) {
        // 503 is the status the resource gives when ZooKeeper cannot be reached.
        assertEquals(503, e.getHttpStatus());
      }
    } finally {
      // Runs even when an assertion fails, so the server never outlives the test.
      zk.close();
    }
  }
}
