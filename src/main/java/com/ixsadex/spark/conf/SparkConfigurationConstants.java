/*
 * Collects the string keys under which Spark settings and this program's own settings are looked
 * up or written, so callers share one spelling per setting instead of repeating literals. Every
 * member is a public static final constant with no behavior. Keys starting with spark. follow
 * Spark's dotted naming, while the rest use a prefix of this program. One member,
 * BUCKET_SIZE_DEFAULT_LIMIT, is a number rather than a key. Changing a string value changes which
 * setting every caller reads or writes, and values already stored under the old key are no longer
 * found through the constant.
 */
package com.ixsadex.spark.conf;

public class SparkConfigurationConstants {
  public static final String SPARK_HOME = "spark.home";
  /**
   * Spark reads spark.executorEnv.<NAME> as an environment variable to set on executors, so this
   * key sets HADOOP_HOME there, unlike SPARK_HOME, which names a plain property.
   */
  public static final String HADOOP_HOME_SPARK = "spark.executorEnv.HADOOP_HOME";

  public static final String SPARK_MASTER_URL = "spark.master.url";

  /**
   * From here through SPARK_MAX_LAUNCHER_JOBS the master and worker port, memory, core and
   * launcher keys use the program's own prefix despite their SPARK_ constant names.
   */
  public static final String SPARK_MASTER_PORT = "fusion.spark.master.port";

  public static final String SPARK_MASTER_WEBUI_PORT = "fusion.spark.master.webui.port";

  public static final String SPARK_WORKER_PORT = "fusion.spark.worker.port";

  public static final String SPARK_WORKER_WEBUI_PORT = "fusion.spark.worker.webui.port";

  public static final String SPARK_WORKER_MEMORY = "fusion.spark.worker.memory";

  public static final String SPARK_WORKER_CORES = "fusion.spark.worker.cores";

  public static final String SPARK_MAX_LAUNCHER_JOBS = "fusion.spark.max.launcher.jobs";

  /**
   * Spark's driver, block manager and shuffle service port keys, kept next to each other because
   * they all fix network ports.
   */
  public static final String SPARK_DRIVER_PORT = "spark.driver.port";

  public static final String SPARK_BLOCKMANAGER_PORT = "spark.blockManager.port";

  public static final String SPARK_SHUFFLE_SERVICE_PORT = "spark.shuffle.service.port";

  /**
   * Worker cleanup, UI retention and timeout keys; the constants hold only names, and the expected
   * units live with whatever reads them.
   */
  public static final String SPARK_WORKER_CLEANUP_ENABLED = "spark.worker.cleanup.enabled";

  public static final String SPARK_WORKER_CLEANUP_APPDATA_TTL = "spark.worker.cleanup.appDataTtl";

  public static final String SPARK_WORKER_UI_RETAINED_DRIVERS = "spark.worker.ui.retainedDrivers";

  public static final String SPARK_WORKER_TIMEOUT = "spark.worker.timeout";

  /**
   * Program-specific driver keys for extra JVM arguments and for killing the driver on
   * out-of-memory, sitting among Spark keys but using the program prefix.
   */
  public static final String FUSION_SPARK_DRIVER_JVM_ARGS = "fusion.spark.driver.jvmArgs";

  public static final String KILL_DRIVER_ON_OOM = "fusion.spark.driver.killOnOOM";

  /**
   * Despite its name this constant holds the recovery-mode key; the two ZooKeeper keys after it
   * give the URL and directory that this mode uses when it is set to ZooKeeper.
   */
  public static final String SPARK_DEPLOY_MODE = "spark.deploy.recoveryMode";

  public static final String SPARK_DEPLOY_ZOOKEEPER_URL = "spark.deploy.zookeeper.url";

  public static final String SPARK_DEPLOY_ZOOKEEPER_DIR = "spark.deploy.zookeeper.dir";

  public static final String SPARK_UI_RETAINED_JOBS = "spark.ui.retainedJobs";

