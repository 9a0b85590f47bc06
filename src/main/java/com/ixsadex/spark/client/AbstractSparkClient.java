/*
 * Base class for Spark clients that run jobs on a lazily built thread pool and report on them
 * through a future-backed response. getExecutorService builds the pool on first use and rebuilds
 * it after shutdown, always with the same bounded work queue. prepareWorkDir and
 * prepareEventLogDir create directories under a Spark var directory that comes from configuration.
 * SparkResponseImpl ties a job's future to its JavaSparkContext and Spark job group id. Status
 * checks and cancellation consult both the future and the Spark status tracker.
 */
package com.ixsadex.spark.client;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.common.models.jobs.JobExecutionErrorView;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.job.SparkJob;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSparkClient implements SparkClient {

  /**
   * Logs under the runtime subclass name; transient keeps it out of serialized state.
   */
  protected final transient Logger log = LoggerFactory.getLogger(getClass());

  protected static final String SPARK_WORK_DIR_PREFIX = "spark-workDir-";
  protected final DefaultExecutorComponent executorComponent;
  protected final SparkDriverConfiguration config;
  protected final SparkMasterLocator sparkMasterLocator;
  protected final CuratorComponent curatorComponent;

  /**
   * Holds at most 100 waiting tasks; this one instance is handed to every pool getExecutorService
   * builds.
   */
  protected BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(100);
  protected ListeningExecutorService executingJobs;
  protected boolean executorWithMetrics = true;
  protected String sparkWorkDir;

  /**
   * Incremented on each pool build or rebuild.
   */
  private volatile int initCounter = 0;
  private final int threadCount;

  public AbstractSparkClient(DefaultExecutorComponent executorComponent, SparkDriverConfiguration sparkDriverConfiguration,
                             CuratorComponent curatorComponent, SparkMasterLocator sparkMasterLocator,
                             Supplier<Integer> threadCount) {
    this.executorComponent = executorComponent;
    this.config = sparkDriverConfiguration;
    this.curatorComponent = curatorComponent;
    this.sparkMasterLocator = sparkMasterLocator;
    // The supplier is read once here, so later changes to its value do not resize the pool.
    this.threadCount = threadCount.get();
  }

  @Override
  public abstract <SC extends SparkJobConfig> SparkResponse submitJob(final SparkJob<SC> job);

  /**
   * Core pool size handed to the builder; subclasses may override the default of 1.
   */
  public int getExecutorPoolSize() {
    return 1;
  }

  /**
   * Synchronized so that concurrent callers cannot each build a pool; a pool that has been shut
   * down is replaced, not reused.
   */
  protected synchronized ListeningExecutorService getExecutorService() {
    if (executingJobs == null || executingJobs.isShutdown()) {

      executingJobs = executorComponent.newBuilder()
          .setCorePoolSize(getExecutorPoolSize())
          .setMaximumPoolSize(threadCount)
          .setKeepAliveTime(5, TimeUnit.SECONDS)
          .setWorkQueue(workQueue)
          .setThreadNameFormat(getThreadPrefix() + "-pool-%d")
          .setThreadPoolName(getThreadPrefix() + "-" + this.getClass().getSimpleName())
          .setWithMetrics(executorWithMetrics).build();

      initCounter++;
    }

    return executingJobs;
  }

  protected String getThreadPrefix() {
    return "spark-job";
  }

  /**
   * With app home /opt/app and no var.dir setting this yields /opt/app/var/spark; with
   * var.dir=/data it yields /data/spark.
   */
  protected String getSparkVarDir() {
    String defaultVarDir = Paths.get(config.getAppHomeDirectory().getAbsolutePath(), "var").toString();
    String varDir = config.getString("var.dir", defaultVarDir);
    return Paths.get(varDir, "spark").toString();
  }

  /**
   * Produces a fresh path such as <varDir>/spark/spark-workDir-<millis>-<shortId>, so runs get
   * separate directories; deleteOnExit can only remove it at JVM exit if it is then empty.
   */
  protected String prepareWorkDir() {
    String workDir = Paths.get(getSparkVarDir(), SPARK_WORK_DIR_PREFIX + System.currentTimeMillis()).toString() + "-" + UUIDUtils.shortRandomId();
    File workDirFile = new File(workDir);
    workDirFile.mkdirs();
    log.info(this + ": created workDir " + workDir);
    workDirFile.deleteOnExit();
    return workDir;
  }

  /**
   * Unlike the work dir, this path is fixed, so every run shares one event log directory.
   */
  protected String prepareEventLogDir() {
    String eventLogDir = Paths.get(getSparkVarDir(), "spark-eventLog").toString();
    new File(eventLogDir).mkdirs();
    return eventLogDir;
  }

  /**
   * Non-static inner class, so it logs through the enclosing client's logger.
   */
  public class SparkResponseImpl implements SparkResponse {
    private final ListenableFuture<SparkJobResult> delegateFuture;
    private final JavaSparkContext sparkContext;
    private final String groupId;
    private final String jobRunId;
    private final SparkJobConfig jobConfig;
    private final String hostname;

    public SparkResponseImpl(ListenableFuture<SparkJobResult> delegateFuture,
                             JavaSparkContext sparkContext, String groupId,
                             String jobRunId, SparkJobConfig jobConfig, String hostname) {
      this.delegateFuture = delegateFuture;
      this.sparkContext = sparkContext;
      this.groupId = groupId;
      this.jobRunId = jobRunId;
      this.jobConfig = jobConfig;
      this.hostname = hostname;
    }

    @Override
    public SparkJobStatus getStatus() {
      // Group job ids are fetched up front but matter only when the future has neither finished
      // nor been cancelled.
      int[] jobs = sparkContext.statusTracker().getJobIdsForGroup(groupId);
      SparkJobStatus.State state;
      SparkJobResult sparkJobResult;

      // Cancellation is tested first because a cancelled future also reports isDone, and calling
      // get on it would throw.
      if (delegateFuture.isCancelled()) {
        state = SparkJobStatus.State.cancelled;
        sparkJobResult = null;
      } else if (delegateFuture.isDone()) {
        try {
          sparkJobResult = delegateFuture.get();
          state = SparkJobStatus.State.finished;
        } catch (Throwable e) {
          sparkJobResult = new SparkJobResult(jobConfig.getId(), jobRunId, null, toSparkJobError(e));
          state = SparkJobStatus.State.error;
        }
      } else if (jobs == null || jobs.length == 0) {
        state = SparkJobStatus.State.starting;
        sparkJobResult = null;
      } else {
        state = SparkJobStatus.State.running;
        sparkJobResult = null;
      }

      return new SparkJobStatus(state, jobRunId, jobConfig, hostname, sparkJobResult);
    }

    /**
     * If an ExecutionException wraps an IOException, the message is the wrapper's message plus "
     * Caused by " and the IOException's message; when e is its own root cause, no suffix is added.
     */
    protected JobExecutionError toSparkJobError(Throwable e) {
      // Suppress the redundancy in the error message if needed
      String detail = "";
      Throwable root = Throwables.getRootCause(e);
      if (root != null && !root.equals(e)) {
        detail = " Caused by " + JobExecutionErrorView.getMessage(root);
      }
      String message = JobExecutionErrorView.getMessage(e) + detail;
      return new JobExecutionError(FusionResource.spark(jobConfig.getId()), jobRunId, Response.Status.INTERNAL_SERVER_ERROR, SparkErrors.JobExecutionError, message, e);
    }

    public String getMaster() {
      return sparkContext.master();
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
      delegateFuture.addListener(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      log.info("Cancelling job with groupId: " + groupId);
      // Spark jobs in the group are cancelled before the future, so work already on the cluster is
      // stopped too; the return value reflects only the future's cancellation.
      sparkContext.cancelJobGroup(groupId);
      return delegateFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
      return delegateFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
      return delegateFuture.isDone();
    }

    @Override
    public SparkJobResult get() throws InterruptedException, ExecutionException {
      return delegateFuture.get();
    }

    @Override
    public SparkJobResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return delegateFuture.get(timeout, unit);
    }

    @Override
    public String getId() {
      // Identifies the response by the job run id, not by the Spark group id.
      return jobRunId;
    }
  }

}
