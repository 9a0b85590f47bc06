/*
 * Starts an in-process ZooKeeper, a Curator component, a local Spark client and two Ignite nodes
 * in one JVM. The "api" node then sends a Java-serialized word-count job as a compute task to the
 * driver cluster group, and the test checks the result that comes back. The Archaius configuration
 * instance and JVM system properties are shared process-wide, so the test sets them before any
 * component is built and clears them in the finally block. The driver's SparkDriverUtils is
 * created only after both nodes have started and before the task is sent.
 */
package com.ixsadex.spark.client;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.spark.cluster.LocalSparkClusterRegistrar;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.driver.ExecutorHolder$;
import com.ixsadex.spark.driver.JavaMethod;
import com.ixsadex.spark.driver.SparkDriverUtils;
import com.ixsadex.spark.driver.SparkJobWrapper;
import com.ixsadex.spark.job.WordcountJob;
import com.ixsadex.spark.job.WordcountJobConfig;
import com.ixsadex.spark.worker.WorkerStore;
import com.netflix.config.ConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.Test;

/**
 * A Spark driver taking a job over Ignite: the API node sends the serialized job to the driver
 * node as a compute task, the driver runs it on its Spark client (local[1]) and the result comes
 * back to the API node.
 */
public class SparkDriverJobTest {

  private static Ignite node(String name, String serviceName, File workDir) {
    TcpDiscoveryVmIpFinder finder = new TcpDiscoveryVmIpFinder(true);
    finder.setAddresses(Collections.singletonList("127.0.0.1:47900..47910"));
    return Ignition.start(new IgniteConfiguration().setIgniteInstanceName(name).setWorkDirectory(workDir.getAbsolutePath())
        .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder).setLocalAddress("127.0.0.1").setLocalPort(47900)
            .setLocalPortRange(10))
        .setUserAttributes(Collections.singletonMap("serviceName", serviceName)));
  }

  @Test
  public void driverRunsAJobSentOverIgnite() throws Exception {
    // Kept so the finally block can put java.io.tmpdir back after the run.
    String tmpDir = System.getProperty("java.io.tmpdir");
    File varDir = Files.createTempDirectory("spark-driver").toFile();
    AbstractConfiguration conf = ConfigurationManager.getConfigInstance();
    // Each key set below is listed here so the finally block can clear it; the Archaius instance
    // outlives this test.
    String[] keys = {"spark.master.url", "var.dir", "spark.ui.enabled", "spark.eventLog.enabled",
        "spark.dynamicAllocation.enabled", "spark.shuffle.service.enabled"};
    // local[1] runs Spark inside this JVM with a single worker thread.
    conf.setProperty("spark.master.url", "local[1]");
    conf.setProperty("var.dir", varDir.getAbsolutePath());
    // The Spark UI, event log, dynamic allocation and external shuffle service are all switched
    // off, so the local run needs no UI port, log directory or separate shuffle service.
    conf.setProperty("spark.ui.enabled", "false");
    conf.setProperty("spark.eventLog.enabled", "false");
    conf.setProperty("spark.dynamicAllocation.enabled", "false");
    conf.setProperty("spark.shuffle.service.enabled", "false");
    System.setProperty("spark.executor.extraJavaOptions", "-Djava.net.preferIPv4Stack=true");
    System.setProperty("spark.driver.extraJavaOptions", "-Djava.net.preferIPv4Stack=true");
    // Passing true starts the ZooKeeper test server at once.
    TestingServer zk = new TestingServer(true);
    // These start as null so the finally block closes only what was actually created.
    CuratorComponent curator = null;
    Ignite api = null;
    Ignite driver = null;
    SparkClientLocal client = null;
    try {
      MetricRegistry metrics = new MetricRegistry();
      CuratorConfiguration curatorConfig = new CuratorConfiguration();
      curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      curatorConfig.startupConnectMs = Suppliers.ofInstance(5000);
      // The injector has only these three bindings; it is used solely to build the
      // CuratorComponent.
      curator = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      }).getInstance(CuratorComponent.class);
      SparkDriverConfiguration config = new SparkDriverConfiguration(new ZooKeeperConfigurationComponent(), metrics);
      client = new SparkClientLocal(config, new SparkMasterLocator(config, new LocalSparkClusterRegistrar()),
          new DefaultExecutorComponent(metrics), new WorkerStore(ObjectMapperFactory.create(), metrics, curator),
          new EventBus(), curator) {
        {
          // An instance initializer of the anonymous subclass sets the inherited
          // closeAfterExecution flag.
          closeAfterExecution = true;
        }

        // jars uploaded to the blob store are looked up through the API's blob service
        @Override
        protected List<String> getCustomUserJars() {
          // Returning no jars keeps the client from looking up jars it cannot reach in this test.
          return Collections.emptyList();
        }
      };

      // Each node gets its own work directory under varDir, so both can run at once and are
      // deleted with it.
      api = node("api", "api", new File(varDir, "ignite-api"));
      driver = node("driver", "spark-driver", new File(varDir, "ignite-driver"));
      // what the driver process sets up once its Ignite node is in the cluster
      new SparkDriverUtils(config, driver, ObjectMapperFactory.create(), client);

      File text = new File(varDir, "words.txt");
      FileUtils.writeLines(text, StandardCharsets.UTF_8.name(), Arrays.asList("to be or", "not to be"));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        // The job is Java-serialized to bytes; the wrapper carries these bytes together with the
        // same run id.
        out.writeObject(new WordcountJob("run-9", new WordcountJobConfig("words", text.getAbsolutePath())));
      }
      // The compute API is limited to the cluster group that driverCluster picks, and execute
      // blocks until the task's result arrives.
      SparkJobResult result = api.compute(SparkDriverUtils.driverCluster(api))
          .execute(new SparkJobTask(), new SparkJobWrapper("run-9", bytes.toByteArray(), JavaMethod.instance()));

      assertEquals("run-9", result.getJobRunId());
      // The expected counts 2, 6 and 17 match the file's 2 lines, 6 words and 8 + 9 = 17
      // characters.
      assertEquals(Arrays.asList(2L, 6L, 17L), result.getAdditionalProperties().get("counts"));
    } finally {
      // the driver's check for living API nodes would end this JVM once the API node is gone
      ExecutorHolder$.MODULE$.scheduledExecutor().shutdownNow();
      // Nodes close before the client, the client before Curator, and Curator before the ZooKeeper
      // server it connects to.
      if (driver != null) driver.close();
      if (api != null) api.close();
      if (client != null) client.close();
      if (curator != null) curator.get().close();
      zk.close();
      for (String key : keys) {
        conf.clearProperty(key);
      }
      System.clearProperty("spark.executor.extraJavaOptions");
      System.clearProperty("spark.driver.extraJavaOptions");
      // Cleared as well because the run may set it even though the test never does.
      System.clearProperty("SPARK_LOCAL_DIRS");
      System.setProperty("java.io.tmpdir", tmpDir);
      // Quietly removes the words file and both Ignite work directories along with the temp
      // directory.
      FileUtils.deleteQuietly(varDir);
    }
  }
}
