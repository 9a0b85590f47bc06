/*
 * Runs a standalone Spark master against an in-process ZooKeeper and checks what the Spark
 * resource reports about it. setUp builds the shared pieces: a test ZooKeeper server, a Curator
 * component made through Guice, and a client component built on that Curator connection. The test
 * then starts the master, which registers itself in a master store, and reads the master's address
 * back from that store. It builds the resource from only the collaborators the health call touches
 * and checks the mode, the master URL and the cluster JSON. Every resource the test creates is
 * kept in a field, so tearDown can release it after a failed assertion.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.common.models.SparkHealthStatus;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.spark.SparkMasterComponent;
import com.ixsadex.spark.cluster.DefaultSparkCluster;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkMasterConfiguration;
import com.ixsadex.spark.master.MasterStore;

import com.google.common.base.Optional;

import org.apache.curator.test.TestingServer;
import org.apache.spark.deploy.SparkMasterRPCClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Spark cluster information through the Spark resource (GET /spark/info) with a standalone master
 * running: the master is found in ZooKeeper, asked for its status over HTTP and for its state over
 * Spark RPC.
 */
public class SparkResourceClusterInfoTest {

  private TestingServer zk;
  private CuratorComponent curator;
  /**
   * Assigned by the test rather than by setUp, so it stays null if the test fails before starting
   * the master; tearDown checks for that.
   */
  private SparkMasterComponent master;
  private ClientComponent clients;
  private SparkMasterRPCClient rpcClient;

  @Before
  public void setUp() throws Exception {
    // The true argument starts the ZooKeeper server at once, so its connect string is usable on
    // the next line.
    zk = new TestingServer(true);
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    curatorConfig.startupConnectMs = Suppliers.ofInstance(5000);
    MetricRegistry metrics = new MetricRegistry();
    // The injector only builds the CuratorComponent; these bindings are the configuration, metrics
    // and dependency manager this test supplies for it.
    curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    // Shares the metrics registry, Curator configuration and Curator component with the rest of
    // the fixture, so closing Curator in tearDown affects this component's connection too.
    clients = new ClientComponent(new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics), metrics,
        ObjectMapperFactory.create(), curatorConfig, curator);
  }

  @After
  public void tearDown() throws Exception {
    // Cleared first so the property set by the test is removed even if one of the close calls
    // below throws.
    System.clearProperty("spark.deploy.recoveryMode");
    if (rpcClient != null) rpcClient.close();
    // shutdown only asks the master's RPC environment to stop; awaitTermination then waits until
    // it has stopped, before the ZooKeeper side is torn down.
    if (master != null && master.getRpcEnv() != null) {
      master.getRpcEnv().shutdown();
      master.getRpcEnv().awaitTermination();
    }
    clients.shutdown();
    // The Curator client is closed before the server it is connected to.
    curator.get().close();
    zk.close();
  }

  @Test
  public void infoDescribesTheStandaloneCluster() throws Throwable {
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    SparkMasterConfiguration config = new SparkMasterConfiguration(new ZooKeeperConfigurationComponent(), metrics);
    // Port 0 lets the operating system pick free ports for the master and its UI, so the real
    // address has to be read back from the store.
    config.sparkMasterPort = Suppliers.ofInstance(0);
    config.sparkMasterUIPort = Suppliers.ofInstance(0);
    config.sparkDeployMode = Suppliers.ofInstance("NONE");
    // Recovery mode NONE is given both through the configuration and as a system property;
    // tearDown removes the property again.
    System.setProperty("spark.deploy.recoveryMode", "NONE");
    MasterStore masterStore = new MasterStore(mapper, metrics, curator);
    master = new SparkMasterComponent(config);
    master.init(curator, masterStore);
    // init registered the master in the store; the test expects exactly one entry, as only one
    // master was started.
    MasterConfig registered = masterStore.getItems().get(0);
    String masterUrl = "spark://" + registered.getHost() + ":" + registered.getPort();
    rpcClient = new SparkMasterRPCClient();

    // only what /info uses is given; without the API's job listing the job maps stay empty
    SparkResource resource = new SparkResource(null, new DefaultServiceInstanceFactory(config), null,
        new SparkMasterLocator(config, () -> Optional.of(new DefaultSparkCluster(masterUrl))), masterStore, clients,
        config, null, null, mapper, null, new StatefulJobStoreFactory(mapper, metrics, curator), null, null, null, null,
        rpcClient, null, null, null);

    // The locator was given a supplier that always yields a cluster for masterUrl, so the reported
    // master URL must equal it.
    SparkHealthStatus status = resource.getHealthStatus();

    assertEquals(SparkHealthStatus.CLUSTER_TYPE.STANDALONE, status.mode);
    assertEquals(masterUrl, status.masterUrl);
    // Converting to a JSON tree lets the assertions check field names without depending on the
    // Java type of clusterInfo.
    JsonNode cluster = mapper.valueToTree(status.clusterInfo);
    // The whole cluster JSON is the failure message, so a wrong count shows what was reported.
    assertEquals(cluster.toString(), 1, cluster.get("masters").size());
    assertEquals(masterUrl, cluster.get("masters").get(0).get("url").asText());
    assertEquals("ALIVE", cluster.get("masters").get(0).get("status").asText());
    // No worker is started, so the workers list must be empty.
    assertTrue(cluster.toString(), cluster.get("workers").isEmpty());
  }
}
