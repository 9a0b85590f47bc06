/*
 * Runs Spark jobs from a long-lived driver that keeps one shared JavaSparkContext, created lazily
 * on the first submit and rebuilt whenever it has been stopped. submitJob takes contextLock and
 * gets the context through getSparkContext. That method builds a SparkConf from defaults,
 * discovered cluster resources, user configuration and system properties. The job then runs
 * asynchronously on the inherited executor service, and submitJob returns a response wrapping its
 * future. killSparkContext stops a context on a background thread, waits for the Spark environment
 * to clear and deletes the work directory; it runs on cluster changes, on an application-end
 * event, on close and when a stopped context is found. Lifecycle changes are posted as StateEvents
 * on the shared EventBus, and idleTime reports idleness from lastUseTime and activeJobsCount.
 */
package com.ixsadex.spark.client;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Singleton;
import com.jayway.awaitility.Awaitility;
import com.jayway.awaitility.core.ConditionTimeoutException;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.exec.JarUtil;
import com.ixsadex.apollo.exec.URLList;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.cluster.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.driver.SparkAvailableResources;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.worker.WorkerStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;
import org.apache.spark.SparkFirehoseListener;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerEvent;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Guice keeps a single instance, so the context, lock, counters and flags below are shared by
 * every caller of submitJob, close and idleTime.
 */
@Singleton
public class SparkClientLocal extends AbstractSparkClient implements IdleTracking {
  private static final Logger log = LoggerFactory.getLogger(SparkClientLocal.class);

  /**
   * Configuration key read on each submitJob; when true, the first submission sets
   * singleJobActive, so later submissions throw until close resets the flag.
   */
  public static final String SINGLE_JOB_MODE = "fusion.spark.single.job";

  protected final WorkerStore workerStore;
  /**
   * Volatile because the Spark listener, the cluster-change subscriber and job threads read it
   * outside contextLock; null before the first submit and after a close or a failed build.
   */
  protected volatile JavaSparkContext javaSparkContext;
  protected Timer timer;

  protected static final long EXPIRATION_CHECK = 30000;
  /**
   * Millisecond timestamp of the last job end or context creation; it starts at construction time,
   * so idleTime has a base before any job runs.
   */
  protected volatile long lastUseTime = System.currentTimeMillis();
  /**
   * Serialises context creation in submitJob with teardown in close.
   */
  protected Lock contextLock = new ReentrantLock();
  /**
   * Number of jobs currently inside their task; while it is above zero, idleTime reports 0.
   */
  protected AtomicInteger activeJobsCount = new AtomicInteger();

  /**
   * Jar URLs that printDiagnostics lists next to the current classpath when reporting a version
   * mismatch.
   */
  protected URLList urlSet;
  /**
   * When true, each job closes the whole client as it ends, and the application-end listener does
   * not report the end as an external kill.
   */
  protected boolean closeAfterExecution = false;

  /**
   * Re-read from the configuration each time a context is built, so these hold the values used for
   * the current context.
   */
  public float fractionAvailableCores;
  public float fractionAvailableMemory;
  public int expirationTime;

  /**
   * Set by submitJob from SINGLE_JOB_MODE and cleared only by close.
   */
  protected boolean singleJobActive = false;
  protected EventBus eventBus;

  private BlobClientResource blobClientResource = null;

  @Inject
  public SparkClientLocal(SparkDriverConfiguration sparkDriverConfiguration,
                          SparkMasterLocator sparkMasterLocator,
                          DefaultExecutorComponent executorComponent,
                          WorkerStore workerStore,
                          EventBus eventBus,
                          CuratorComponent curatorComponent) {

    super(executorComponent, sparkDriverConfiguration, curatorComponent, sparkMasterLocator, sparkDriverConfiguration.parallelism);
    this.workerStore = workerStore;
    // The work directory is fixed here because init cleans up its siblings and every context build
    // uses it as java.io.tmpdir and as the Spark local dir.
    sparkWorkDir = prepareWorkDir();
    this.eventBus = eventBus;

    // The subscriber only tears the context down; the next submitJob finds it stopped or missing
    // and builds a new one, recomputing resources for the changed cluster.
    this.eventBus.register(new DefaultSparkClusterRegistrar.ClusterChangeListener() {
      @Override
      @Subscribe
      public void clusterChange(DefaultSparkClusterRegistrar.ClusterChangeEvent event) {
        log.info("Cluster change event {}", event.toString());
        // DO NOT call close here, that merely closes the driver
        // (killing it will force closed driver to be restarted).
        // call kill spark context, because we still want the driver
        // to remain available to serve requests, but perform a new
        // job (performing setSparkResources).
        killSparkContext(getExistingSparkContext());
      }
    });
  }

  /**
   * Runs once the application is ready: it registers removal of this driver's work directory at
   * JVM exit, then removes stale directories left by earlier drivers.
   */
  @WhenReady
  public void init() {
    registerShutdownHook();
    cleanupPreviousWorkDirs();
  }