  public static final String SPARK_DEPLOY_RETAINED_APPS = "spark.deploy.retainedApplications";

  public static final String SPARK_DEPLOY_RETAINED_DRIVERS = "spark.deploy.retainedDrivers";

  public static final String SPARK_HISTORY_FS_CLEANER_ENABLED = "spark.history.fs.cleaner.enabled";

  public static final String SPARK_HISTORY_FS_CLEANER_MAXAGE = "spark.history.fs.cleaner.maxAge";

  /**
   * Dynamic allocation keys; in Spark, dynamic allocation on a standalone cluster usually also
   * needs SPARK_SHUFFLE_SERVICE_ENABLED below.
   */
  public static final String SPARK_DYNAMIC_ALLOCATION_ENABLED = "spark.dynamicAllocation.enabled";

  public static final String SPARK_DYNAMIC_ALLOCATION_INITIAL_EXECUTORS = "spark.dynamicAllocation.initialExecutors";

  public static final String SPARK_DYNAMIC_ALLOCATION_EXECUTOR_IDLE_TIMEOUT = "spark.dynamicAllocation.executorIdleTimeout";

  public static final String SPARK_SHUFFLE_SERVICE_ENABLED = "spark.shuffle.service.enabled";

  public static final String SPARK_DRIVER_HOST = "spark.driver.host";

  public static final String SPARK_DRIVER_MEMORY = "spark.driver.memory";

  public static final String SPARK_SCHEDULER_MODE = "spark.scheduler.mode";

  public static final String SPARK_EVENTLOG_ENABLED = "spark.eventLog.enabled";

  public static final String SPARK_EVENTLOG_DIR = "spark.eventLog.dir";

  public static final String SPARK_EVENTLOG_COMPRESS = "spark.eventLog.compress";

  public static final String SPARK_LOGCONF = "spark.logConf";

  public static final String SPARK_DRIVER_PARALLELISM = "spark.driver.parallelism";

  /**
   * Holds the same string as SPARK_RPC_ASKTIMEOUT, so both constants address one setting and a
   * write through either is seen through the other.
   */
  public static final String SPARK_RPC_TIMEOUT = "spark.rpc.askTimeout";

  public static final String SPARK_RPC_NUMRETRIES = "spark.rpc.numRetries";

  public static final String SPARK_RPC_RETRY_WAIT = "spark.rpc.retry.wait";

  public static final String SPARK_RPC_ASKTIMEOUT = "spark.rpc.askTimeout";

  public static final String SPARK_NETWORK_TIMEOUT = "spark.network.timeout";

  public static final String SPARK_DEFAULT_PARALLELISM = "spark.default.parallelism";

  public static final String SPARK_EXECUTOR_MEMORY = "spark.executor.memory";

  public static final String SPARK_TASK_MAX_FAILURES = "spark.task.maxFailures";

  public static final String SPARK_CORES_MAX = "spark.cores.max";

  /**
   * Program-prefixed keys for driver identity, start timeout, core and memory fractions, minimum
   * executor memory and idle time.
   */
  public static final String SPARK_DRIVER_ID = "fusion.spark.driver.id";

  public static final String SPARK_DRIVER_START_TIMEOUT = "fusion.spark.driver.startTimeout";

  public static final String CORES_FRACTION = "fusion.spark.cores.fraction";

  public static final String MEMORY_FRACTION = "fusion.spark.executor.memory.fraction";

  public static final String MIN_MEMORY = "fusion.spark.executor.memory.min";

  public static final String IDLE_TIME = "fusion.spark.idleTime";

  public static final String SPARK_UI_ENABLED = "spark.ui.enabled";

  public static final String SPARK_DRIVER_ALLOW_MULTIPLE_CONTEXTS = "spark.driver.allowMultipleContexts";

  public static final String SPARK_REPL_CLASSDIR = "spark.repl.classDir";

  public static final String FUSION_SPARK_CLIENT_SCRIPTED = "fusion.spark.client.scripted";

