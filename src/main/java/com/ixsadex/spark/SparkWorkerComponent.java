/*
 * Launches an embedded Spark standalone worker inside this service and records it in a worker
 * store. init downloads a shaded jar into the work directory and builds a SparkConf that points
 * Spark's ZooKeeper recovery at the Curator connection. It also turns configuration values into
 * worker command-line arguments. After Spark's RPC environment starts, the bound port and the web
 * UI port are kept in inherited fields, and a WorkerConfig keyed by host:port replaces any earlier
 * store entry. getWorkDir serves both the jar download and the --work-dir argument, so both use
 * the same directory.
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.spark.cluster.DefaultSparkCluster;
import com.ixsadex.spark.conf.SparkWorkerConfiguration;
import com.ixsadex.spark.worker.WorkerStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import org.apache.spark.SparkConf;
import org.apache.spark.deploy.worker.Worker;
import org.apache.spark.deploy.worker.WorkerArguments;
import org.apache.spark.rpc.RpcEnv;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import scala.Option;

/**
 * Component for starting the Spark worker
 */
@AutoBindSingleton
public class SparkWorkerComponent extends BaseSparkComponent {
  /**
   * Deprecated (kept for backwards compatibility), generally you should use the fusion.* version of these parameters
   */
  @Deprecated
  private final static String DEPRECATED_SPARK_WORKER_MEMORY = "spark.worker.memory";
  @Deprecated
  private final static String DEPRECATED_SPARK_WORKER_CORES = "spark.worker.cores";
  public static final String SHADED_JAR_PREFIX = "spark-shaded";

  private final static Logger log = LoggerFactory.getLogger(SparkWorkerComponent.class);

  private final WorkerStore workerStore;
  private final SparkWorkerConfiguration config;
  private final ServiceCache serviceCache;
  private final ObjectMapper objectMapper;
  private final MetricRegistry metricRegistry;
  private final CuratorConfiguration curatorConfiguration;


  @Inject
  public SparkWorkerComponent(ServiceProviderCacheComponent serviceProviderCacheComponent,
                              SparkWorkerConfiguration workerConfiguration,
                              WorkerStore workerStore,
                              ObjectMapper objectMapper,
                              MetricRegistry metricRegistry,
                              CuratorConfiguration curatorConfiguration) {
    super(workerConfiguration);
    this.serviceCache = serviceProviderCacheComponent.get();
    this.config = workerConfiguration;
    this.workerStore = workerStore;
    this.objectMapper = objectMapper;
    this.metricRegistry = metricRegistry;
    this.curatorConfiguration = curatorConfiguration;
  }

  /**
   * Grab the DefaultSparkCluster and CuratorComponent to get the ZkConnect string and advertise the worker
   *
   * @param sparkCluster
   * @param curatorComponent
   * @throws Exception Throws exception if worker did not start successfully
   */
  @WhenReady
  public void init(DefaultSparkCluster sparkCluster, CuratorComponent curatorComponent) throws Exception, RESTError {
    MDC.put(SparkUtil.HOSTNAME_MDC_KEY, configurationComponent.getAppHostname());
    // Only the presence of SPARK_HOME is checked. If it is unset, init stops before anything is
    // downloaded or started.
    if (System.getenv("SPARK_HOME") == null) {
      throw new IllegalArgumentException("SPARK_HOME should be set as environment variable to start spark-worker");
    }
    String sparkURL = sparkCluster.getMasterURL();
    log.info("Starting Spark worker connecting to master {}", sparkURL);


    // The jar lands in the same directory later passed as --work-dir, and the returned path is
    // stored in the WorkerConfig.
    String shadedJarPath = SparkUtil.downloadShadedJarIfNotExists(getWorkDir(), curatorComponent);

    SparkConf conf = new SparkConf(true);
    // These recovery settings point Spark at the same ZooKeeper ensemble that the Curator
    // component uses. The directory is the namespace plus "/spark", so a namespace "/ns" gives
    // "/ns/spark".
    conf.set("spark.deploy.recoveryMode", config.sparkDeployMode.get());
    conf.set("spark.deploy.zookeeper.url", curatorComponent.getZkConnect());
    conf.set("spark.deploy.zookeeper.dir", getNamespace(curatorComponent) + "/spark");
    conf.set("spark.shuffle.service.enabled", String.valueOf(config.sparkShuffleServiceEnabled.get()));
    conf.set("spark.dynamicAllocation.executorIdleTimeout", String.valueOf(config.sparkExecutorIdleTimeout.get()));
    conf.set("spark.worker.cleanup.enabled", String.valueOf(config.sparkWorkerCleanupEnabled.get()));
    conf.set("spark.worker.cleanup.appDataTtl", String.valueOf(config.sparkWorkerCleanupAppdataTtl.get()));
    conf.set("spark.deploy.retainedApplications", String.valueOf(config.sparkDeployRetainedApps.get()));
    conf.set("spark.deploy.retainedDrivers", String.valueOf(config.sparkDeployRetainedDrivers.get()));
    conf.set("spark.worker.ui.retainedDrivers", String.valueOf(config.sparkWorkerUIRetainedDrivers.get()));
    conf.set("spark.worker.timeout", String.valueOf(config.sparkWorkerTimeout.get()));

    // This runs after the fixed settings above, so any property it sets under one of the same keys
    // overrides them.
    setSparkProperties(conf);

    // WorkerArguments parses the array from getArguments against a fresh SparkConf rather than
    // conf. conf itself is passed only to startRpcEnvAndEndpoint.
    WorkerArguments args = new WorkerArguments(getArguments(sparkURL), new SparkConf(true));
    int workerMemory = args.memory(); // capture this now while it is in MB

    log.info("Spark conf: {}", conf.toDebugString());
    // Option.empty() supplies no worker number. The returned RPC environment is used here only to
    // read its bound address.
    RpcEnv env = Worker.startRpcEnvAndEndpoint(args.host(), args.port(), args.webUiPort(), args.cores(),
      args.memory(), args.masters(), args.workDir(), Option.empty(), conf);
    log.info("Spark worker started at {}",env.address().toString());
    webUIPort = args.webUiPort();
    // The port comes from the address the RPC environment actually bound, which can differ from
    // the configured --port. webUIPort comes from the parsed arguments.
    port = env.address().port();

    log.info("Started Spark worker on " + args.host() + " listening on port " + port + " with a web UI on " + this.webUIPort);

    // workerMemory is the megabyte value captured before startup, so --memory 2g is recorded as
    // 2048.
    WorkerConfig config = new WorkerConfig(args.host(), port, webUIPort, workerMemory, args.cores(), shadedJarPath);

    // The store key joins host and bound port, for example worker1:7078.
    String itemId = args.host()+":"+port;

    try {
      // Any earlier entry under the same key, such as one left by a previous run on the same host
      // and port, is removed first so that putItem writes fresh data.
      if (workerStore.deleteItem(itemId)) {
        log.info("Deleted existing {}/{}", "/spark-workers", itemId);
      }
    } catch (ItemStoreException ise) {
      // just a cleanup step, so a failure here is only logged
      log.warn("Failed to delete: {}/{} due to: {}", "/spark-workers", itemId, ise);
    }

    try {
      // If this throws, the exception leaves init while the Spark worker started above keeps
      // running.
      workerStore.putItem(itemId, config);
    } catch (Exception e) {
      // fail fast if the worker cannot be registered
      log.error("Could not register our worker in Zookeeper: ", e);
      throw e; // very weird if this happens
    }
  }

