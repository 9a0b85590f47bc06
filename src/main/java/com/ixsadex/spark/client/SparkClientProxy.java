package com.ixsadex.spark.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.common.models.jobs.JobExecutionErrorView;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.SparkDriverLocator;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.driver.DriverExitMessage;
import com.ixsadex.spark.driver.IDLE;
import com.ixsadex.spark.driver.JavaMethod;
import com.ixsadex.spark.driver.SERVER_EXITED;
import com.ixsadex.spark.driver.SerializationMethod;
import com.ixsadex.spark.driver.ShutdownCause;
import com.ixsadex.spark.driver.SparkComputeJobWrapper;
import com.ixsadex.spark.driver.SparkDriverUtils;
import com.ixsadex.spark.driver.SparkJobWrapper;
import com.ixsadex.spark.job.SparkJob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.IgniteEvents;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterGroupEmptyException;
import org.apache.ignite.compute.ComputeTaskFuture;
import org.apache.ignite.events.EventType;
import org.apache.ignite.events.JobEvent;
import org.apache.ignite.events.TaskEvent;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgniteInClosure;
import org.apache.ignite.lang.IgnitePredicate;
import org.apache.spark.launcher.FusionSparkLauncher;
import org.apache.spark.launcher.SparkAppHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.zeroturnaround.process.JavaProcess;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;

/**
 * A Spark client implementation that forwards methods to a remote Java driver with a Spark context, and monitors the
 *  status of the job/response.
 */
@Singleton
public class SparkClientProxy extends AbstractLaunchingSparkClient {

  private static final transient Logger log = LoggerFactory.getLogger(SparkClientProxy.class);

  public static final String RUN_SPARK_DRIVER = "runSparkDriver";

  protected ShutdownHookProcessDestroyer destroyer = new ShutdownHookProcessDestroyer();

  public static String BC_SYSTEM_PROPERTY = "BC_JAR_PATH";

  protected final ObjectMapper mapper;

  protected final SparkDriverConfiguration sparkDriverConfiguration;

  private final SparkDriverLocator sparkDriverLocator;

  private final IgniteSparkJobMonitor igniteJobMonitor;

  private final SparkProxyLauncherFactory sparkProxyLauncherFactory;

  private final EventBus eventBus;

  private final ConcurrentMap<String,DriverInfo> driverProcesses;

  private InterProcessMutex globalStartDriverLock;

  private static final String mutexPath = "/locks/spark-driver";
  private final Ignite ignite;

  /**
   * Broadcast to driver nodes to test readiness. setDriverReadyTask can replace it.
   */
  private IgniteCallable<Boolean> driverReadyTask = SparkDriverUtils::initialized;

  // Currently just a single jvm is supported
  private static SparkClientProxy instance;
  private final ExecutorService listenerExecutor;