  /**
   * SQL service keys, including credentials; the user and pass constants only name where those
   * values are stored and hold no secret themselves.
   */
  public static final String SQL_API_BASE = "fusion.sql.api.base.url";
  public static final String SQL_FUSION_USER = "fusion.sql.user";
  public static final String SQL_FUSION_PASS = "fusion.sql.pass";
  public static final String SQL_FUSION_REALM = "fusion.sql.realm";
  public static final String SQL_CORES = "fusion.sql.cores";
  public static final String SQL_EXECUTOR_CORES = "fusion.sql.executor.cores";
  public static final String SQL_MEMORY = "fusion.sql.memory";
  public static final String SQL_DEFAULT_SHUFFLE_PARTITIONS = "fusion.sql.default.shuffle.partitions";
  public static final String SQL_SOLR_ZK = "fusion.sql.solr.zk";
  public static final String SQL_SINGLE_SESSION = "fusion.sql.single.session";
  public static final String SQL_DRIVER_UI_PORT = "fusion.sql.driver.uiport";
  public static final String SQL_MAX_NO_LIMIT_THRESHOLD = "fusion.sql.max.no.limit.threshold";
  public static final String SQL_MAX_CACHE_ROWS = "fusion.sql.max.cache.rows";
  public static final String SQL_BUCKET_SIZE_LIMIT_THRESHOLD = "fusion.sql.bucket_size_limit.threshold";
  /**
   * The only member that is not a String: a long of 30,000,000 placed beside the bucket size limit
   * key, a value rather than a property name.
   */
  public static final long BUCKET_SIZE_DEFAULT_LIMIT = 30_000_000L;
  public static final String SQL_DYNAMIC_ALLOCATION_ENABLED = "fusion.sql.dynamicAllocationEnabled";
  public static final String SQL_JSON_FACET_LIMIT = "fusion.sql.json_facet_limit";
  public static final String SQL_ENABLE_LOCAL_MODE_UI = "fusion.sql.enable.local.mode.ui";
  public static final String SQL_MAX_SCAN_ROWS = "fusion.sql.max_scan_rows";
  public static final String SQL_SAMPLE_JOIN_THRESHOLD = "fusion.sql.join_sample_threshold";
  public static final String SQL_HIVE_TRANSPORT_MODE = "fusion.sql.transport.mode";

  /**
   * Spark-side keys that mirror several SQL_ keys above by name, such as executor cores, shuffle
   * partitions and single-session mode.
   */
  public static final String SPARK_EXECUTOR_CORES = "spark.executor.cores";
  public static final String SPARK_SQL_SHUFFLE_PARTITIONS = "spark.sql.shuffle.partitions";
  public static final String SPARK_SQL_THRIFT_SERVER_SINGLE_SESSION = "spark.sql.hive.thriftServer.singleSession";
  public static final String SPARK_SQL_CASE_SENSITIVE = "spark.sql.caseSensitive";
  /**
   * Spark keeps extraJavaOptions and extraClassPath separately for driver and executor, so setting
   * only the driver key leaves executors unchanged.
   */
  public static final String SPARK_DRIVER_EXTRA_JAVA_OPTIONS = "spark.driver.extraJavaOptions";
  public static final String SPARK_DRIVER_EXTRA_CLASSPATH = "spark.driver.extraClassPath";
  public static final String SPARK_EXECUTOR_EXTRA_JAVA_OPTIONS = "spark.executor.extraJavaOptions";
  public static final String SPARK_EXECUTOR_EXTRA_CLASSPATH = "spark.executor.extraClassPath";
  public static final String SPARK_SERIALIZER = "spark.serializer";
  public static final String SPARK_IO_TMPDIR = "spark.io.tmpdir";
  public static final String SPARK_LOCAL_DIR = "spark.local.dir";
  public static final String FUSION_SPARK_ENABLE_EXPERIMENTAL_JOBS = "fusion.spark.enable.experimental.jobs";
}
