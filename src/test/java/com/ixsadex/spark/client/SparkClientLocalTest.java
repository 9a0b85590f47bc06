package com.ixsadex.spark.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.spark.cluster.LocalSparkClusterRegistrar;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.driver.SparkAvailableResources;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobFactory;
import com.ixsadex.spark.job.SparkJobManager;
import com.ixsadex.spark.job.WordcountJob;
import com.ixsadex.spark.job.WordcountJobBuilder;
import com.ixsadex.spark.job.WordcountJobConfig;
import com.ixsadex.spark.worker.WorkerStore;
import com.netflix.config.ConfigurationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.apache.spark.SparkConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The word count job (type "wordcount") submitted to the local Spark client, the driver the API
 * uses in local mode: the client builds a local[1] Spark context and runs the job on it. The
 * lookup of user jars in the blob store is left out (no API is running).
 */
public class SparkClientLocalTest {

  private static final String[] KEYS = {"spark.master.url", "var.dir", "spark.ui.enabled", "spark.eventLog.enabled",
      "spark.dynamicAllocation.enabled", "spark.shuffle.service.enabled"};

  private static TestingServer zk;
  private static CuratorComponent curator;
  private static File varDir;
  private static SparkClientLocal client;
  private static String tmpDir;

  @BeforeClass
  public static void start() throws Exception {
    // the client points java.io.tmpdir at its work dir, which is deleted at the end
    tmpDir = System.getProperty("java.io.tmpdir");
    // The driver launcher passes the driver and executor JVM options as Spark system properties;
    // the client appends to them.
    System.setProperty("spark.executor.extraJavaOptions", "-Djava.net.preferIPv4Stack=true");
    System.setProperty("spark.driver.extraJavaOptions", "-Djava.net.preferIPv4Stack=true");
    zk = new TestingServer(true);
    varDir = Files.createTempDirectory("spark-client-local").toFile();
    AbstractConfiguration conf = ConfigurationManager.getConfigInstance();
    conf.setProperty("spark.master.url", "local[1]");
    conf.setProperty("var.dir", varDir.getAbsolutePath());
    conf.setProperty("spark.ui.enabled", "false");
    conf.setProperty("spark.eventLog.enabled", "false");
    conf.setProperty("spark.dynamicAllocation.enabled", "false");
    conf.setProperty("spark.shuffle.service.enabled", "false");

    MetricRegistry metrics = new MetricRegistry();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    curatorConfig.startupConnectMs = Suppliers.ofInstance(5000);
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
        // the context is stopped after the job, as in a driver that runs a single job; a context
        // left open is stopped by close(), whose application-end event makes the client's own
        // listener wait 30 s for that same stop to finish
        closeAfterExecution = true;
      }

