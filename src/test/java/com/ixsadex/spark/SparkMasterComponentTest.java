/*
 * Starts real Spark standalone masters against an in-process ZooKeeper server and checks what they
 * register and report. setUp builds a Curator component over that server, and every master in the
 * test shares it. Each master is built with ports 0, given the curator and a MasterStore through
 * init, and then polled on its web UI's /json endpoint until it reports the wanted status.
 * tearDown shuts down any master RPC environment before it closes Curator and ZooKeeper, and it
 * clears the recovery-mode system properties, which are JVM-wide and would otherwise reach later
 * tests.
 */
package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.spark.conf.SparkMasterConfiguration;
import com.ixsadex.spark.master.MasterStore;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Spark master process's component (SparkMaster): it starts Spark's standalone master with
 * the configured recovery mode and advertises host and ports in the master store, where the API, drivers and
 * workers find it.
 */
public class SparkMasterComponentTest {

  /**
   * A fresh server for each test, so the master store starts empty and sees only the masters that
   * test starts.
   */
  private TestingServer zk;
  private CuratorComponent curator;
  /**
   * Either field may stay null; stop skips null. Only the takeover test sets standby.
   */
  private SparkMasterComponent master;
  private SparkMasterComponent standby;

  @Before
  public void setUp() throws Exception {
    zk = new TestingServer(true);
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    curatorConfig.startupConnectMs = Suppliers.ofInstance(5000);
    MetricRegistry metrics = new MetricRegistry();
    // The injector binds a configuration, a metric registry and an event-bus dependency manager so
    // that Guice can construct CuratorComponent. Both init and MasterStore reach ZooKeeper through
    // that component.
    curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
  }

  @After
  public void tearDown() throws Exception {
    // The masters shut down before Curator and the server close, so they stop while the ZooKeeper
    // they may use is still up.
    stop(master);
    stop(standby);
    System.clearProperty("spark.deploy.recoveryMode");
    System.clearProperty("spark.deploy.recoveryMode.factory");
    curator.get().close();
    zk.close();
  }

  @Test
  public void masterStartsAndRegistersInZooKeeper() throws Exception {
    MetricRegistry metrics = new MetricRegistry();
    SparkMasterConfiguration config = new SparkMasterConfiguration(new ZooKeeperConfigurationComponent(), metrics);
    // Port 0 lets the OS pick free ports. The assertions below read the real ports back through
    // getPort and getWebUIPort.
    config.sparkMasterPort = Suppliers.ofInstance(0);
    config.sparkMasterUIPort = Suppliers.ofInstance(0);
    // Spark 2.4's ZooKeeper recovery calls the Curator 2 API, which Curator 5 on the class path
    // lacks, so the master runs without recovery (as the spark-master service is configured)
    config.sparkDeployMode = Suppliers.ofInstance("NONE");
    // Spark's SparkConf loads spark.* system properties, so the master reads the recovery mode
    // from here as well as from the configuration.
    System.setProperty("spark.deploy.recoveryMode", "NONE");
    MasterStore store = new MasterStore(ObjectMapperFactory.create(), metrics, curator);
    master = new SparkMasterComponent(config);

    master.init(curator, store);

    // A value above 0 shows the component reports the bound port, not the configured 0.
    assertTrue(master.getPort() > 0);
    List<MasterConfig> masters = store.getItems();
    assertEquals(1, masters.size());
    MasterConfig registered = masters.get(0);
    assertEquals(master.getPort(), registered.getPort());
    assertEquals(master.getWebUIPort(), registered.getWebUIPort());
    // the master reports itself alive on its web UI
    String state = "";
    // Polls at most 60 times, 500 ms apart, which is about 30 s, because the master turns ALIVE
    // asynchronously. The first fetch always happens because state starts empty.
    for (int i = 0; i < 60 && !state.contains("ALIVE"); i++) {
      Thread.sleep(500);
      state = IOUtils.toString(new URL("http://" + registered.getHost() + ":" + registered.getWebUIPort() + "/json"),
          StandardCharsets.UTF_8);
    }
    // Matches the pretty-printed JSON form, and the failure message shows the last JSON fetched.
    assertTrue(state, state.contains("\"status\" : \"ALIVE\""));
  }

  /**
   * Recovery through ZooKeeper (the CUSTOM mode with the project's Curator 5 factory): a second
   * master on the same ZooKeeper stands by and takes over when the leader stops.
   */
  @Test
  public void standbyMasterTakesOverThroughZooKeeper() throws Exception {
    // Both properties are set before either master starts, so each master's Spark conf picks them
    // up.
    System.setProperty("spark.deploy.recoveryMode", "CUSTOM");
    System.setProperty("spark.deploy.recoveryMode.factory", ZooKeeperRecoveryModeFactory.class.getName());
    // The test waits for the first master to be ALIVE before it starts the second one. This makes
    // the first master the leader and the second the standby; if both started together, either
    // could win.
    master = startMaster("CUSTOM");
    assertEquals("ALIVE", waitForStatus(master, "ALIVE"));
    standby = startMaster("CUSTOM");
    assertEquals("STANDBY", waitForStatus(standby, "STANDBY"));

    stop(master);
    // Nulled so tearDown does not stop the same master twice.
    master = null;
    assertEquals("ALIVE", waitForStatus(standby, "ALIVE"));
  }

  /**
   * Each call builds its own configuration, metrics and MasterStore on the shared curator. Ports 0
   * keep two masters on one host from colliding.
   */
  private SparkMasterComponent startMaster(String recoveryMode) throws Exception {
    MetricRegistry metrics = new MetricRegistry();
    SparkMasterConfiguration config = new SparkMasterConfiguration(new ZooKeeperConfigurationComponent(), metrics);
    config.sparkMasterPort = Suppliers.ofInstance(0);
    config.sparkMasterUIPort = Suppliers.ofInstance(0);
    config.sparkDeployMode = Suppliers.ofInstance(recoveryMode);
    SparkMasterComponent component = new SparkMasterComponent(config);
    component.init(curator, new MasterStore(ObjectMapperFactory.create(), metrics, curator));
    return component;
  }

  /**
   * Returns the last status seen, so on timeout the caller's assertEquals shows the actual status.
   * In the regex, (?s) lets . match newlines, and the greedy leading .* selects the last "status"
   * field. For example, {"url" : "x", "status" : "STANDBY"} yields STANDBY. If no status field
   * matches, the whole JSON is returned unchanged.
   */
  private static String waitForStatus(SparkMasterComponent component, String wanted) throws Exception {
    String status = "";
    for (int i = 0; i < 60 && !status.equals(wanted); i++) {
      Thread.sleep(500);
      String json = IOUtils.toString(new URL("http://127.0.0.1:" + component.getWebUIPort() + "/json"),
          StandardCharsets.UTF_8);
      status = json.replaceAll("(?s).*\"status\" : \"(\\w+)\".*", "$1");
    }
    return status;
  }

  /**
   * Skips a component that was never created or whose RPC environment is null. awaitTermination
   * blocks until shutdown completes, so a stopped leader is gone before the standby is polled.
   */
  private static void stop(SparkMasterComponent component) throws Exception {
    if (component != null && component.getRpcEnv() != null) {
      component.getRpcEnv().shutdown();
      component.getRpcEnv().awaitTermination();
    }
  }
}