  @Inject
  /**
   * Primary constructor. All args provided by injector
   */
  public SparkClientProxy(ObjectMapper mapper,
                          SparkDriverConfiguration configuration,
                          EventBus eventBus,
                          Ignite ignite,
                          CuratorComponent curatorComponent,
                          DefaultExecutorComponent executorComponent,
                          SparkMasterLocator sparkMasterLocator,
                          SparkDriverLocator sparkDriverLocator,
                          SparkProxyLauncherFactory sparkProxyLauncherFactory)
  {
    super(executorComponent, configuration, curatorComponent, sparkMasterLocator, configuration.parallelism);

    this.sparkDriverConfiguration = configuration;
    this.sparkDriverLocator = sparkDriverLocator;
    this.mapper = mapper;
    this.eventBus = eventBus;
    this.sparkProxyLauncherFactory = sparkProxyLauncherFactory;
    this.ignite = ignite;
    this.igniteJobMonitor = new IgniteSparkJobMonitor(ignite);

    // Cached pool, so blocking removal listeners do not wait for one another.
    listenerExecutor = executorComponent.newCachedThreadPool("spark-driver-listener-%d");

    // Job and task event listeners are registered at construction, before init runs.
    igniteJobMonitor.monitor();


    // We only formally track processes, and only the current instances' children,
    //  so bound the size of the cache to ensure we're still collecting info on them
    //  if too many processes startup in a short window of time.
    final Cache<String,DriverInfo> c = CacheBuilder.newBuilder()
            .maximumSize(10L)
            .build();

    // At most 10 drivers are tracked, and Guava may evict before exactly 10. An evicted driver is
    // no longer killed by close or killDriverProcess, and its exit messages are logged as unknown.
    driverProcesses = c.asMap();
    // The static field keeps the last constructed instance, and StartDriverTask reaches it through
    // getInstance on whichever node runs the task.
    this.instance = this;
    log.info("Created new SparkClientProxy");
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) {
    log.info("Initializing new SparkClientProxy");
    // The lock exists only after this runs, so ensureDriverRunning and submitJob must not be
    // called before init.
    globalStartDriverLock = new InterProcessMutex(curatorComponent.get(), mutexPath);

    // Messages other than DriverExitMessage are ignored. Returning true keeps the subscription,
    // and returning false would end it after the first message.
    ignite.message(SparkDriverUtils.driverCluster(ignite)).localListen("fusion-spark-driver", (IgniteBiPredicate<UUID, Object> & Serializable) (uuid, event) -> {
      if (event instanceof DriverExitMessage) {
        DriverExitMessage msg = (DriverExitMessage) event;
        log.debug("Received shutdown message from driver " + msg.id() + ". Shutdown cause: " + msg.cause());
        // The exit cause is recorded by the sending node's consistent id, so it reaches a
        // DriverInfo only when that id equals the driverId key stored by startDriver.
        markDriverExit(ignite.cluster().node(uuid).consistentId().toString(), msg.cause());
      }
      // Keep listening
      return true;
    });
  }

  private void markDriverExit(String driverId, ShutdownCause cause) {
    if (!driverProcesses.containsKey(driverId)) {
      log.debug("Got a shutdown event for driver {}, but we don't know that driver", driverId);
    } else {
      driverProcesses.get(driverId).setShutdownCause(cause);
      // Only IDLE counts as expected. Other causes are recorded but still logged as unexpected
      // terminations.
      if (cause.equals(IDLE.instance())) {
        driverProcesses.get(driverId).setExpectedShutdown(true);
      }

    }
  }