      // jars uploaded to the blob store are looked up through the API's blob service, which is not
      // running here
      @Override
      protected List<String> getCustomUserJars() {
        return Collections.emptyList();
      }
    };
  }

  @AfterClass
  public static void stop() throws Exception {
    if (client != null) client.close();
    if (curator != null) curator.get().close();
    if (zk != null) zk.close();
    AbstractConfiguration conf = ConfigurationManager.getConfigInstance();
    for (String key : KEYS) {
      conf.clearProperty(key);
    }
    System.setProperty("java.io.tmpdir", tmpDir);
    System.clearProperty("SPARK_LOCAL_DIRS");
    System.clearProperty("spark.executor.extraJavaOptions");
    System.clearProperty("spark.driver.extraJavaOptions");
    FileUtils.deleteQuietly(varDir);
  }

  /**
   * The job manager, through which the Spark resource starts jobs, builds the job from its config,
   * runs it on the client, keeps its final status and writes it to the job history.
   */
  @Test
  public void jobManagerRunsAJobAndRecordsItsStatus() throws Throwable {
    File text = new File(varDir, "more-words.txt");
    FileUtils.writeLines(text, StandardCharsets.UTF_8.name(), Arrays.asList("one two", "three"));
    List<HistoryEvent> events = new CopyOnWriteArrayList<>();
    SparkJobManager manager = new SparkJobManager(new ConfigurationComponent(new ZooKeeperConfigurationComponent(),
        new MetricRegistry()), new RecordingHistoryStore(events), new UsageMetricRegistry(),
        new SparkJobFactory(Collections.singleton(new WordcountJobBuilder())), ObjectMapperFactory.create());
    try {
      SparkJobStatus status = manager.submitJob(client, new WordcountJobConfig("more-words", text.getAbsolutePath()),
          "run-2", "more-words", true);

      assertEquals(SparkJobStatus.State.finished, status.getState());
      assertEquals(Arrays.asList(2L, 3L, 12L), status.getResult().getAdditionalProperties().get("counts"));
      assertEquals(SparkJobStatus.State.finished, manager.getSparkJobStatus("more-words").getState());
      // the history is written by the manager's listener thread once the run is over
      for (int i = 0; i < 50 && events.isEmpty(); i++) {
        Thread.sleep(100);
      }
      assertTrue(events.toString(), events.stream().anyMatch(e -> "finished".equals(e.status)));
    } finally {
      manager.shutdown();
    }
  }

  /**
   * A second start of a job that is still running is refused, and the running job keeps reporting
   * itself as running.
   */
  @Test
  public void refusedSecondStartLeavesTheRunningJobRunning() throws Throwable {
    SettableFuture<SparkJobResult> future = SettableFuture.create();
    SparkClient pending = new SparkClient() {
      @Override
      public SparkClient.SparkResponse submitJob(SparkJob job) {
        return new PendingResponse(future, new SparkJobStatus(SparkJobStatus.State.running, job.getJobRunId(),
            job.getJobConfig(), "localhost", new SparkJobResult(job.getJobConfig().getId(), job.getJobRunId(), null)));
      }

      @Override
      public void close() {
      }
    };
    SparkJobManager manager = new SparkJobManager(new ConfigurationComponent(new ZooKeeperConfigurationComponent(),
        new MetricRegistry()), new RecordingHistoryStore(new CopyOnWriteArrayList<>()), new UsageMetricRegistry(),
        new SparkJobFactory(Collections.singleton(new WordcountJobBuilder())), ObjectMapperFactory.create());
    try {
      WordcountJobConfig config = new WordcountJobConfig("slow-words", new File(varDir, "slow.txt").getAbsolutePath());
      assertEquals(SparkJobStatus.State.running, manager.submitJob(pending, config, "run-a", "slow-words", false).getState());
      try {
        manager.submitJob(pending, config, "run-b", "slow-words", false);
        fail("a second start of a running job was accepted");
      } catch (JobExecutionError expected) {
        // already running
      }

      assertEquals(SparkJobStatus.State.running, manager.getSparkJobStatus("slow-words").getState());
    } finally {
      future.set(new SparkJobResult("slow-words", "run-a", 0L));
      manager.shutdown();
    }
  }

  @Test
  public void wordcountJobRunsOnTheLocalSparkContext() throws Exception {
    File text = new File(varDir, "words.txt");
    FileUtils.writeLines(text, StandardCharsets.UTF_8.name(), Arrays.asList("the quick brown fox", "jumps", "over the dog"));

    SparkClient.SparkResponse response = client.submitJob(new WordcountJob("run-1",
        new WordcountJobConfig("words", text.getAbsolutePath())));
    SparkJobResult result = response.get(2, TimeUnit.MINUTES);

    assertEquals("run-1", result.getJobRunId());
    assertEquals("words", result.getJobConfigId());
    // lines, words, characters
    assertEquals(Arrays.asList(3L, 8L, 36L), result.getAdditionalProperties().get("counts"));
    assertTrue(String.valueOf(result.getAdditionalProperties().get("applicationId")).startsWith("local-"));
  }

  /**
   * A spark.cores.max set in the service configuration is left out of the copied settings, so the
   * job's context keeps the core count the client computed from the cluster and the core fraction.
   */
  @Test
  public void configuredMaxCoresDoesNotReplaceTheComputedCores() throws Exception {
    MetricRegistry metrics = new MetricRegistry();
    SparkDriverConfiguration config = new SparkDriverConfiguration(new ZooKeeperConfigurationComponent(), metrics);
    WorkerStore workerStore = new WorkerStore(ObjectMapperFactory.create(), metrics, curator);
    SparkConf[] built = new SparkConf[1];
    SparkClientLocal capturing = new SparkClientLocal(config, new SparkMasterLocator(config, new LocalSparkClusterRegistrar()),
        new DefaultExecutorComponent(metrics), workerStore, new EventBus(), curator) {
      // the conf as it would go to the new context; stopping here leaves no context to close
      @Override
      protected SparkConf customizeSparkConf(SparkConf initial, SparkJob<?> job) {
        built[0] = initial.clone();
        throw new IllegalStateException("conf captured");
      }
    };
    ConfigurationManager.getConfigInstance().setProperty("spark.cores.max", "64");
    try {
      capturing.getSparkContext(new WordcountJob("run-3", new WordcountJobConfig("cores", "/tmp/words.txt")));
    } catch (IllegalStateException expected) {
      assertEquals("conf captured", expected.getMessage());
    } finally {
      ConfigurationManager.getConfigInstance().clearProperty("spark.cores.max");
    }

    SparkConf computed = new SparkConf(false);
    SparkClientLocal.setMaxCores(SparkAvailableResources.compute("local[1]", config, workerStore), computed,
        config.coresFraction.get());
    assertEquals(computed.get("spark.cores.max"), built[0].get("spark.cores.max"));
  }

  /** A response whose job runs until the test completes its future. */
  private static class PendingResponse extends ForwardingListenableFuture.SimpleForwardingListenableFuture<SparkJobResult>
      implements SparkClient.SparkResponse {
    private final SparkJobStatus status;

    PendingResponse(SettableFuture<SparkJobResult> future, SparkJobStatus status) {
      super(future);
      this.status = status;
    }

    @Override
    public String getId() {
      return status.getJobId();
    }

    @Override
    public SparkJobStatus getStatus() {
      return status;
    }
  }

  /** Keeps the job history events in a list. */
  private static class RecordingHistoryStore implements HistoryStore {
    private final List<HistoryEvent> events;

    RecordingHistoryStore(List<HistoryEvent> events) {
      this.events = events;
    }

    @Override
    public void addServiceHistory(String service, HistoryEvent event) {
      events.add(event);
    }

    @Override
    public void addItemHistory(String service, String item, HistoryEvent event) {
      events.add(event);
    }

    @Override
    public History getItemHistory(String service, String item, String timeRange, Integer maxLength) {
      return null;
    }

    @Override
    public History getItemHistory(String service, String item) {
      return null;
    }

    @Override
    public List<String> listAllItemHistory(String service) {
      return Collections.emptyList();
    }

    @Override
    public void clearItemHistory(String service, String item) {
      events.clear();
    }

    @Override
    public void flushBuffers() {
    }
  }
}