  /**
   * Scans the parent of sparkWorkDir for siblings named spark-workDir-<millis> and never touches
   * the current directory. A directory younger than 10 minutes is kept, and so is one whose
   * timestamp does not parse. An older one is deleted when it holds nothing but .so or .dll files,
   * and any one older than an hour is deleted regardless. Example: spark-workDir-abc fails
   * Long.parseLong and stays; a 20-minute-old directory holding a jar stays, but at 70 minutes it
   * goes.
   */
  protected void cleanupPreviousWorkDirs() {
    File workDir = new File(sparkWorkDir);
    File workDirParent = workDir.getParentFile();
    // With no parent directory there is nothing to scan, and listFiles would return null for a
    // non-directory.
    if (!workDirParent.isDirectory()) {
      return;
    }

    log.info("Looking for old work directories in "+workDirParent.getAbsolutePath()+" that should be deleted ...");
    List<File> toDelete = new LinkedList<>();
    for (File f : workDirParent.listFiles((dir, name) -> name.startsWith("spark-workDir-"))) {
      if (f.isDirectory() && !f.equals(workDir)) {
        long ts = 0L;
        try {
          // For spark-workDir-1234, split gives spark, workDir and 1234; a name without a third
          // part throws into the catch below.
          ts = Long.parseLong(f.getName().split("-")[2]);
          if (System.currentTimeMillis() - ts < 600000L) {
            continue; // less than 10 minutes old, keep it
          }
        } catch (Exception nfe) {
          log.info("Exception parsing time for Spark workDir {} - skipping with error {}", f.getName(), nfe.getMessage());
          continue;
        }

        // if that time is more than 10 minutes old, then either we don't have files in the dir or we have only
        // shared libraries from an unloaded jar / reference counting issue with native dlls
        if (f.list((dir, name) -> !name.endsWith(".so") && !name.endsWith(".dll")).length == 0) {
          toDelete.add(f);
        }

        // remove any dirs over an hour old
        if (ts > 0L && System.currentTimeMillis() - ts > 3600000) {
          toDelete.add(f);
        }
      }
    }

    log.info("Found " + toDelete.size()
            + " old work directories from previous drivers to clean-up: " + toDelete);
    // Each failure is logged on its own, so one undeletable directory does not stop the rest.
    for (File d : toDelete) {
      try {
        FileUtils.deleteDirectory(d);
      } catch (Exception ignore) {
        log.warn("Failed to delete old work directory "+d.getAbsolutePath()+" due to: "
                + ignore + "! Please delete this manually.");
      }
    }
  }