  private String getWorkDir() {
    // The lookup order is spark.local.dir, then spark.io.tmpdir, then var.dir, then prepareVarDir.
    // prepareVarDir is evaluated as the default whenever var.dir is looked up, even when var.dir
    // is set. For example, with none of the keys set and a writable build subdirectory, the result
    // is <user.dir>/build/work.
    String varDir = config.getConfiguration().getString("spark.local.dir",
      config.getConfiguration().getString("spark.io.tmpdir", null));
    if (varDir == null) {
      varDir = config.getConfiguration().getString("var.dir", prepareVarDir());
    }
    File workDir = new File(varDir, "work");
    // Creates the directory and any missing parents; an existing directory is left as it is.
    workDir.mkdirs();
    return workDir.getAbsolutePath();
  }

  private String prepareVarDir() {
    String path = System.getProperty("user.dir");
    File userDir = new File(path);
    // A user.dir that is not a writable directory is returned as given, without being made
    // absolute.
    if (!userDir.isDirectory() || !userDir.canWrite()) {
      return path;
    }

    File buildDir = new File(userDir, "build");
    // A writable build subdirectory is preferred; otherwise the writable user.dir itself is used.
    if (buildDir.isDirectory() && buildDir.canWrite()) {
      return buildDir.getAbsolutePath();
    }

    return userDir.getAbsolutePath();
  }

  private String[] getArguments(String sparkUrl) {
    // The fixed options come first, then the optional --cores and --memory. The master URL is
    // always added last as the positional argument.
    List<String> args = Lists.newArrayList(
      "--host", config.getAppHostname(),
      "--port", String.valueOf(config.sparkWorkerPort.get()),
      "--webui-port", String.valueOf(config.sparkWorkerUIPort.get()),
      "--work-dir", getWorkDir());

    // -1 means unset. A deprecated key holding anything other than -1 overrides the newer key: new
    // key 2 and old key 4 give --cores 4. When both are -1, no --cores is passed and Spark uses
    // its own default.
    Integer cores = config.getInt("fusion.spark.worker.cores", -1);
    log.info("{} set to {}", "fusion.spark.worker.cores", cores);
    if (config.getConfiguration().containsKey(DEPRECATED_SPARK_WORKER_CORES)) {
      Integer dcores = config.getInt(DEPRECATED_SPARK_WORKER_CORES, -1);
      if (dcores != -1) {
        log.info("{} set to {}", DEPRECATED_SPARK_WORKER_CORES, dcores);
        cores = dcores;
      }
    }

    if (cores != -1) {
      log.info("Setting --cores arg value to {}", cores);
      args.add("--cores");
      args.add(Integer.toString(cores));
    }

    // Memory follows the same rule, with blank meaning unset. A non-blank deprecated value such as
    // 2g replaces the newer setting, and a null or blank result leaves out --memory.
    String mem = config.sparkWorkerMemory.get();
    log.info("{} set to {}", "fusion.spark.worker.memory", mem);
    if (config.getConfiguration().containsKey(DEPRECATED_SPARK_WORKER_MEMORY)) {
      String dmem = config.getString(DEPRECATED_SPARK_WORKER_MEMORY, null);
      if (dmem != null && !dmem.trim().isEmpty()) {
        log.info("{} set to {}", DEPRECATED_SPARK_WORKER_MEMORY, dmem);
        mem = dmem;
      }
    }

    if (mem != null && !mem.trim().isEmpty()) {
      log.info("Setting --memory arg value to {}", mem);
      args.add("--memory");
      args.add(mem);
    }

    args.add(sparkUrl);

    return args.toArray(new String[args.size()]);
  }
}