  /**
   * @see SparkClient#submitJob(SparkJob)
   */
  @Override
  public <SC extends SparkJobConfig> SparkClient.SparkResponse submitJob(SparkJob<SC> job) {
    log.info("Executing job " + job.getName() + " (" + job.getJobRunId() + ")");
    SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, null);
    // Needed for monitoring activities
    MDC.put(SparkUtil.HOSTNAME_MDC_KEY, config.getAppHostname());
    try {
      final ClusterGroup clusterGroup = getDriverGroup();
      // If no spark driver is found for the given driver node, then starts a new spark driver
      ensureDriverRunning(clusterGroup);
      //Gets an ignite instance to compute
      final IgniteCompute igniteCompute = ignite.compute(clusterGroup);
      // Wraps the SparkJob object with SparkComputeJobWrapper and SparkJobTask
      final ComputeTaskFuture<SparkJobResult> future = igniteCompute.executeAsync(new SparkJobTask(), wrapJob(job));

      // ProxySparkResponse stores a handle of the job and is responsible for monitoring it
      final ProxySparkResponse proxySparkResponse = new ProxySparkResponse(job.getJobRunId(), job.getJobConfig(), future);

      return proxySparkResponse;
    } catch (ClusterGroupEmptyException e) {
      log.error("Cluster group was empty when we tried to submit the job. Trying again");
      // There is no retry limit: each ClusterGroupEmptyException calls submitJob again, which
      // rechecks readiness and may start a driver, until submission reaches a non-empty group or
      // another exception escapes.
      return submitJob(job);
    } catch (Exception e) {
      log.error("Error while starting driver: ", e);
      throw Throwables.propagate(e);
    }
    finally {
      SparkUtil.removeMDCProperties();
    }
  }

  /**
   * Checks whether the spark driver is ready
   * @param clusterGroup driver cluster group
   * @return true if driver is ready
   */
  private boolean driverReady(ClusterGroup clusterGroup) {
    // Returns early on an empty group so no broadcast is made to zero nodes.
    if (clusterGroup.nodes().isEmpty()) {
      if (log.isTraceEnabled()) {
        log.trace("No drivers available in the cluster (cluster is " + ignite.cluster().nodes() + ")");
      }
      return false;
    }
    try {
      // The check is broadcast to every node in the group, and one ready driver is enough.
      boolean init = ignite.compute(clusterGroup).broadcast(driverReadyTask).stream().anyMatch(b -> b);
      if (!init) {
        log.debug("There are drivers available, but they are not yet ready");
      }
      return init;
    } catch (IgniteException e) {
      log.debug("Ignite threw an exception while we were trying to check if it was ready: ", e);
      // Every failure counts as not ready, so callers keep polling rather than aborting.
      return false;
    } catch (Exception e) {
      log.warn("Caught unexpected exception while checking if the driver was ready. Assuming it is not yet ready: ", e);
      return false;
    }
  }

  /**
   * Gets spark driver cluster. A cluster may have multiple drivers for different nodes
   * @return clustergroup spark driver cluster
   */
  private ClusterGroup getDriverGroup() {
    return SparkDriverUtils.driverCluster(ignite);
  }

  /**
   * Wraps a {@link SparkJob} object to a {@link SparkJobWrapper}, so it can be executed by Ignite
   * @param job spark job that data processing and Spark API call happens
   * @return wrapped job with serialization
   * @throws IOException
   */
  private <SC extends SparkJobConfig> SparkJobWrapper wrapJob(SparkJob<SC> job) throws IOException {
    byte[] bytes = null;
    ByteArrayOutputStream byteout = new ByteArrayOutputStream();
    ObjectOutputStream out;
    try {
      out = new ObjectOutputStream(byteout);
      // Java serialization: the job and everything it references must be Serializable, or a
      // NotSerializableException is logged and rethrown.
      out.writeObject(job);
    } catch (IOException e2) {
      log.error("Could not serialize job by any method. Job was: " + job);
      throw e2;
    }
    bytes = byteout.toByteArray();
    SerializationMethod method = JavaMethod.instance();

    return new SparkJobWrapper(job.getJobRunId(), bytes, method);
  }

  @Override
  public void close() {
    eventBus.post(new SparkClient.StateEvent(SparkClient.StateEvent.Type.CLOSED));

    // Only live, tracked processes are killed, and each is marked SERVER_EXITED and expected first
    // so the termination is not reported as unexpected.
    driverProcesses.forEach((id, driverProcess) -> {
      try {
        if (driverProcess.getProcess().isAlive()) {
          driverProcess.setShutdownCause(SERVER_EXITED.instance());
          driverProcess.setExpectedShutdown(true);
          killDriverProcess(id);
        }
      } catch (IOException|InterruptedException e) {
        log.error("Error checking on the health of Spark Driver " + id + "; it may be left stranded");
      }
    });

  }

  /**
   * There's no good way to get state changes directly from a {@link SystemProcess}, so we watch {@link #sparkDriverLocator}
   *  and look at the current process state and this message passing to respond to an early/unexpected driver
   *  termination
   * @param driverId the id of the driver
   * @param state the state of the object
   */
  private void handleDriverTerminated(String driverId, SparkAppHandle.State state) {
    DriverInfo driverProcess = driverProcesses.get(driverId);
    boolean orderlyShutdown = false;
    String shutdownCause = "";
    if (driverProcess != null) {
      // An unknown driver keeps orderlyShutdown false and is logged as an unexpected termination.
      // A recorded cause is preferred over the launcher state.
      orderlyShutdown = driverProcess.expectedShutdown;
      if (driverProcess.getShutdownCause() != null) {
        shutdownCause = driverProcess.getShutdownCause().message();
      } else {
        shutdownCause = state.toString();
      }
    } else {
      log.error("Driver " + driverId + " was terminated, but we don't know about that driver");
    }

    if (!orderlyShutdown) {
      log.error("Driver " + driverId + " terminated unexpectedly (" + shutdownCause + ")");
    }

    // This optimistically assumes the check that we're part of the spark driver cluster group has already happened
    killDriverProcess(driverId);

    log.info("Sending STOPPED event.");
  }

  /**
   * Kills the driver process, being as forceful as necessary.
   *
   * @param driverId
   */
  public void killDriverProcess(String driverId) {
    DriverInfo driverProcess = driverProcesses.get(driverId);
    if (driverProcess != null) {
      log.info("Killing local driver process: " + driverProcess.toString());
      try {
        // Allows 10 seconds for a graceful stop before forcing. The entry stays in driverProcesses
        // afterwards.
        ProcessUtil.destroyGracefullyOrForcefullyAndWait(driverProcess.getProcess(), 10, TimeUnit.SECONDS);
      } catch (InterruptedException ie) {
        // Returns without a forceful retry, so the process may outlive this JVM.
        log.error("Interrupted while terminating Spark Driver process. This likely means that the system is shutting down, " +
          "but there may be a zombie process lingering after we exit.");
        // By breaking out early, we might lose track of the process instance, but we likely are killing the node
      } catch (IOException e) {
        log.error("Error while terminating Spark Driver process " + driverId + ": " + e.getMessage());
        try {
          if (driverProcess.getProcess().isAlive()) {
            ProcessUtil.destroyForcefullyAndWait(driverProcess.getProcess());
          }
        } catch (IOException|InterruptedException e2) {
          // nothing to do
        }
      }
    }
  }

  /**
   * Ensures that the driver process is running in a worker that's part of the <code>clusterGroup</code>
   * @param clusterGroup the cluster group to use
   */
  public void ensureDriverRunning(ClusterGroup clusterGroup) throws Exception {
    log.debug("Looking for an existing Spark Driver service somewhere in the cluster");
    if (driverReady(clusterGroup)) {
      log.info("There's a driver ready. Not starting a new one.");
    } else {
      log.debug("No existing driver found. Seeing if we should start one.");

      // Waits indefinitely, logging every 5 seconds, until this node holds the cluster-wide
      // Curator lock. Only the holder may start a driver.
      while(!globalStartDriverLock.acquire(5, TimeUnit.SECONDS)) {
        log.info("Waiting for Spark Driver to become available, or to acquire the lock to start one");
      }

      // Readiness is checked a second time under the lock because another node may have finished
      // starting a driver while this one waited.
      try {
        // Check again if there's a driver running. There's a possible race condition where a driver starts up while we're
        //  acquiring the lock, but once we "leader select", we should be the only node trying to spawn a new driver.
        if (driverReady(clusterGroup)) {
          log.info("In the time that it took to acquire the 'start driver' lock, a driver has become ready.");
        } else {

          // We schedule the StartDriverTask to run on the oldest node in the cluster that runs the API.
          //  The resulting call to startDriver() will start a local Process and monitor it locally, so it needs
          //  to be running in a process that can do that.
          // Normally, the api nodes group has only one node, but there may be a point in time when the API nodes
          //  are in flux.
          ClusterGroup apiNodeGroup = getAPINode();

          if (apiNodeGroup.nodes().isEmpty()) {
            // This really shouldn't happen; the submitting node must be a member of the API node group. But
            //  we'll define some fallback behavior jic.
            log.error("Could not find the correct API node to start the driver. List of API nodes was empty, " +
              "which shouldn't happen. Starting locally as a fallback.");
            new StartDriverTask(clusterGroup).call();
          } else {
            log.info("Starting the driver on " + apiNodeGroup.node().consistentId().toString());
            // StartDriverTask runs startDriver in the target JVM through that JVM's singleton. The
            // call blocks until the driver is ready or the start timeout fails, so the lock is
            // held for the whole start.
            ignite.compute(apiNodeGroup).call(new StartDriverTask(clusterGroup));
          }
        }
      } finally {
        // Reached only after acquire returned true, so this never releases a lock that is not
        // held.
        globalStartDriverLock.release();
      }
    }
  }

  /**
   * Starts up a new driver JVM and waits for the handle to be created in the cluster group. This method is
   * not re-entrant and should be called with a global coordination lock to ensure only one driver is
   * being spawned at a time.
   * @throws Exception
   */
  private String startDriver(ClusterGroup clusterGroup) throws Exception {
    // The id combines the app hostname and the formatted launch time, and it is also the key in
    // driverProcesses.
    final String  driverId = "fusion-" + config.getAppHostname() + "-" + DateUtils.simpleFormat(System.currentTimeMillis());

    log.info("Spawning Spark Driver JVM " + driverId);

    FusionSparkLauncher launcher = this.sparkProxyLauncherFactory.buildSparkLauncher(driverId);

    final long start = System.currentTimeMillis();
    Process process = launcher.launch();

    // exitValue() is evaluated only after isAlive() is false, so it cannot throw
    // IllegalThreadStateException. A process that already exited with code 0 is not treated as a
    // failure.
    if (!process.isAlive() && (process.exitValue() != 0)) {
      throw new RuntimeException("Process failed with exit code " + process.exitValue());
    }

    // The process is registered for destruction on JVM exit until the removal listener below
    // unregisters it.
    destroyer.add(process);

    // The removal listener runs on listenerExecutor because it may wait up to 5 seconds and then
    // kill the process.
    ListenableFuture<ShutdownCause> removed = this.sparkDriverLocator.onRemoved(driverId);
    // When the driver process terminates, shutdown tracking info, but only kill the process if we're still listening to it
    removed.addListener(() -> {
        log.info("Spark Driver process exited. Process " + (process.isAlive()?"is still alive":"exited with code "+process.exitValue()));
        try {
          // The future is already complete when listeners run, so get() returns or throws without
          // waiting.
          ShutdownCause cause = removed.get();
          log.info("Shutdown cause: " + cause);
          if (process.isAlive()) {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
              killDriverProcess(driverId);
            }
          }
          // Reached only on the success path. After InterruptedException or ExecutionException the
          // process stays registered with the destroyer.
          destroyer.remove(process);
        } catch (InterruptedException ie) {
          log.error("Interrupted while trying to get shutdown cause.");
        } catch (ExecutionException ee) {
          log.warn("Driver exited unexpectedly. Cause was: " + ee.getCause(), ee.getCause());
        }
      }, listenerExecutor);

    // This listener is really just throw-away code, but it's about the only way to ensure that the handle got properly
    //  registered that I could find.
    this.sparkDriverLocator.onAdded(driverId).addListener(() -> log.info(">>> SparkDriverLocator found the driver " + driverId), MoreExecutors.directExecutor());

    JavaProcess javaProcess = Processes.newJavaProcess(process);

    try {
      // On timeout or any other failure the new process is force-killed (up to 30 seconds) and the
      // exception is rethrown to the caller.
      waitForDriverToStart(clusterGroup);
    } catch (Exception e) {
      killProcess(javaProcess);
      throw e;
    }

    log.debug(">>> Registering driver " + driverId);
    // Registration happens only after a successful start, so a failed launch is never tracked and
    // never seen by close or killDriverProcess.
    driverProcesses.put(driverId, new DriverInfo(driverId, javaProcess));

    // Elapsed time is truncated to whole seconds, for example 2999 ms logs as 2.
    log.info("Driver for app " + driverId + " started in " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start) + " seconds");
    return driverId;
  }

  /**
   * Returns a {@link ClusterGroup} containing the oldest node in the cluster running an API service under which something
   *  can be scheduled to run.
   */
  private ClusterGroup getAPINode() {
    // Prefer API nodes flagged to run the driver; fall back to any API node
    ClusterGroup group = SparkDriverUtils.apiNodeCluster(ignite)
      .forAttribute(RUN_SPARK_DRIVER, "true");

    // Falls back to any API node when none has runSparkDriver set to "true".
    if (group.nodes().isEmpty()) {
      group = SparkDriverUtils.apiNodeCluster(ignite);
    }
    // forOldest yields at most one node, so every caller in the cluster picks the same node to
    // start the driver.
    return group.forOldest();
  }

  private void killProcess(JavaProcess javaProcess) {
    try {
      ProcessUtil.destroyForcefullyAndWait(javaProcess, 30, TimeUnit.SECONDS);
    } catch (Exception e) {
      log.error("Error while trying to kill the failed driver process " + javaProcess.getDescription()
        + ". The process may still be alive and will need to be killed manually.");
    }
  }

  /**
   * Waits up to the timeout specified by {@link SparkDriverConfiguration#driverStartTimeout} for the
   *  driver JVM to start up.
   * @throws InterruptedException
   */
  private void waitForDriverToStart(ClusterGroup clusterGroup) throws InterruptedException {
    // For example, 60 gives an end time 60000 ms from now. Each poll sleeps 100 ms plus the
    // broadcast time, so there are at most about 600 polls.
    int timeoutSeconds = sparkDriverConfiguration.driverStartTimeout.get();
    log.info("Waiting a maximum of " + timeoutSeconds + " seconds for the Spark Driver JVM to start");
    long endTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);

    // Loop until the driver is ready, polling every 100 ms.
    while (!driverReady(clusterGroup) && System.currentTimeMillis() < endTime) {
      Thread.sleep(100L);
    }

    // Readiness is checked once more so a driver that became ready at the deadline is still
    // accepted.
    if (!driverReady(clusterGroup)) {
      throw new IllegalStateException("driver JVM failed to start up within " + timeoutSeconds + " seconds; check the logs for error details.");
    }
  }

  /**
   * Handle to a local process running a Spark driver JVM
   */
  private static class DriverInfo {
    /**
     * Equality and hashCode use only the id. The shutdown fields are set later by message and
     * close handlers.
     */
    private final SystemProcess process;
    private final String id;
    ShutdownCause shutdownCause;
    boolean expectedShutdown = false;

    private DriverInfo(String id, SystemProcess process) {
      this.id = id;
      this.process = process;
    }

    public SystemProcess getProcess() {
      return process;
    }

    public ShutdownCause getShutdownCause() {
      return shutdownCause;
    }

    public void setShutdownCause(ShutdownCause shutdownCause) {
      this.shutdownCause = shutdownCause;
    }

    public void setExpectedShutdown(boolean expectedShutdown) {
      this.expectedShutdown = expectedShutdown;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof DriverInfo)) {
        return false;
      }
      DriverInfo that = (DriverInfo) o;
      return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id);
    }

    @Override
    public String toString() {
      return "DriverInfo{" +
              "id='" + id + '\'' +
              '}';
    }
  }

  public static class IgniteSparkJobMonitor {

    private static final Logger log = LoggerFactory.getLogger(IgniteSparkJobMonitor.class);

    private final Ignite ignite;

    public IgniteSparkJobMonitor(Ignite ignite) {
      this.ignite = ignite;
    }

    public void monitor() {
      log.info("Monitoring job and task events");
      final IgniteEvents eventsBus = ignite.events(SparkDriverUtils.apiNodeCluster(ignite));

      // The handler and filter are cast to Serializable because remoteListenAsync ships them to
      // the API nodes. The filter runs remotely and the handler returns true to stay subscribed.
      eventsBus.remoteListenAsync((IgniteBiPredicate<UUID, JobEvent> & Serializable) (uuid, event) -> {
        if (isSparkJob(event)) {
          log.debug("Got a JobEvent about a spark job: " + event.toString() +
              " for taskName " + event.taskName() + " of class " + event.taskClassName() + " jobRunId " + event.jobId()
              + " from node " + event.taskNode() + ", subjectId=" + event.taskSubjectId() + " and sessionId " + event.taskSessionId() +
              ". Event is from node " + event.node());
          if (isOurTask(event)) {
            log.debug(" ^ that was our job");
          }
        }
        return true;
      }, (IgnitePredicate<JobEvent> & Serializable)event -> isSparkJob(event), EventType.EVTS_JOB_EXECUTION);

      eventsBus.remoteListenAsync((IgniteBiPredicate<UUID, TaskEvent> & Serializable) (uuid, event) -> {
        if (!event.internal() && isSparkJob(event)) {
          log.debug("Got a TaskEvent about a spark job: " + event.toString() + " for taskName " + event.taskName() +
              " of class " + event.taskClassName() + ", subjectId=" + event.subjectId() + " and sessionId " + event.taskSessionId() +
              ". Event is from node " + event.node());
        }
        return true;
      }, (IgnitePredicate<TaskEvent> & Serializable) event -> isSparkJob(event), EventType.EVT_TASK_STARTED, EventType.EVT_TASK_FINISHED, EventType.EVT_TASK_FAILED, EventType.EVT_TASK_TIMEDOUT, EventType.EVT_TASK_REDUCED);
    }

    protected boolean isSparkJob(JobEvent event) {
      // Job and task events are both matched by SparkJobTask, so only
      // Spark submissions are logged.
      return event.taskClassName().equals(SparkJobTask.class.getName());
    }

    protected boolean isSparkJob(TaskEvent event) {
      return event.taskClassName().equals(SparkJobTask.class.getName());
    }

    protected boolean isOurTask(JobEvent event) {
      // True when the task originated on this node.
      return ignite.cluster().localNode().equals(event.taskNode());
    }
  }

  /**
   * Use this wrapper to ensure that forwarding the driver start process happens
   *  in a message-passing friendly place. Generally, this will happen in an Ignite thread, or
   *  the monitor thread for an {@link com.ixsadex.spark.job.AbstractJobResponse}. In both cases,
   *  it's possible that we'd deadlock waiting for a message to come through without this.
   */
  protected static class StartDriverTask implements IgniteCallable<String> {

    private final ClusterGroup clusterGroup;

    public StartDriverTask(ClusterGroup clusterGroup) {
      this.clusterGroup = clusterGroup;
    }

    @Override
    public String call() throws Exception {
      // Uses the singleton of the JVM executing the task, not the one that submitted it.
      return getInstance().startDriver(clusterGroup);
    }
  }

  public static class JobCancelledException extends Exception {

    final String id;

    public JobCancelledException(String id) {
      super("Job " + id + " cancelled");
      this.id = id;
    }
  }

  public abstract class AbstractSparkAppListener implements SparkAppHandle.Listener {

    protected SparkAppHandle sparkAppHandle;

    @Override
    public void infoChanged(SparkAppHandle handle) {
      // Keeps the most recent handle reported by the launcher.
      sparkAppHandle = handle;
    }

    @Override
    public abstract void stateChanged(SparkAppHandle handle);
  }

  /**
   * Value object (and {@link SparkResponse} implementation) for responses on the Proxy side.
   * It makes use of the compute task monitoring ability of Ignite. Unlike {@link SparkClientImpl}, there is no
   * additional monitoring thread.
   */
  private class ProxySparkResponse extends AbstractFuture<SparkJobResult> implements SparkClient.SparkResponse {

    final String id;
    private final ComputeTaskFuture<SparkJobResult> future;
    private final SparkJobConfig jobConfig;
    private SparkJobStatus.State mostRecentState;
    private String mostRecentDriver;
    private String mostRecentHostname;

    /**
     * A custom implementation of {@link SparkClient.SparkResponse} to handle the job in
     * {@link SparkClient}
     *
     * @param id job UUID
     * @param jobConfig job configuration
     * @param future the result of the job execution
     */
    private ProxySparkResponse(String id, SparkJobConfig jobConfig, ComputeTaskFuture<SparkJobResult> future) {
      this.id = id;
      this.jobConfig = jobConfig;
      this.future = future;

      // Update the most recent variable so we patiently wait for state changes instead of retrieving the attribute
      this.mostRecentState = future.getTaskSession().getAttribute(SparkComputeJobWrapper.STATUS());

      // It's possible that we were unable to ever set the state attribute, so default to idle in that case
      if (mostRecentState == null) {
        this.mostRecentState = SparkJobStatus.State.idle;
      }

      // Passing false delivers only attributes set after registration, not ones already on the
      // session. That is why the status attribute is read once before this listener is added, with
      // null mapped to idle.
      future.getTaskSession().addAttributeListener((key, val) -> {
        SparkUtil.fillMDCProperties(id, jobConfig.getId(), jobConfig.getType(), SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, null);
        try {
          if (key.equals(SparkComputeJobWrapper.STATUS()))
            updateState((SparkJobStatus.State) val);
          else if (key.equals(SparkComputeJobWrapper.DRIVER_ID()))
            mostRecentDriver = (String) val;
          else if (key.equals(SparkComputeJobWrapper.HOSTNAME()))
            mostRecentHostname = (String) val;
        } finally {
          SparkUtil.removeMDCProperties();
        }
      }, false);

      future.listen((IgniteInClosure<IgniteFuture<SparkJobResult>> & Serializable) f -> {
        SparkUtil.fillMDCProperties(id, jobConfig.getId(), jobConfig.getType(), SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, null);
        try {
          log.info("Job " + id + " is complete, notifying listeners");
          if (f.isCancelled()) {
            updateState(SparkJobStatus.State.cancelled);
            setException(new JobCancelledException(id));
          } else {
            try {

              // It's possible that we've missed a state change. In particular, it's likely that the "finished" state event
              //  will not come in before the update to the SparkJob, as updating the SparkJob is part of this
              //  same workflow, and the Finished state is set immediately after the job runs.
              // Note that FAILED is handled by the exception handler; errors will be handled above
              if (mostRecentState == null || !mostRecentState.isTerminalState()) {
                // Once finished is set here, a failing f.get() below still calls
                // updateState(error), but updateState never leaves a terminal state. getStatus
                // builds its error status from the failed future instead.
                updateState(SparkJobStatus.State.finished);
              }

              final SparkJobResult jobResult = f.get();
              set(jobResult);
            } catch (Exception e) {
              updateState(SparkJobStatus.State.error);
              setException(e);
            }
          }
        } finally {
          SparkUtil.removeMDCProperties();
        }
      });
    }

    /**
     * Transition rules: null accepts anything, an equal state is ignored, a terminal state is kept
     * with a warning, and a state with a lower ordinal is rejected with a warning. State therefore
     * only moves forward in enum declaration order.
     */
    private void updateState(SparkJobStatus.State newState) {
      if (mostRecentState == null) {
        log.debug("remote state attribute updated to " + newState);
        mostRecentState = newState;
      }
      else if (!mostRecentState.equals(newState)) {
        if (mostRecentState.isTerminalState())
          log.warn("Trying to update state for job " + id + " from '" + mostRecentState + "' to '" + newState
                  + "', but " + mostRecentState + " was already terminal");
        else // it would be nice to verify that the states are sequenced properly, but the state machine isn't good enough
        if (newState.ordinal() < mostRecentState.ordinal()) {
          log.warn("Trying to update state for job " + id + " from '" + mostRecentState + "' to '" + newState
                  + "', which is invalid");
        } else {
          log.debug("remote state attribute updated to " + newState);
          mostRecentState = newState;
        }
      }
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public SparkJobStatus getStatus() {
      // future.get() cannot block because isDone is true. Any failure, including cancellation,
      // becomes an error status built from the throwable, whatever mostRecentState says.
      if (future.isDone()) {
        try {
          return new SparkJobStatus(mostRecentState, id, jobConfig, mostRecentHostname, future.get());
        } catch (Throwable t) {
          FusionResource jobResource = FusionResource.spark(jobConfig.getId());
          return new SparkJobStatus(SparkJobStatus.State.error, id, jobConfig, mostRecentHostname, new SparkJobResult(jobConfig.getId(), id, null, JobExecutionError.extractJobExecutionError(jobResource, id, t).orElse(new JobExecutionError(jobResource, id,
                  SparkErrors.JobExecutionError, JobExecutionErrorView.getMessage(t)))));
        }
      } else return new SparkJobStatus(mostRecentState, id, jobConfig, mostRecentHostname, null);
    }

    protected void interruptTask() {
      // Cancelling makes the listen callback take its cancelled branch, which sets state cancelled
      // and completes this response with JobCancelledException.
      future.cancel();
    }

    @Override
    protected boolean setException(Throwable throwable) {
      return super.setException(throwable);
    }

    @Override
    protected boolean set(SparkJobResult value) {
      return super.set(value);
    }

    @Override
    public String toString() {
      return "ProxySparkResponse{" +
              "id='" + id + '\'' +
              ", mostRecentState=" + mostRecentState +
              '}';
    }
  }

  // Allows the job listener access to the singleton.
  public static SparkClientProxy getInstance(){
    return instance;
  }

  /** For unit testing */
  protected void setDriverReadyTask(IgniteCallable<Boolean> driverReadyTask) {
    this.driverReadyTask = driverReadyTask;
  }
}