  /**
   * Deletion runs in a JVM shutdown hook. NoClassDefFoundError is caught because FileUtils may no
   * longer be loadable at that stage.
   */
  private void registerShutdownHook() {
    log.info("Registering shutdown hook for driver JVM");
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        log.info("Deleting workDir '" + sparkWorkDir + "'");
        try {
          File file = new File(sparkWorkDir);
          FileUtils.deleteQuietly(file);
          // deleteQuietly does not report failures; the plain delete is a second attempt, and it
          // can only remove a directory that is already empty.
          file.delete();
        } catch (java.lang.NoClassDefFoundError e) {
          log.warn("Could not delete workDir '"+sparkWorkDir+"', the FileUtils class is no longer available. " +
                  "You may need to delete this directory manually if it is not automatically cleaned up by Spark.");
        }
      }
    });
  }

  /**
   * Holds contextLock only while getting the context and queuing the job, not while the job runs,
   * so close waits for a submit in progress but not for running jobs.
   */
  @Override
  public <SC extends SparkJobConfig> SparkResponse submitJob(final SparkJob<SC> job) {
    // The check runs before the flag is re-read, so in single-job mode the first call passes and
    // sets it, and each later call throws until close clears it.
    if (singleJobActive) {
      throw new RuntimeException("single job is active and one job has already run!");
    }

    singleJobActive = config.getBoolean(SINGLE_JOB_MODE, false);

    // we lock the entire submit process until the job is running
    contextLock.lock();
    try {
      // MDC is thread-local, so these properties are filled here for logging during context
      // creation and again inside the task for the executor thread; each thread removes its own
      // copy in its finally block.
      SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_DRIVER_SERVICE_MDC_VALUE, null);
      MDC.put(SparkUtil.HOSTNAME_MDC_KEY, config.getAppHostname());

      final JavaSparkContext sc; // get the existing spark context or create one
      try {
        sc = getSparkContext(job);
      } catch (Exception sparkInitExc) {
        log.error("Error while creating spark context", sparkInitExc);
        throw new RuntimeException("Problem creating Spark Context", sparkInitExc);
      }

      // Combines job name and run id, so a job named index with run id 42 gets group index_42; the
      // same id goes into the returned response.
      final String groupId = job.getName()+"_"+job.getJobRunId();

      ListeningExecutorService jobs = getExecutorService();
      // The task runs on the inherited executor service; its result or failure reaches the caller
      // through this future.
      ListenableFuture<SparkJobResult> future = jobs.submit(() -> {
        // MDC context from client request
        SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_DRIVER_SERVICE_MDC_VALUE, null);
        MDC.put(SparkUtil.HOSTNAME_MDC_KEY, config.getAppHostname());
        // Counting starts inside the task, so a job still waiting in the queue does not hold
        // idleTime at 0.
        activeJobsCount.incrementAndGet();
        SparkSession.clearActiveSession(); // one this thread inherited may be of another context
        // Passing true for interruptOnCancel lets a cancel of this group interrupt the group's
        // running tasks.
        sc.setJobGroup(groupId, job.getJobConfig().getId(), true);
        try {
          SparkJobResult result = job.run(sc);
          // Tags the result with the id of the Spark application that ran it.
          result.addAdditionalProperty("applicationId", sc.sc().applicationId());
          return result;
        } catch (Throwable t) {
          log.error("Got an exception running job "+job.getJobConfig().getId()+". Exception: "+t);
          log.error("Spark application id for the job {}", sc.sc().applicationId());
          printDiagnostics(t);
          // Callable.call can throw only Exception, so an Error or other Throwable is wrapped; the
          // future then fails with it.
          if (t instanceof Exception) {
            throw (Exception)t;
          } else {
            throw new Exception(t);
          }
        } finally {
          // lastUseTime is updated before the count drops, so idleTime counts from the end of the
          // last job.
          lastUseTime = System.currentTimeMillis();
          activeJobsCount.decrementAndGet();
          // Tears down the whole client from the job's own thread once this job ends.
          if (closeAfterExecution)
            close();
          SparkUtil.removeMDCProperties();
        }
      });

      return new SparkResponseImpl(future, sc, groupId, job.getJobRunId(), job.getJobConfig(), config.getAppHostname());

    } finally {
      // Unlocking and MDC removal run whether or not context creation threw.
      contextLock.unlock();
      SparkUtil.removeMDCProperties();
    }
  }

  /**
   * Logs only when the root cause message contains 'unread block data'; any other throwable is
   * left alone, and the caller rethrows the original afterwards.
   */
  protected void printDiagnostics(final Throwable t) throws Exception {
    final Throwable root = Throwables.getRootCause(t);
    if (root.getMessage()!=null && root.getMessage().contains("unread block data")) {
      // found the magic error message, a mismatched jar version
      URLList currentClasspath = JarUtil.getClasspathUrls(Thread.currentThread().getContextClassLoader(), Collections.emptyList(), false);
      String sparkHome = getSparkHomeDiagnostics();
      log.error("'unread block data' error. This is usually caused by mismatched versions of Spark or" +
              " Hadoop libs on the classpath. Our classpath has: \n"+
              SparkUtil.getMatchLibsAsString(".*spark.*", currentClasspath) +
              SparkUtil.getMatchLibsAsString(".*hadoop.*", currentClasspath) +
              "\nThe jars we submitted to Spark included: \n" +
              SparkUtil.getMatchLibsAsString(".*spark.*", urlSet) +
              SparkUtil.getMatchLibsAsString(".*hadoop.*", urlSet) +
              ". \nPlease compare this with the versions in your Spark distribution "+
              (sparkHome != null ? " in "+sparkHome : ""));
    }
  }

  /**
   * Null when no context exists or the context has no Spark home set.
   */
  protected String getSparkHomeDiagnostics() {
    JavaSparkContext sc = getExistingSparkContext();
    return sc != null ? sc.getSparkHome().orNull() : null;
  }

  protected JavaSparkContext getExistingSparkContext() {
    return javaSparkContext;
  }

  /**
   * Returns the shared context and builds a new one only when none exists or the current one is
   * stopped; submitJob calls it under contextLock, so two builds do not overlap. The order of
   * steps matters: defaults, then resources, then user settings that skip excluded keys, then
   * subclass hooks, then JVM options appended from log and system-property settings. Each later
   * step adds to or overrides the earlier ones.
   */
  protected JavaSparkContext getSparkContext(SparkJob<?> job) throws Exception {
    JavaSparkContext sc = getExistingSparkContext();
    // if the context has been stopped then kill it off
    if (sc == null || sc.sc().isStopped()) {
      if (sc != null && sc.sc().isStopped()) {
        // Besides stopping, killSparkContext waits for the Spark environment to clear and removes
        // the work directory, which mkdirs below recreates.
        killSparkContext(sc); // double-check that we nuked it
        javaSparkContext = null;
      }
      String sparkMasterUrl = sparkMasterLocator.getMasterURL();
      log.debug("Found master URL as " + sparkMasterUrl);
      // setup local work dir
      new File(sparkWorkDir).mkdirs();
      // These system properties are JVM-wide, so every later temporary file and Spark local dir in
      // this driver lands in the work directory.
      System.setProperty("java.io.tmpdir", sparkWorkDir);
      System.setProperty("SPARK_LOCAL_DIRS", sparkWorkDir);
      SparkConf sparkConf = initSparkConf(sparkMasterUrl);

      // controls how much of the available cores/memory be used by the job
      fractionAvailableCores = config.coresFraction.get();
      fractionAvailableMemory = config.memoryFraction.get();

      // Resources are set before user configuration, and the exclude list below keeps user
      // settings from replacing spark.cores.max and spark.executor.memory.
      setSparkResources(sparkConf, sparkMasterUrl, workerStore, config, fractionAvailableCores, fractionAvailableMemory);

      // customize settings from JobConfig (changes override defaults)
      {
        // Keys holding computed resources, the master, jars, classpaths and JVM options are
        // skipped when user configuration is copied; the Java options are extended by appending
        // later instead.
        Set<String> excludes = new HashSet<>();
        excludes.add("spark.executor.memory");
        excludes.add("spark.cores.max");
        excludes.add("spark.jars");
        excludes.add("spark.executor.extraJavaOptions");
        excludes.add("spark.executor.extraClassPath");
        excludes.add("spark.driver.extraClassPath");
        excludes.add("spark.driver.extraJavaOptions");
        excludes.add("spark.master");
        excludes.add("spark.repl.local.jars");
        SparkUtil.setSparkProperties(sparkConf, config.getConfiguration(), excludes);
      }

      // override this to add a custom jar to the executor classpath
      sparkConf = customizeSparkConf(sparkConf, job);

      // Appended after the user settings, so the executor log option is added to the existing
      // value instead of being overwritten by it.
      configureLogFileForExecutor(sparkConf);

      // pass these system props on to the driver and executor JVMs
      addToSparkJavaOptionsFromSystemProperty("curator.zk.connect", sparkConf);
      addToSparkJavaOptionsFromSystemProperty("curator.namespace", sparkConf);
      addToSparkJavaOptionsFromSystemProperty("solr.zkhost", sparkConf);

      SparkUtil.setAuthConfigProperties(sparkConf, curatorComponent);

      // Only an unset or empty value gets the default of 25; a value the user supplied is kept.
      if (sparkConf.get("spark.sql.shuffle.partitions", "").isEmpty()) {
        sparkConf.set("spark.sql.shuffle.partitions", "25");
      }

      log.debug("Executor jvm args now: "+sparkConf.get("spark.executor.extraJavaOptions"));

      log.info("Spark conf: {}", sparkConf.toDebugString());

      try {
        // the jobs' own context, beside the local context of MLComponent's stages (whose conf allows
        // that); their SQL takes a session of it, not the stages' default session
        sc = new JavaSparkContext(sparkConf.set("spark.driver.allowMultipleContexts", "true"));
        SparkSession.clearDefaultSession();
        log.info("Spark application id: {}", sc.sc().applicationId());
        // When the system property names a jar, addFile ships it with the application so executors
        // can fetch it.
        String jarPath = System.getProperty(SparkClientProxy.BC_SYSTEM_PROPERTY);
        if (jarPath != null && !jarPath.isEmpty()) {
          log.debug("Adding Bounty castle provider to classpath");
          sc.addFile(jarPath);
        }

        customizeSparkContext(sc, job);

        // Registered before the context is published. On an application end not caused by
        // closeAfterExecution, it reports an external kill and tears down whatever context is
        // current, so the next submit builds a new one.
        sc.sc().addSparkListener(new SparkFirehoseListener() {
          @Override
          public void onEvent(SparkListenerEvent event) {
            log.debug("Spark event: "+event);
            // spark is shutting down, so we better restart
            if (!closeAfterExecution && event instanceof SparkListenerApplicationEnd) {
              eventBus.post(new StateEvent(StateEvent.Type.KILLED_APP_EXTERNAL));
              killSparkContext(getExistingSparkContext());
            }
          }
        });

        // make sure application jars are added to the context
        for (String jar : getCustomUserJars()) {
          sc.addJar(jar);
        }

        // The field is set only after every setup step succeeded, so a partly configured context
        // is never handed to other callers through it.
        javaSparkContext = sc;
        lastUseTime = System.currentTimeMillis(); // set this here too so that the create app time is tracked towards
                                                  // when the user can expect an idle notice to fire

        eventBus.post(new StateEvent(StateEvent.Type.NEW_APP));
      } catch (Exception | java.lang.Error e) {
        log.error("Exception while creating SparkContext");
        javaSparkContext = null;
        if (sc != null) {
          killSparkContext(sc);
        } else {
          log.error("Abnormal error while creating SparkContext. Shutting down the JVM. Exception \n {}", e);
          eventBus.post(new StateEvent(StateEvent.Type.FATAL_ERROR_SHUTDOWN));
        }

        throw e;
      }
    }

    return sc;
  }

  /**
   * Points executors at the log4j2 file under the app home when it exists; if it is missing, the
   * error is logged and no option is added.
   */
  protected void configureLogFileForExecutor(SparkConf sparkConf) {
    File log4jFile = SparkUtil.pathToConfigFile(config.getAppHomeDirectory().getAbsolutePath(),
                                             "spark-executor-log4j2.xml", "var", "spark-worker").toFile();
    if (log4jFile.isFile()) {
      appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions",
                        String.format("-Dlog4j.configurationFile=%s", log4jFile.toURI().toString()));
    } else {
      log.error("Cannot find executor log configuration file: " + log4jFile.getAbsolutePath());
    }
  }

  /**
   * Example: with curator.namespace set to ns, -Dcurator.namespace=ns is appended to both
   * spark.driver.extraJavaOptions and spark.executor.extraJavaOptions.
   */
  public static void addToSparkJavaOptionsFromSystemProperty(String property, SparkConf sparkConf) {
    String propValue = System.getProperty(property);
    if (propValue != null) {
      String prop = String.format("-D%s=%s", property, propValue);
      appendToSparkConf(sparkConf, "spark.driver.extraJavaOptions", prop);
      appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions", prop);
      log.debug("Added "+prop+" to "+"spark.driver.extraJavaOptions"+" and "+"spark.executor.extraJavaOptions");
    } else {
      log.warn("Expected '{}' system property not set!", property);
    }
  }

  /**
   * Joins with a space onto any existing value and trims, so -Da=1 on an unset key gives exactly
   * -Da=1, and on -Xmx1g gives -Xmx1g -Da=1. Duplicate options are not removed.
   */
  public static void appendToSparkConf(SparkConf sparkConf, String propName, String toAppend) {
    String existingConfValue = sparkConf.get(propName, "");
    log.trace("Appending '"+toAppend+"' to "+propName+", which is currently "+existingConfValue);
    existingConfValue += " "+toAppend;
    log.trace(propName+" is now "+existingConfValue);
    sparkConf.set(propName, existingConfValue.trim());
  }

  /**
   * Joins with the platform path separator and drops repeats while keeping first-occurrence order.
   * On a colon platform, a:b plus a becomes a:b:a and then a:b. When the key is unset, the new
   * path is stored as given without deduplication.
   */
  public static void appendPathToSparkConf(SparkConf sparkConf, String propName, String toAppend) {
    String existingConfValue = sparkConf.get(propName, "");
    log.trace("Appending path '" + toAppend + "' to " + propName + ", which is currently " + existingConfValue);
    if (existingConfValue.isEmpty()) {
      existingConfValue = toAppend;
    } else {
      existingConfValue += File.pathSeparator + toAppend;
      Set<String> elmSet = new LinkedHashSet<>();
      for (String path : existingConfValue.split(File.pathSeparator)) {
        elmSet.add(path);
      }
      existingConfValue = Joiner.on(File.pathSeparator).join(elmSet);
      log.trace(propName + " is now " + existingConfValue);
    }
    sparkConf.set(propName, existingConfValue.trim());
  }

  /**
   * The app name carries the creation time formatted by DateUtils; defaults set here come before
   * user settings in getSparkContext, which can override them.
   */
  protected SparkConf initSparkConf(String sparkMasterUrl) throws Exception {
    SparkConf sparkConf = new SparkConf().setAppName("Fusion-"+ DateUtils.simpleFormat(System.currentTimeMillis())).
            setMaster(sparkMasterUrl);

    setConfigDefaults(sparkConf, config, sparkWorkDir);

    return sparkConf;
  }

  /**
   * Static, so it needs no client instance; local mode is detected from a master URL starting with
   * local. Cores are set before memory, and setMaxCores also derives spark.default.parallelism
   * from the chosen core count.
   */
  public static void setSparkResources(SparkConf sparkConf,
                                String sparkMasterUrl,
                                WorkerStore workerStore,
                                SparkDriverConfiguration config,
                                Float fractionAvailableCores,
                                Float fractionAvailableMemory)
          throws Exception
  {
    // this applies to both local and cluster mode
    boolean localMode = sparkMasterUrl.startsWith("local");
    if (!localMode && !workerStore.getItems().isEmpty())
      log.debug("Found {} workers", workerStore.getItems().size());

    // discover resources available to this Spark cluster so we can customize settings
    SparkAvailableResources available =
            SparkAvailableResources.compute(sparkMasterUrl, config, workerStore);
    log.debug("Available Spark cluster resources: " + available);

    setMaxCores(available, sparkConf, fractionAvailableCores);
    setExecutorMemory(available, sparkConf, fractionAvailableMemory, config.minMemoryInMB.get());
    logSparkResourceAllocation(available, sparkConf, localMode, workerStore.getItems().size());
  }

  private static void logSparkResourceAllocation(SparkAvailableResources available, SparkConf sparkConf, boolean localMode, int numWorkers) {
    String memory = sparkConf.get("spark.executor.memory", "(unset)");
    String cores = sparkConf.get("spark.cores.max", "(unset)");
    String parallelism = sparkConf.get("spark.default.parallelism", "(unset)");
    StringBuilder sb = new StringBuilder("Starting spark job using ").
            append(cores).append(" cores with parallelism ").
            append(parallelism).append(" and ").append(memory).
            append(" memory. Total available resources ");
    if (localMode) {
      sb.append("(local mode)");
    } else {
      sb.append(" on the cluster (across ").append(numWorkers).append(" workers)");
    }
    sb.append(" is ").append(available.toString());
    log.info(sb.toString());
  }

  /**
   * Sets the executor memory from the configured or available executor memory, scaled by the given fraction.
   */
  public static void setExecutorMemory(SparkAvailableResources available, SparkConf sparkConf,
                                 float fractionAvailableMemory, long executorMinMemoryMB)
  {
    // Values are bytes, since the MB minimum is multiplied by 1024*1024 for the comparison. A
    // configured executor memory is preferred over the discovered one; with neither configured and
    // a fraction above 1, nothing is set. Example: 4294967296 discovered bytes, fraction 0.5 and a
    // 512 MB minimum give 2147483648. A fraction of 0.1 gives 429496730, which is raised to the
    // 536870912 minimum.
    String memory = null;
    if (available.configuredExecutorMemory > 0  || fractionAvailableMemory <= 1.0f) {
      long maxMem = (available.configuredExecutorMemory > 0) ? available.configuredExecutorMemory : available.executorMemory;
      long mem = Math.round((double) maxMem * (double) fractionAvailableMemory); // fractional memory per executor
      if (mem < executorMinMemoryMB * 1024 * 1024)
        mem = executorMinMemoryMB * 1024 * 1024;
      memory = SparkUtil.memoryToString(mem);
    }
    if (memory != null) {
      log.debug("- assigned executor memory: " + memory);
      sparkConf.set("spark.executor.memory", memory);
    }
  }

  /**
   * Sets spark.cores.max based on the configured or available cores in the Spark cluster,
   * and a default parallelism if none is configured.
   */
  protected static void setMaxCores(SparkAvailableResources available, SparkConf sparkConf, float fractionAvailableCores) {
    // Without a configured core count and with a fraction of 1 or more, the discovered total is
    // used unchanged. Otherwise the chosen base is scaled, rounded and kept at no less than 1.
    // Example: 8 cores at 0.5 give 4, and without a user parallelism that yields max(12, 24) = 24.
    // 8 cores at 0.05 round to 0 and become 1. 40 cores at fraction 1 give parallelism 80.
    String cores = String.valueOf(available.totalCores);
    if (available.configuredTotalCores > 0 || fractionAvailableCores < 1) {
      long maxCores = (available.configuredTotalCores > 0) ? available.configuredTotalCores : available.totalCores;
      long numCores = Math.round(maxCores * fractionAvailableCores);
      if (numCores < 1) numCores = 1;
      cores = String.valueOf(numCores);
    }
    if (cores != null) {
      log.debug("- assigned application cores: " + cores);
      sparkConf.set("spark.cores.max", cores);

      if (!sparkConf.contains("spark.default.parallelism")) {
        // user has not configured parallelism, so set a sensible initial profile
        int numCores = Integer.parseInt(cores);
        int multiplier = (numCores > 16) ? 2 : 3; // higher multiplier for fewer cores
        int parallelism = Math.max(numCores * multiplier, 24);
        log.debug("- parallelism: " + parallelism);
        sparkConf.set("spark.default.parallelism", String.valueOf(parallelism));
      } else {
        log.debug("- parallelism: " + sparkConf.get("spark.default.parallelism"));
      }
    }
  }

  /**
   * Sets default config in the SparkConf.
   * These settings can be over-ridden by config overrides supplied at runtime.
   */
  protected void setConfigDefaults(SparkConf sparkConf, SparkDriverConfiguration config, String sparkWorkDir) throws IOException {

    // Executors get the driver's work directory path as java.io.tmpdir; later user configuration
    // can override any key set here except the excluded ones, such as the executor Java options.
    log.debug("Executor jvm args starting out as: "+sparkConf.get("spark.executor.extraJavaOptions"));
    appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions", "-Djava.io.tmpdir="+sparkWorkDir);

    // Spark conf defaults
    sparkConf.set("spark.sql.warehouse.dir", sparkWorkDir);

    // explicitly set host the driver is running on
    sparkConf.set("spark.driver.host", config.getAppHostname());

    sparkConf.set("spark.scheduler.mode", config.sparkSchedulerMode.get());
    sparkConf.set("spark.dynamicAllocation.enabled", String.valueOf(config.sparkDynamicAllocEnabled.get()));
    sparkConf.set("spark.shuffle.service.enabled", String.valueOf(config.sparkShuffleServiceEnabled.get()));
    sparkConf.set("spark.dynamicAllocation.executorIdleTimeout", String.valueOf(config.sparkExecutorIdleTimeout.get()));
    sparkConf.set("spark.dynamicAllocation.initialExecutors", String.valueOf(config.sparkDynamicAllocInitialExecutors.get()));
    sparkConf.set("spark.eventLog.enabled", String.valueOf(config.sparkEventLogEnabled.get()));
    sparkConf.set("spark.eventLog.dir", prepareEventLogDir());
    sparkConf.set("spark.eventLog.compress", String.valueOf(config.sparkEventlogCompress.get()));
    sparkConf.set("spark.logConf", String.valueOf(config.sparkLogConf.get()));

    sparkConf.set("spark.task.maxFailures", String.valueOf(config.maxTaskFailures.get()));

    // Disable converting dataframe columns to lowercase
    sparkConf.set("spark.sql.caseSensitive", String.valueOf(config.sparkSqlCaseSensitive.get()));

    SparkUtil.setSerializerProperties(sparkConf);

    setHadoopHome(sparkConf);
  }

  /**
   * Precedence: an existing spark.executorEnv.HADOOP_HOME is kept; otherwise the hadoop.home.dir
   * system property, then SparkUtil.getHadoopHome, then the apps/spark/hadoop directory under
   * apollo.home. A non-blank HADOOP_HOME environment variable ends the search without setting the
   * executor value.
   */
  protected void setHadoopHome(SparkConf sparkConf) {
    // check for HADOOP_HOME
    String fusionHome = config.getString("apollo.home", "");

    // set executorEnv.HADOOP_HOME only if needed and we can figure out where it is
    String exeHadoopHome = null;
    try {
      // Any failure reading the key is swallowed, so the search below runs as if the key were
      // unset.
      exeHadoopHome = sparkConf.get("spark.executorEnv.HADOOP_HOME", null);
    } catch (Exception ignore) {}

    if (exeHadoopHome == null) {
      String hadoopHome = System.getProperty("hadoop.home.dir");
      if (hadoopHome != null) {
        sparkConf.set("spark.executorEnv.HADOOP_HOME", hadoopHome);
      } else {
        hadoopHome = SparkUtil.getHadoopHome(config);
        if (hadoopHome != null) {
          sparkConf.set("spark.executorEnv.HADOOP_HOME", hadoopHome);
        } else {
          hadoopHome = System.getenv("HADOOP_HOME");
          if (hadoopHome == null || hadoopHome.trim().isEmpty()) {
            File hadoopHomeDir = Paths.get(fusionHome, "apps/spark/hadoop").toFile();
            if (hadoopHomeDir.isDirectory()) {
              hadoopHome = hadoopHomeDir.getAbsolutePath();
              log.debug("The 'hadoop.home.dir' is not set! Setting 'spark.executorEnv.HADOOP_HOME' to: " + hadoopHome);
              sparkConf.set("spark.executorEnv.HADOOP_HOME", hadoopHome);
              // Also sets hadoop.home.dir for this JVM, so later calls take the system-property
              // branch.
              System.setProperty("hadoop.home.dir", hadoopHome);
            } else {
              log.warn("The 'hadoop.home.dir' system property and the HADOOP_HOME environment variable not found!" +
                      " Cannot set 'spark.executorEnv.HADOOP_HOME' because expected directory '" +
                      hadoopHomeDir.getAbsolutePath() + "' was not found either!");
            }
          }
        }
      }
    }
  }

  /**
   * The blob client is created once, under the instance lock; the jar lookup runs outside it, and
   * getSparkContext adds each returned jar to a new context.
   */
  protected List<String> getCustomUserJars() throws Exception {
    // lazy init of the blob client resource
    synchronized (this) {
      if (blobClientResource == null) {
        ZKConnection zkConn = FusionClient.getZKConnection(curatorComponent);
        log.debug("Looking up BlobClientResource using zkConnection: {}", zkConn);
        blobClientResource = FusionClient.clientFor(zkConn, BlobClientResource.class);
      }
    }
    return SparkClientSupport.getCustomJarsFromBlobStore(blobClientResource, getSparkVarDir());
  }

  /**
   * Augment the SparkConf with any other properties needed by custom subclasses.
   */
  protected SparkConf customizeSparkConf(SparkConf initial, SparkJob<?> job) {
    return initial;
  }

  protected void customizeSparkContext(JavaSparkContext jsc, SparkJob<?> job) {
    // noop - subclasses can override to customize configuration of the SC
  }

  /**
   * Takes contextLock, so it cannot interleave with a context build in submitJob. shutdownNow
   * interrupts running jobs and the queue is cleared; then the context is killed, the timer
   * cancelled and single-job mode reset. CLOSED is posted after the lock is released.
   */
  @Override
  public void close() throws IOException {
    log.info("Closing "+this);
    contextLock.lock();
    try {

      if (executingJobs != null) {
        executingJobs.shutdownNow();
        workQueue.clear();
      }

      if (javaSparkContext != null) {
        killSparkContext(javaSparkContext);
      }

      javaSparkContext = null;

      stopTimer();

      singleJobActive = false;
    } finally {
      if (javaSparkContext != null && javaSparkContext.sc().isStopped()) {
        javaSparkContext = null;
      }
      contextLock.unlock();
    }

    eventBus.post(new StateEvent(StateEvent.Type.CLOSED));
  }

  /**
   * The field is cleared after cancel, so a second call does nothing.
   */
  protected void stopTimer() {
    if (timer!= null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Stops a context in three stages: a background thread calls stop, this thread sleeps one
   * second, then it polls every second until SparkEnv.get() is null. If the context still does not
   * report stopped, FATAL_ERROR_SHUTDOWN is posted and the work directory is left alone; otherwise
   * the directory is deleted and KILLED_APP is posted. Null input does nothing.
   */
  protected void killSparkContext(final JavaSparkContext jsc) {
    if (jsc != null) {
      boolean stopOk = false;
      if (!jsc.sc().isStopped()) {
        try {

          // stop runs on its own thread, so a hanging stop cannot block the caller beyond the
          // bounded wait below.
          final Thread bg = new Thread() {
            public void run() {
              try {
                log.debug("- initiating SC.stop...");
                jsc.stop();
                log.debug("- SC.stop done.");
              } catch (Exception exc) {
                // An interrupt ends the thread quietly; other failures are rethrown on the
                // background thread only, so the caller never sees them and relies on the checks
                // that follow.
                if (exc instanceof InterruptedException) {
                  if (log.isDebugEnabled())
                    log.debug(Thread.currentThread().getName() + " got interrupted: " + exc, exc);
                  return;
                }

                if (exc instanceof RuntimeException) {
                  throw (RuntimeException) exc;
                } else {
                  throw new RuntimeException(exc);
                }
              }
            }
          };

          bg.start();
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ie) {
            // The interrupt is swallowed and the method goes on to the wait.
            Thread.interrupted();
          }

          // Means only that the stop thread was started, not that stop finished; it selects the
          // longer wait below.
          stopOk = true;

        } catch (Exception e) {
          log.warn("Error encountered when closing " + jsc +
                  " - may require application restart: " + e, e);
        }
      }

      log.info("- waiting for stop to complete...");
      int timeout = 30;
      try {
        if (stopOk) {
          // wait just past spark.rpc.askTimeout
          timeout = jsc.sc().getConf().getInt("spark.rpc.askTimeout", 120);
          timeout += (timeout / 10);
        }

        log.info("Waiting up to "+timeout+" secs to see that the SparkContext is actually stopped fully.");
        Awaitility.await().atMost(timeout, TimeUnit.SECONDS).pollInterval(1, TimeUnit.SECONDS).until(new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
            // The condition is JVM-wide: it waits until no Spark environment is registered at all,
            // not only for this context.
            return SparkEnv.get() == null;
          }
        });
      } catch (ConditionTimeoutException cte) {
        // A timeout is only logged; the final isStopped check decides the outcome.
        log.error("Failed to shut down old SparkContext cleanly after waiting " + timeout + " secs... will try to proceed though.");
      }

      boolean isStopped = false;
      try {
        // A failing check counts as not stopped and leads to the fatal path.
        isStopped = jsc.sc().isStopped();
      } catch (Exception e) {
        log.warn("Error when checking if SparkContext is stopped, assuming it is not.", e);
      }

      // Returning here skips both the work directory deletion and the KILLED_APP event.
      if (!isStopped) {
        log.error("Error during stop SparkContext, and it's not reporting as stopped, so proceeding with abnormal shutdown behavior by killing this JVM!");
        eventBus.post(new StateEvent(StateEvent.Type.FATAL_ERROR_SHUTDOWN));
        return;
      }

      log.info("Successfully shut down "+jsc+". Removing workDir "+sparkWorkDir);

      // The work directory belongs to the whole driver, so killing a context removes it;
      // getSparkContext recreates it with mkdirs before the next build.
      if (sparkWorkDir != null) {
        File wd = new File(sparkWorkDir);
        if (wd.exists()) {
          try {
            FileUtils.deleteDirectory(wd);
          } catch (Exception e) {
            log.warn("Error deleting workDir "+wd+", ignoring...", e);
          }
        }
      }

      eventBus.post(new StateEvent(StateEvent.Type.KILLED_APP));
    }
  }


  /**
   * Returns 0 while any job runs; otherwise the milliseconds since the last job ended or the
   * context was created. A job that ended 5000 ms ago with none running gives about 5000.
   */
  @Override
  public long idleTime() {
    if (activeJobsCount.get() > 0) {
      return 0l;
    }
    return System.currentTimeMillis() - lastUseTime;
  }

}
