/*
 * Submits Spark jobs through a SparkClient, tracks at most one run per key in a bounded cache of
 * JobStateTracker entries, derives their statuses, and records history and usage metrics when a
 * run ends. prepareJob turns a config plus request query parameters into the config to run, and
 * submitJob then builds and submits the job under the manager's lock and registers a completion
 * listener on the returned future. That listener runs on a small thread pool and calls
 * onJobCompleted, which computes a FINISHING and then a FINAL status, stores it, bumps counters,
 * writes history and resets the tracker. Status reads return a stored status when one exists,
 * except in the FINAL phase, and otherwise build a live status from the future. The jobs cache is
 * guarded by the manager's monitor for submissions and completions and by each tracker's own
 * monitor for its fields.
 */
package com.ixsadex.spark.job;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.scala.DefaultScalaModule;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.aggregation.AggregationJobStatus;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.common.models.jobs.JobExecutionErrorView;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.aggregation.AggregatorErrors;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import com.ixsadex.spark.SparkNotAvailableException;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.client.SparkClient;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.IgniteException;
import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SparkJobManager {

  private static final Logger log = LoggerFactory.getLogger(SparkJobManager.class);

  /**
   * Largest number of threads in the pool that runs completion listeners.
   */
  public final static int MAXIMUM_POOL_SIZE = 10;

  /**
   * Used both as the pool's core size and its queue capacity. With two busy threads, further
   * listener tasks queue up to 2, then extra threads start up to 10. Past that, the executor's
   * default policy rejects the task.
   */
  public final static int POOL_QUEUE_SIZE = 2;

  /**
   * Configuration key for how many seconds a synchronous submit may wait. The default of 3600
   * seconds is one hour.
   */
  public final static String SYNC_WAIT_TIME = "fusion.spark.sync.wait";
  public final static int DEFAULT_SYNC_WAIT_TIME = 3600;

  /**
   * Configuration key for how many seconds the FINAL phase waits for a run's result. The default
   * is 30 seconds.
   */
  public final static String FINISH_WAIT_TIME = "fusion.spark.finish.wait";
  public final static int DEFAULT_FINISH_WAIT_TIME = 30;

  /**
   * MetricRegistry.name joins the parts with dots, giving "sparkJob.numRuns.rate". NUM_RUNS counts
   * runs registered in addSparkJob, and TIMER times each run. TIMER_COUNTER accumulates the
   * elapsed nanoseconds in afterSparkJob.
   */
  public final static String NUM_RUNS = MetricRegistry.name("sparkJob", "numRuns", "rate");
  public final static String TIMER = MetricRegistry.name("sparkJob", "timer", "rate");
  public final static String TIMER_COUNTER = MetricRegistry.name("sparkJob", "timerCounter", "rate");

  /**
   * Fed in onJobCompleted from the "raw" and "aggregated" properties of a finished run's result.
   */
  public final static String PROCESSED = MetricRegistry.name("aggregator", "processed", "rate");
  public final static String AGGREGATED = MetricRegistry.name("aggregator", "aggregated", "rate");

  /**
   * History namespaces. Every completed run is written under the spark name, and aggregation
   * statuses are also written under the aggregator name.
   */
  private static final String versionedServiceName = Version.getServiceNameWithVersion("spark");
  private static final String versionedAggrName = Version.getServiceNameWithVersion("aggregator");

  /**
   * Executes the completion listeners attached to job futures in addSparkJob.
   */
  private final ThreadPoolExecutor threadPool;

  /**
   * One tracker per job key, with at most 100 entries under Guava's size-based eviction. Once a
   * key's tracker is gone, getSparkJobStatus returns null for it, and a later submit or
   * setFinalStatus creates a fresh tracker.
   */
  private final Cache<String, JobStateTracker> jobs = CacheBuilder.newBuilder().maximumSize(100).build();

  private final SparkJobFactory sparkJobFactory;
  private final Counter counter;
  private final Counter timerCounter;
  private final Timer timer;
  private final Counter processedDocsCounter;
  private final Counter aggregatedCounter;
  private final ObjectMapper mapper;
  private final HistoryStore history;
  private final ConfigurationComponent configuration;

  private final ObjectMapper jsonObjectMapper = new ObjectMapper();

  /**
   * Controls how much getSparkJobStatus and getState infer. NORMAL serves ordinary reads and
   * prefers any stored status. FINISHING is used right after the future completes. FINAL ignores
   * the stored status, fetches the result (waiting if needed) and resolves guessed states to
   * cancelled, error or finished.
   */
  private enum Phase { NORMAL, FINISHING, FINAL }

  /**
   * Per-key record that holds either a stored status (skipped, error or completed outcome) or the
   * live response of a submitted run, plus the timer context started for that run. Most accessors
   * lock on the tracker itself. setFinalStatus does not; in this class it is reached through the
   * manager's synchronized setFinalStatus.
   */
  class JobStateTracker {
    final String key;
    SparkJob job;
    SparkJobStatus finalStatus;
    SparkClient.SparkResponse response;
    Timer.Context timerContext;

    /**
     * For status-only trackers, such as a skip or error recorded without any submitted run. The
     * job may be null, and no timer is started.
     */
    JobStateTracker(final String key, SparkJob job, SparkJobStatus status) {
      this.key = key;
      this.job = job;
      this.finalStatus = status;

      this.response = null;
    }

    /**
     * For a live run; it starts a timer. addSparkJob follows this with updateState, whose timer
     * context is the one afterSparkJob later stops.
     */
    JobStateTracker(final String key, SparkJob job, SparkClient.SparkResponse response) {
      this.key = key;
      this.job = job;
      this.response = response;
      this.finalStatus = null;
      this.timerContext = timer.time();
    }

    /**
     * A terminal stored status wins first; otherwise the future's done flag decides. A stored
     * non-terminal status without a response counts as incomplete. After onJobCompleted resets a
     * tracker, the response is null and a terminal stored status keeps this returning true.
     */
    synchronized boolean isComplete() {

      if (finalStatus != null && finalStatus.isTerminalState())
        return true;

      if (response != null)
        return response.isDone();

      if (finalStatus != null)
        return finalStatus.isTerminalState();

      log.error("Unable to determine state of JobStateTracker {} of type {}", job.getJobRunId(), key);

      return false;
    }

    /**
     * Drops the response and timer but keeps the stored status, so a finished run still reports
     * its outcome. Called after the completion listener and before a resubmit of a completed key.
     */
    synchronized void reset() {
      this.response = null;
      this.timerContext = null;
    }

    synchronized SparkJobStatus getFinalStatus() {
      return finalStatus;
    }

    public void setFinalStatus(SparkJobStatus finalStatus) {
      this.finalStatus = finalStatus;
      log.debug("For key "+key+", setting finalStatus to: "+finalStatus);
    }

    /**
     * Without a response, returns the stored state or assumes starting. A state carried in the
     * response's status is trusted as is. Otherwise the state is guessed from the future's flags
     * and the phase. For example, a done, uncancelled future reads as finishing in NORMAL or
     * FINISHING. In FINAL it reads as error if the result carries an error, else finished.
     */
    synchronized SparkJobStatus.State getState(Phase phase) {

      SparkJobStatus.State state = null;

      if (response == null) {
        if (finalStatus == null) {
          log.debug("Current state is null. Assuming 'starting'");
          return SparkJobStatus.State.starting;
        }

        log.trace("Current state explicitly set to '" + finalStatus + "', returning that");
        return finalStatus.getState();
      }

      if (response.getStatus() != null
              && response.getStatus().getState() != null) {
        state = response.getStatus().getState();
        log.trace("Got current state of '" + state + "' from response");
        return state;
      }

      log.debug("No status available for job " + response.getId() +
              ", guessing appropriate status");
      // Active means the future has not completed yet.
      boolean active = !response.isDone();

      // Cancelled futures report cancelling while still active, except in FINAL, which always
      // resolves to cancelled.
      if (response.isCancelled()) {
        if (active && phase != Phase.FINAL) {
          state = SparkJobStatus.State.cancelling;
        } else {
          state = SparkJobStatus.State.cancelled;
        }
      } else if (response.isDone()) {
        if (phase == Phase.FINAL) {
          try {
            // An ExecutionException from get means the run failed, so error is returned directly.
            // Interruption is rethrown unchecked.
            SparkJobResult resp = response.get();
            if (resp.getError() != null) {
              state = SparkJobStatus.State.error;
            } else {
              state = SparkJobStatus.State.finished;
            }
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          } catch (ExecutionException e) {
            return SparkJobStatus.State.error;
          }
        } else {
          state = SparkJobStatus.State.finishing;
        }
      } else if (response.getStatus() != null) {
        if (phase == Phase.FINAL) {
          state = SparkJobStatus.State.finished;
        } else if (phase == Phase.FINISHING) {
          state = SparkJobStatus.State.finishing;
        } else {
          state = SparkJobStatus.State.starting;
        }
      } else {
        if (phase == Phase.FINAL) {
          state = SparkJobStatus.State.finished;
        } else if (phase == Phase.FINISHING) {
          state = SparkJobStatus.State.finishing;
        } else {
          state = SparkJobStatus.State.running;
        }
      }

      return state;
    }

    synchronized SparkClient.SparkResponse getResponseFuture() {
      return response;
    }

    /**
     * Clearing the stored status matters because non-FINAL reads return it first. Left in place, a
     * previous run's outcome would hide the new run's live state.
     */
    synchronized void updateState(SparkJob job, SparkClient.SparkResponse response, Timer.Context timerContext) {
      this.job = job;
      this.finalStatus = null;
      this.response = response;
      this.timerContext = timerContext;

      log.info("Added {} Spark job: {}", key, job.getJobRunId());
    }

    @Override
    public synchronized String toString() {
      StringBuilder sb = new StringBuilder("JobStateTracker: key=");
      sb.append(key).append(", job=");
      if (job != null) {
        sb.append(job);
      } else {
        sb.append("NULL");
      }
      sb.append(", status=");
      if (finalStatus != null) {
        sb.append(finalStatus.toString());
      } else {
        sb.append("NULL");
      }

      sb.append(", response=");
      if (response != null) {
        sb.append(response.toString());
      } else {
        sb.append("NULL");
      }

      return sb.toString();
    }
  }

  /**
   * The pool keeps 2 core threads, grows to 10, idles extra threads for 600 seconds and names them
   * sparkJobService-thread-N. Codahale's counter and timer calls return the metric already
   * registered under a name or create it, so instances share the same metrics.
   */
  @Inject
  public SparkJobManager(ConfigurationComponent configuration,
                         HistoryStore historyStore,
                         UsageMetricRegistry usageMetricRegistry,
                         SparkJobFactory sparkJobFactory,
                         ObjectMapper mapper) throws Exception {
    this.configuration = configuration;

    ThreadFactory threadFactory =
            new ThreadFactoryBuilder().setNameFormat("sparkJobService-thread-%d").build();
    threadPool = new ThreadPoolExecutor(POOL_QUEUE_SIZE, MAXIMUM_POOL_SIZE, 600L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(POOL_QUEUE_SIZE), threadFactory);

    this.mapper = mapper;
    this.history = historyStore;
    counter = usageMetricRegistry.getMetricRegistry().counter(NUM_RUNS);
    timer = usageMetricRegistry.getMetricRegistry().timer(TIMER);
    timerCounter = usageMetricRegistry.getMetricRegistry().counter(TIMER_COUNTER);

    processedDocsCounter = usageMetricRegistry.getMetricRegistry().counter(PROCESSED);
    aggregatedCounter = usageMetricRegistry.getMetricRegistry().counter(AGGREGATED);

    this.sparkJobFactory = sparkJobFactory;

    jsonObjectMapper.registerModule(new DefaultScalaModule());
  }

  public SparkJobFactory getSparkJobFactory() {
    return sparkJobFactory;
  }

  /**
   * Same as the typed variant with no type filter.
   */
  public ListMultimap<String, SparkJobStatus> getJobStatuses() {
    return getJobStatuses(null);
  }

  /**
   * Each tracker contributes at most one status under its key. The first pass covers completed
   * trackers, using the stored status or a freshly computed one. The second pass covers running
   * trackers, using a live status. When type is given, only statuses whose config type equals it
   * are kept. When type is null, a running tracker with a null status is still added with a null
   * value, which ArrayListMultimap allows.
   */
  public ListMultimap<String, SparkJobStatus> getJobStatuses(String type) {
    ListMultimap<String, SparkJobStatus> multimap = ArrayListMultimap.create();

    for (JobStateTracker inst : jobs.asMap().values()) {
      if (!inst.isComplete()) continue;

      SparkJobStatus jobStatus = inst.getFinalStatus();
      if (jobStatus == null) {
        jobStatus = getSparkJobStatus(inst.key, Phase.NORMAL);
      }
      // A completed tracker with no derivable status is left out.
      if (jobStatus == null) continue;

      boolean add = true;
      if (type != null) {
        add = (jobStatus.getJobConfig() != null && type.equals(jobStatus.getJobConfig().getType()));
      }

      if (add) {
        multimap.put(inst.key, jobStatus);
      }
    }

    for (JobStateTracker inst : jobs.asMap().values()) {
      if (inst.isComplete()) continue;

      final String key = inst.key;
      SparkJobStatus jobStatus = getSparkJobStatus(key, Phase.NORMAL);

      boolean add = true;
      if (type != null) {
        add = (jobStatus != null && jobStatus.getJobConfig() != null &&
                type.equals(jobStatus.getJobConfig().getType()));
      }

      if (add) {
        multimap.put(key, jobStatus);
      }
    }

    // Serializing the map costs work, so it only happens at debug level; if JSON writing fails,
    // the map's toString is logged instead.
    if (log.isDebugEnabled()) {
      try {
        log.debug("Current job statuses (type=" + type + "): " + mapper.writeValueAsString(multimap));
      } catch (IOException e) {
        log.debug("Current job statuses (type=" + type + "): " + multimap);
      }
    }

    return multimap;
  }

  /**
   * Creates a status-only tracker when the key has none, so the status can be read back by key. It
   * runs under the manager's lock, so it cannot interleave with submitJobInternal's
   * check-and-register block.
   */
  private synchronized void setFinalStatus(String key, SparkJobStatus status) {

    JobStateTracker tracker = jobs.getIfPresent(key);
    if (tracker == null) {
      tracker = new JobStateTracker(key, null, status);
      jobs.put(key, tracker);
    }

    tracker.setFinalStatus(status);
  }

  /**
   * Reads the job's history from the spark namespace and looks only at its last event. If that
   * event's details have state "finished" and a NOW_date value T, the result is "[T TO NOW]". Any
   * other case returns null, and prepareJob then sets no catchupRange.
   */
  public String getCatchupTimeRange(String collectionName, String id) throws IOException {

    // catchup range is based on the NOW_date of the last finished run: "[${NOW_date} TO NOW]"
    History h = history.getItemHistory(versionedServiceName, id, null, 1);
    if (h != null && h.size() > 0) {
      List<HistoryEvent> events = h.getEvents();
      log.debug("History for job " + id + " has " + events.size() + " events.");

      // The last event in the returned list is taken as the most recent run.
      HistoryEvent he = events.get(events.size()-1);
      if (he.details != null) {
        String state = (String)he.details.get("state");
        if ("finished".equals(state)) {
          String time = (String)he.details.get("NOW_date");
          if (time != null) {
            return "[" + time + " TO NOW]";
          } else {
            log.debug("Not catching up - details don't have the last time: " + he);
          }
        } else {
          log.debug("Not catching up - last state was " + state);
        }
      } else {
        log.debug("Not catching up - no event details: " + he);
      }
    } else {
      log.debug("Not catching up - no history for job: " + id);
    }
    return null;
  }

  /**
   * Only builders registered for the config's type that implement SkippableJob can skip a run; an
   * unregistered type yields null and is not skipped. A skipped run gets a skipped status with
   * zero duration, stored under the key and returned. A null return tells the caller to go ahead
   * and run.
   */
  public SparkJobStatus isSkipped(String key, String jobRunId, SparkJobConfig jobConfig) {
    String jobType = jobConfig.getType();
    SparkJobBuilder jobBuilder = sparkJobFactory
            .getRegisteredSparkJobTypes()
            .get(jobType);

    boolean skipped = false;
    if (jobBuilder instanceof SkippableJob) {
      SkippableJob skippable = (SkippableJob)jobBuilder;

      skipped = skippable.isSkipped(jobRunId, jobConfig);

      if (log.isDebugEnabled()) {
        try {
          log.debug("Is " + jobType + " job " + jobConfig.getId() + " (" + jobRunId + ") skipped? " +
              skipped + "; json: " + mapper.writeValueAsString(jobConfig));
        } catch (IOException e) {
          //:WARN: eating exception here!
        }
      }
    }

    if (skipped) {
      SparkJobStatus sjs = createSkippedStatus(jobRunId, jobConfig);
      // Start and end are both the current instant; the two now() calls can differ by a
      // millisecond.
      sjs.setTimes(Instant.now().toEpochMilli(), Instant.now().toEpochMilli(), 0L);
      setFinalStatus(key, sjs);
      return sjs;
    }

    return null;
  }

  /**
   * Builds an error-state status that carries the given error in a new result, tagged with this
   * host. It is not stored here; submitJob decides whether to store it.
   */
  protected SparkJobStatus createdFailedStatus(String jobRunId,
                                               SparkJobConfig jobConfig,
                                               JobExecutionError restError)
  {
    String hostname = configuration.getAppHostname();
    SparkJobResult results = new SparkJobResult(jobConfig.getId(), jobRunId, Long.valueOf(0), restError);
    return new SparkJobStatus(
            SparkJobStatus.State.error,
            jobRunId,
            jobConfig,
            hostname,
            results);
  }

  /**
   * Like createdFailedStatus but in the skipped state, with no error in the result.
   */
  protected SparkJobStatus createSkippedStatus(String jobRunId, SparkJobConfig jobConfig) {
    String hostname = configuration.getAppHostname();
    SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, Long.valueOf(0), null);
    return new SparkJobStatus(
            SparkJobStatus.State.skipped,
            jobRunId,
            jobConfig,
            hostname,
            result);
  }

  /**
   * The config is turned into a JSON tree, query parameters are written over its top-level fields,
   * and the tree is read back into the same config class. For aggregator configs, rows,
   * referenceTime and aggregationTime are decided from the original config object. They therefore
   * replace any same-named query parameter, for example rows becomes 10000 when the config has
   * none.
   */
  public SparkJobConfig prepareJob(String id, SparkJobConfig config, Map<String, List<String>> queryParams) throws Exception {
    ObjectNode jsonConfig = (ObjectNode) mapper.valueToTree(config);
    this.applyQueryParamOverrides(jsonConfig, queryParams);

    if (config instanceof AggregatorJobConfig) {
      AggregatorJobConfig ajc = (AggregatorJobConfig) config;
      String collectionId = ajc.getInputCollection();
      // Captured once so a defaulted referenceTime and aggregationTime share the same instant.
      long aggregationTime = System.currentTimeMillis();
      if (ajc.getRows() == null) {
        final int initialRows = 10000;
        jsonConfig.put("rows", initialRows);
      } else {
        jsonConfig.put("rows", ajc.getRows());
      }

      if (ajc.getReferenceTime() == null) {
        // Only the first "time" value is used; it is parsed as an ISO-8601 instant in
        // retrieveReferenceTime.
        List<String> param = queryParams.get("time");
        String p_time = (param != null && param.size() > 0) ? param.get(0) : null;

        final long referenceTime = retrieveReferenceTime(p_time, aggregationTime);
        jsonConfig.put("referenceTime", referenceTime);
      } else {
        jsonConfig.put("referenceTime", ajc.getReferenceTime().getTime());
      }

      if (ajc.getAggregationTime() == null) {
        jsonConfig.put("aggregationTime", aggregationTime);
      } else {
        jsonConfig.put("aggregationTime", ajc.getAggregationTime().getTime());
      }

      // auto catchup for jobs that have sourceCatchup option set to true
      JsonNode definition = jsonConfig.get("definition");
      // Query parameters are also written into the nested definition object when it is a JSON
      // object.
      if (definition != null) {
        if (definition instanceof ObjectNode) {
          applyQueryParamOverrides((ObjectNode) definition, queryParams);
        }

        // With sourceCatchup on, an explicit catchupRange parameter wins. Otherwise the range
        // comes from the last finished run in history.
        if (definition.has("sourceCatchup") && definition.get("sourceCatchup").asBoolean()) {

          String catchupRange = null;
          if (queryParams.containsKey("catchupRange")) {
            List<String> catchupRangeList = queryParams.get("catchupRange");
            if (catchupRangeList != null && !catchupRangeList.isEmpty()) {
              catchupRange = catchupRangeList.get(0);
            }
          }

          // flush buffered history before reading the last run from it
          if (catchupRange == null) {
            // Flushing first makes the latest buffered run visible to getCatchupTimeRange.
            history.flushBuffers();
            catchupRange = getCatchupTimeRange(collectionId, id);
          }

          if (catchupRange != null) {
            log.debug("Setting catchupRange={} for job: {}", catchupRange, id);
            jsonConfig.put("catchupRange", catchupRange);
          }
        }
      }
    }

    // convert the overridden JSON back into a config object of the same class
    config = (SparkJobConfig) mapper.treeToValue(jsonConfig, config.getClass());

    return config;
  }

  /**
   * Parameters with a null or empty value list are skipped. A single value becomes a string field,
   * and several become a string array. For example, rows=5 gives "rows":"5", and tag=a plus tag=b
   * gives "tag":["a","b"]. Existing fields with the same name are replaced.
   */
  private void applyQueryParamOverrides(ObjectNode jsonConfig, Map<String, List<String>> queryParams) {
    for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
      if (entry.getValue() == null || entry.getValue().isEmpty())
        continue;

      if (entry.getValue().size() == 1) {
        jsonConfig.put(entry.getKey(), entry.getValue().get(0));
      } else {
        ArrayNode arrayNode = jsonConfig.arrayNode();
        for (String v : entry.getValue()) {
          arrayNode.add(v);
        }
        jsonConfig.put(entry.getKey(), arrayNode);
      }
    }
  }

  /**
   * Returns the epoch millis of the parsed instant, or aggregationTime when no value is given or
   * parsing fails (the failure is only logged).
   */
  private long retrieveReferenceTime(String p_time, long aggregationTime) {
    long now = aggregationTime;
    if (p_time != null) {
      try {
        Date d = new Date(Instant.parse(p_time).toEpochMilli());
        now = d.getTime(); // use the given time as reference time
      } catch (Exception e) {
        log.warn("Invalid 'time' parameter, using NOW", e);
      }
    }
    return now;
  }

  /**
   * Throws only when an error status carries an error object. An error status without one is
   * returned like any other. The error status is stored so later status reads see it, unless a run
   * for the key is still in progress.
   */
  public SparkJobStatus submitJob(SparkClient client, SparkJobConfig config, String jobRunId, String key, boolean sync)
          throws JobExecutionError
  {
    // Everything up to building a status happens in submitJobInternal; this method only handles
    // the error outcome.
    SparkJobStatus status = submitJobInternal(jobRunId, client, config, key, sync);
    if (status.isTerminalState() && status.getState().equals(SparkJobStatus.State.error)) {
      // time to throw this error to the higher level ...
      final Optional<JobExecutionError> maybeException = getExceptionIfPresent(status);
      // When the status carries no error, a generic one is created just for the log line.
      log.error("Error executing job {}: {}", key, maybeException.orElse(
              new JobExecutionError(FusionResource.spark(key), jobRunId, SparkErrors.JobExecutionError, "(no error message captured)")).toString());
      synchronized (this) {
        JobStateTracker tracker = jobs.getIfPresent(key);
        // The error is stored only if no run for the key is in progress. For example, an "already
        // running" rejection must not replace the live run's tracker state, because a stored
        // terminal status would make that run look complete.
        if (tracker == null || tracker.isComplete()) {
          setFinalStatus(key, status);
        }
      }
      if (maybeException.isPresent()) {
        throw maybeException.get();
      }
    }
    return status;
  }

  /**
   * Extracts the error object from the status's result, if both exist.
   */
  private Optional<JobExecutionError> getExceptionIfPresent(SparkJobStatus status) {
    if (status.getResult() != null && status.getResult().getError() != null) {
      return Optional.of(status.getResult().getError());
    }

    return Optional.empty();
  }

  /**
   * Under the manager's lock, it rejects a key whose run is still in progress, resets a completed
   * tracker, stamps the submit time, builds the job, submits it and registers the tracker. Waiting
   * for the result happens outside the lock, so other keys can be submitted meanwhile. Every early
   * return yields an error or skipped status. MDC properties set for the job are cleared in the
   * finally block.
   */
  private SparkJobStatus submitJobInternal(String jobRunId,
                                           SparkClient client,
                                           SparkJobConfig config,
                                           String key,
                                           boolean sync)
  {
    try {
      // need to synchronize here to ensure 2 simultaneous requests don't both submit
      SparkClient.SparkResponse objectFuture = null;
      synchronized (this) {
        JobStateTracker tracker = jobs.getIfPresent(key);
        if (tracker != null) {
          log.debug("Spark job already exists: {}", tracker);
          if (!tracker.isComplete()) {
            // The rejection does not touch the running tracker.
            return createdFailedStatus(jobRunId, config, new JobExecutionError(FusionResource.spark(key),
                    jobRunId,
                    Response.Status.BAD_REQUEST,
                    AggregatorErrors.InvalidParameters,
                    "Spark job " + key + " is already running; status: " + tracker));
          } else {
            // clear out the previous spark job response just to be sure
            tracker.reset();
            log.debug("Previous run of Spark job " + key + " is in the " + tracker + " state when received submit request.");
          }
        }

        // Stored only once, so resubmitting the same config object keeps the first submit time.
        if (!config.getAdditionalProperties().containsKey("submitted")) {
          // register startup moment
          config.getAdditionalProperties().put("submitted", System.currentTimeMillis());
        }

        SparkJob job;
        try {
          // Build failures become error statuses: IllegalArgumentException as a bad request with a
          // JSON parse error, JobExecutionError as is, and RESTError wrapped.
          job = sparkJobFactory.buildSparkJob(jobRunId, config);
        } catch (IllegalArgumentException e) {
          return createdFailedStatus(jobRunId,
                  config,
                  new JobExecutionError(FusionResource.spark(key), jobRunId,
                          Response.Status.BAD_REQUEST,
                          Errors.JsonParse,
                          "Job configuration error for" + " " + key)
          );
        } catch (JobExecutionError jee) {
          log.error("Error while building spark job: ", jee);
          return createdFailedStatus(jobRunId, config, jee);
        } catch (RESTError re) {
          log.error("Error while building spark job: ", re);
          return createdFailedStatus(jobRunId, config, new JobExecutionError(FusionResource.spark(key), jobRunId, re));
        }

        // A null job from the factory is treated as a skip and stored as the key's final status.
        if (job == null) {
          SparkJobStatus sjs = createSkippedStatus(jobRunId, config);
          setFinalStatus(key, sjs);
          return sjs;
        }

        // Puts job fields into the logging MDC so the following log lines carry them.
        setMDC(job);

        try {
          objectFuture = submitJobWithStateCheck(client, job);

          // No response means nothing was registered, so the key stays free for a retry.
          if (objectFuture == null) {
            return createdFailedStatus(jobRunId, config,
                    new JobExecutionError(FusionResource.spark(key),
                            jobRunId,
                            Response.Status.INTERNAL_SERVER_ERROR,
                            SparkErrors.JobExecutionError,
                            "Submit Spark job '" + key + "' to driver failed! Check driver log for details.")
            );
          }

          // Registering while still holding the lock makes a concurrent submit for the same key
          // see this run as in progress.
          addSparkJob(key, job, objectFuture);
        } catch (SparkNotAvailableException e) {
          log.error("Attempting to run a Spark job but no Spark master is available (message: " + e.getMessage() + ")");
          return createdFailedStatus(jobRunId,
                  config,
                  new JobExecutionError(FusionResource.spark(key), jobRunId,
                          Response.Status.BAD_REQUEST,
                          Errors.General,
                          "Spark is not running in this cluster. Ensure that a spark master and spark worker are running (using bin/spark-master and bin/spark-worker, for example).")
          );
        }
      }

      // An asynchronous submit also waits when the future already finished, so the caller gets the
      // completed status. objectFuture is non-null here, since the null case returned earlier.
      if (sync || objectFuture.isDone()) {
        int waitTime = configuration.getInt(SYNC_WAIT_TIME, DEFAULT_SYNC_WAIT_TIME);
        if (sync) {
          log.info("Synchronously waiting up to "+waitTime+" secs for Spark job '" + key + "' to complete, done already? " + objectFuture.isDone());
        }

        RTimer timer = new RTimer();
        try {
          // The result itself is only logged; the returned status comes from getSparkJobStatus
          // below.
          Object obj = getResultSync(key, objectFuture, waitTime);
          if (log.isDebugEnabled()) {
            log.debug("Spark job '" + key + "' finished in " + (Math.round(timer.getTime() / 1000.0)) + " secs with result: " + obj);
          }
        } catch (JobExecutionError jee) {
          log.error("Get result sync for job " + key + " failed due to: " + jee, jee);
          return createdFailedStatus(jobRunId, config, jee);
        } catch (RESTError re) {
          log.error("Get result sync for job " + key + " failed due to: " + re, re);
          return createdFailedStatus(jobRunId, config, new JobExecutionError(FusionResource.spark(key), jobRunId, re));
        } catch (RuntimeException exc) {
          // the exception thrown by the job could be any number of things, so log it in full
          log.error("Get result sync for job " + key + " failed due to: " + exc, exc);
          return createdFailedStatus(jobRunId, config, new JobExecutionError(FusionResource.spark(key), jobRunId,
              Response.Status.INTERNAL_SERVER_ERROR,
              Errors.General,
              exc.getMessage(), exc
           ));
        }
      }

      // In NORMAL phase this returns the stored status if the completion listener already set one,
      // otherwise a live status.
      return getSparkJobStatus(key, Phase.NORMAL);
    } finally {
      unsetMDC();
    }
  }

  /**
   * Passes the job to the client unchanged; a null return is handled by the caller.
   */
  private SparkClient.SparkResponse submitJobWithStateCheck(SparkClient client, SparkJob job)
  {
    SparkClient.SparkResponse objectFuture;
    objectFuture = client.submitJob(job);

    return objectFuture;
  }

  /**
   * Counts the run, makes sure the key has a tracker and starts a fresh timer through updateState.
   * It then attaches a listener that calls onJobCompleted on the pool with the job's MDC
   * properties. Runs under the manager's lock.
   */
  private synchronized void addSparkJob(String key, SparkJob job, SparkClient.SparkResponse future) {
    counter.inc();

    JobStateTracker tracker = jobs.getIfPresent(key);
    if (tracker == null) {
      tracker = new JobStateTracker(key, job, future);
      jobs.put(key, tracker);
    }

    tracker.updateState(job, future, timer.time());

    future.addListener(() -> {
      setMDC(job);
      try {
        onJobCompleted(key);
      } finally {
        unsetMDC();
      }
    }, threadPool);
  }

  /**
   * Runs under the manager's lock. The FINAL phase can wait up to FINISH_WAIT_TIME seconds for the
   * result, and submissions block on that lock meanwhile. Exceptions are logged, not propagated.
   * The tracker is reset in every case, leaving only the stored status.
   */
  protected synchronized void onJobCompleted(String key) {
    try {
      // The FINISHING read happens after updateState cleared any old status, so it builds a live
      // status from the finished future and stores it.
      SparkJobStatus jobStatus = getSparkJobStatus(key, Phase.FINISHING);
      log.debug("For FINISHING phase, Spark job {} has status: {}", key, jobStatus);
      if (jobStatus != null) {
        setFinalStatus(key, jobStatus);
      }

      // An error found in FINISHING is kept as is. Otherwise FINAL fetches the actual result,
      // which can still turn the state into error or cancelled.
      if (jobStatus == null || SparkJobStatus.State.error != jobStatus.getState()) {
        jobStatus = getSparkJobStatus(key, Phase.FINAL);
        log.debug("For FINAL phase, Spark job " + key + " has status: " + jobStatus);
        // the future is complete so keep the final result
        if (jobStatus != null) {
          setFinalStatus(key, jobStatus);
        } else {
          log.error("Error: JobStatus is null for job type " + key + ". Unable to store history!");
        }
      }

      if (jobStatus != null) {
        SparkJobResult result = jobStatus.getResult();
        if (result != null) {
          // The result's "aggregated" and "raw" properties are read as Numbers and truncated to
          // int before being added to the counters.
          Number n = (Number) result.getAdditionalProperties().get("aggregated");
          if (n != null) {
            aggregatedCounter.inc(n.intValue());
          }
          n = (Number) result.getAdditionalProperties().get("raw");
          if (n != null) {
            processedDocsCounter.inc(n.intValue());
          }
        }

        // Timing and history are written only when a status exists.
        afterSparkJob(key, jobStatus);
      }
    } catch (Exception exc) {
      log.error("Error in job " + key + " future listener callback: " + exc, exc);
    } finally {
      JobStateTracker tracker = jobs.getIfPresent(key);
      if (tracker != null) {
        log.debug("Resetting tracker for " + key);
        tracker.reset();
      }
    }
  }

  /**
   * Converts a status to a plain map through a JSON tree; on failure it logs and returns an empty
   * map.
   */
  public Map<String,Object> statusToMap(SparkJobStatus aggStatus) {
    ObjectNode node = (ObjectNode) mapper.valueToTree(aggStatus);
    try {
      return mapper.treeToValue(node, Map.class);
    } catch (IOException e) {
      log.error("Error converting SparkJobInfo to Map: ", e);
      return Collections.emptyMap();
    }
  }

  /**
   * It waits on the future for up to waitSeconds, then subtracts the whole seconds spent.
   * getResult throws on timeout, so the rest runs only once the future finished. It then polls the
   * status once a second until it is terminal, because the stored status only updates when the
   * completion listener runs. For example, 3600 seconds with a future done after 100.7 seconds
   * leaves at most 3500 polls.
   */
  private SparkJobResult getResultSync(String key,
                                       SparkClient.SparkResponse objectFuture,
                                       int waitSeconds) throws RESTError {

    long start = System.currentTimeMillis();
    SparkJobResult res = getResult(key, objectFuture, waitSeconds);
    waitSeconds -= (int)((System.currentTimeMillis() - start)/1000);
    if (waitSeconds <= 0) {
      return res; // that's end of maximum time to wait
    }

    // if here, it means the spark future completed, but the fusion
    // job is not done yet ... need to else loop and wait until the status is terminal or we've waited long enough
    int waitLoops = 0;
    do {
      SparkJobStatus status = getSparkJobStatus(key, Phase.NORMAL);
      if (status != null && status.isTerminalState()) {
        break;
      }

      ++waitLoops;

      // Every 30 polls, about 30 seconds, it logs progress.
      if (waitLoops % 30 == 0) {
        log.info("Still waiting for sync job "+key+" to finish, waited "+
                TimeUnit.SECONDS.convert(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS)+
                " secs so far ... current state is: "+(status == null ? "null" : status.getState()));
      }

      // wait up to 1 second
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ignore) {
        // An interrupt ends the polling early; the future's result is still returned.
        break;
      }

    } while (--waitSeconds > 0);

    return res;
  }


  /**
   * Returns null for a null future. Otherwise it waits up to waitSeconds and maps failures to
   * JobExecutionError. Interruption becomes a 500 error and a timeout becomes a 408. An
   * ExecutionException rethrows the first JobExecutionError in its cause chain, else wraps the
   * first RESTError, else raises a generic 500 with the unwrapped root cause.
   */
  private static SparkJobResult getResult(String jobId,
                                          SparkClient.SparkResponse objectFuture,
                                          int waitSeconds) throws RESTError {
    if (objectFuture == null) return null;

    SparkJobResult result;
    try {
      result = objectFuture.get(waitSeconds, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      log.error("Interrupted while waiting for the "+objectFuture.getId()+" job to complete:", e);
      throw new JobExecutionError(FusionResource.spark(jobId),
              objectFuture.getId(),
              Response.Status.INTERNAL_SERVER_ERROR,
              AggregatorErrors.Unknown,
              "Interrupted while waiting for the job to complete", e);
    } catch (ExecutionException e) {
      final Throwable rootError = unwrap(e);
      log.error("Error during job "+objectFuture.getId()+" execution:", rootError);

      Optional<Throwable> jee = Throwables
              .getCausalChain(e)
              .stream()
              .filter(t -> t instanceof JobExecutionError)
              .findFirst();
      if (jee.isPresent()) {
        throw (JobExecutionError)jee.get();
      }

      jee = Throwables
          .getCausalChain(e)
          .stream()
          .filter(t -> t instanceof RESTError)
          .findFirst();
      if (jee.isPresent()) {
        throw new JobExecutionError(FusionResource.spark(jobId), objectFuture.getId(), (RESTError)jee.get());
      }

      // String.valueOf turns a null message into the text "null" rather than failing.
      String errMsg = String.valueOf(e.getMessage());
      // Removes the Ignite exception class prefix that the message text may contain.
      errMsg = errMsg.replace("class org.apache.ignite.IgniteException: ", " ");
      throw new JobExecutionError(FusionResource.spark(jobId),
              objectFuture.getId(),
              Response.Status.INTERNAL_SERVER_ERROR,
              SparkErrors.JobExecutionError,
              "Error during job execution: " + errMsg, rootError);
    } catch (TimeoutException e) {
      log.error("Job "+objectFuture.getId()+" timed out.", e);
      throw new JobExecutionError(FusionResource.spark(jobId),
              objectFuture.getId(),
              Response.Status.REQUEST_TIMEOUT,
              AggregatorErrors.Unknown,
              "Timeout while waiting for job to complete", e);
    }

    return result;
  }

  /**
   * Walks the cause chain, starting with e itself, and returns the first throwable that is not an
   * ExecutionException or an Ignite exception. If every link is such a wrapper, e itself is
   * returned. For example, ExecutionException caused by IgniteException caused by IOException
   * yields the IOException.
   */
  protected static Throwable unwrap(ExecutionException e) {
    Optional<Throwable> root = Throwables
            .getCausalChain(e)
            .stream()
            .filter(t ->
                    !(t instanceof IgniteCheckedException)
                            && !(t instanceof ExecutionException)
                            && !(t instanceof IgniteException))
            .findFirst();
    return root.orElse(e);
  }

  /**
   * Public status read, always in the NORMAL phase.
   */
  public SparkJobStatus getSparkJobStatus(String key) {
    return getSparkJobStatus(key, Phase.NORMAL);
  }

  /**
   * Outside FINAL, a stored status is returned as is. A tracker without a job returns its stored
   * status. Otherwise a new status is built from the live response. Its state comes from the
   * tracker's getState, and its result comes from the future, chosen by phase and done flag. Any
   * failure while reading the result becomes an error, or a cancelled state, carrying the
   * extracted error. Aggregator configs produce an AggregationJobStatus with reference and job
   * times and a signals map.
   */
  private SparkJobStatus getSparkJobStatus(String key, Phase phase) {

    try {

      JobStateTracker tracker = jobs.getIfPresent(key);
      if (tracker == null) return null;

      SparkJob job = tracker.job;
      setMDC(job);

      if (phase != Phase.FINAL) {
        SparkJobStatus finishedStatus = tracker.getFinalStatus();
        if (finishedStatus != null) {
          log.debug("Found Spark job {} (phase {}) with state: {}", key, phase, finishedStatus.getState());
          return finishedStatus;
        }
      }

      if (job == null) {
        SparkJobStatus sjs = tracker.getFinalStatus();
        log.debug("Spark job {} not found in job status map (phase {}) returning status: {}", key, phase, sjs);
        return sjs;
      }

      SparkClient.SparkResponse objectFuture = tracker.getResponseFuture();

      // this shouldn't happen, but just in case ...
      if (objectFuture == null) {
        log.warn("No response found for Spark job {} with id {} we thought was running.", key, job.getJobRunId());
        // A tracker with a job but no response reaches here, for example one reset after
        // completion with no stored status. It is removed, so the next submit starts with a fresh
        // tracker.
        jobs.invalidate(key);
        return null;
      }

      SparkJobConfig confObj = job.getJobConfig();
      String jobId = job.getJobRunId();
      long jobTime = System.currentTimeMillis();
      // Both times default to now; for aggregator configs they come from the config's
      // aggregationTime and referenceTime, with referenceTime falling back to the job time.
      long referenceTime = jobTime;
      String collectionId = "";
      AggregationType aggType = null;
      if (confObj instanceof AggregatorJobConfig) {
        aggType = ((AggregatorJobConfig)confObj).getAggregationType();
        Date at = ((AggregatorJobConfig)confObj).getAggregationTime();
        if (at != null) {
          jobTime = at.getTime();
        }
        Date ref = ((AggregatorJobConfig)confObj).getReferenceTime();
        if (ref != null) {
          referenceTime = ref.getTime();
        } else {
          referenceTime = jobTime;
        }
        collectionId = ((AggregatorJobConfig)confObj).getInputCollection();
      }

      SparkJobResult sparkJobResult;
      // The state is computed before the result is read, and the catch block below can still
      // override it.
      SparkJobStatus.State state = tracker.getState(phase);

      Map<String, Object> sigMap = new HashMap<>();
      if (confObj instanceof AggregatorJobConfig) {
        // The signals map carries the aggregation type's signal types; the state is added under
        // "stats" once the status is built.
        sigMap.put("types", ((AggregatorJobConfig) confObj).getAggregationType().signalTypes);
      }

      try {
        // FINAL waits up to FINISH_WAIT_TIME seconds; a timeout surfaces as a JobExecutionError
        // and turns the state into error below.
        if (phase == Phase.FINAL) {
          // wait for the final result and cancel the future if it is still running afterwards
          int waitTime = configuration.getInt(FINISH_WAIT_TIME, DEFAULT_FINISH_WAIT_TIME);
          sparkJobResult = getResult(key, objectFuture, waitTime);
          if (!objectFuture.isDone()) {
            log.warn("Job " + key + " still running after final phase - forcing cancel...");
            objectFuture.cancel(true);
          }
        } else if (objectFuture.isDone()) {
          // A finished future is read with a 10-second bound.
          sparkJobResult = getResult(key, objectFuture, 10);
        } else {
          // For a running future, the interim result comes from the response's current status.
          sparkJobResult = objectFuture.getStatus().getResult();
        }
      } catch (Throwable e) {
        state = SparkJobStatus.State.error;
        // Only an exception whose message is exactly "cancelled" maps to the cancelled state; any
        // other throwable gives error.
        if ("cancelled".equals(e.getMessage())) {
          state = SparkJobStatus.State.cancelled;
        }

        sparkJobResult =
                new SparkJobResult(
                        key,
                        job.getJobRunId(),
                        null,
                        JobExecutionError
                                .extractJobExecutionError(FusionResource.spark(key), job.getJobRunId(), e)
                                .orElse(new JobExecutionError(FusionResource.spark(key), job.getJobRunId(), SparkErrors.JobExecutionError, JobExecutionErrorView.getMessage(e)))
                );
      }

      // A null result is replaced by an empty one, so the status and later counter code always
      // have a result object.
      if (sparkJobResult == null) {
        sparkJobResult = new SparkJobResult(key, job.getJobRunId(), null);
      }

      if (log.isTraceEnabled()) {
        log.trace("Spark job " + jobId + " of type " + job.getClass().getName()
                + " returned: " + sparkJobResult + " (" + sparkJobResult.getClass().getName() + ")");
      }

      SparkJobStatus jobStatus;
      if (confObj instanceof AggregatorJobConfig) {
        jobStatus = new AggregationJobStatus(
                state,
                jobId,
                confObj,
                configuration.getAppHostname(),
                sparkJobResult,
                aggType,
                (aggType == null) ? null : aggType.outputCollection,
                referenceTime,
                DateUtils.solrFormat(new Date(referenceTime)),
                jobTime,
                DateUtils.solrFormat(new Date(jobTime)),
                collectionId,
                key);
        // The stats entry repeats the state chosen above inside the signals map.
        sigMap.put("stats", Collections.singletonMap("state", (Object) state));
        jobStatus.addAdditionalProperty("signals", sigMap);

      } else {
        jobStatus = new SparkJobStatus(state, jobId, confObj, configuration.getAppHostname(), sparkJobResult);
      }

      log.trace("Returning state={} (phase={}) for Spark job {} ({})",
              jobStatus.getState(), String.valueOf(phase), key, jobId);

      return jobStatus;

    } finally {
      unsetMDC();
    }
  }

  /**
   * Clears the MDC properties that setMDC added for the current thread.
   */
  private void unsetMDC() {
    SparkUtil.removeMDCProperties();
  }

  /**
   * Fills the logging MDC from the job plus the API service tag and this host's name.
   */
  private void setMDC(SparkJob job) {
    SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, configuration.getAppHostname());
  }

  /**
   * Stops the tracker's timer, started in updateState, and adds its nanoseconds to timerCounter.
   * The start time is derived as now minus the elapsed millis; for example, 2,500,000,000 ns gives
   * 2500 ms and start = now − 2500. Without a timer the duration is 0 and start equals now. Write
   * failures are logged, and a failed spark write does not prevent the aggregator write.
   */
  private void afterSparkJob(String key, SparkJobStatus status) {
    Timer.Context timerContext;
    JobStateTracker tracker = jobs.getIfPresent(key);
    if (tracker != null) {
      timerContext = tracker.timerContext;
    } else {
      timerContext = null;
    }

    long elapsedNanos = 0;
    long now = System.currentTimeMillis();
    if (timerContext != null) {
      elapsedNanos = timerContext.stop();
      timerCounter.inc(elapsedNanos);
    }

    Date start = new Date(now - (elapsedNanos / 1000000));

    long startEpoch = start.toInstant().toEpochMilli();
    long durationMillis = (elapsedNanos / 1000000);
    status.setTimes(startEpoch, now, durationMillis); // update status with real instant processing time


    // This method records processing time of the job and save it in different services history stores

    // spark job history
    Date end = new Date(now);
    HistoryEvent event =
            new HistoryEvent(start, end,"spark", "job", status.getState().toString(),
                    mapper.convertValue(status, Map.class), null);

    // aggregator job history
    HistoryEvent aggEvent = null;
    // Aggregation statuses are recorded a second time under the aggregator namespace.
    if (status instanceof AggregationJobStatus) {
      aggEvent = new HistoryEvent(start, end,"aggregator", "job", status.getState().toString(),
              mapper.convertValue(status, Map.class), null);
    }

    try {
      history.addItemHistory(versionedServiceName, key, event);
    } catch (IOException e) {
      log.warn("Could not save job history", e);
    }

    if (aggEvent != null) {
      try {
        history.addItemHistory(versionedAggrName, key, aggEvent);
      } catch (IOException e) {
        log.warn("Could not save job history", e);
      }
    }
  }

  /**
   * Cancels only a run still in progress and returns whether a cancel was requested. The
   * completion listener then records the outcome.
   */
  public boolean stopJob(String id) {
    JobStateTracker tracker = jobs.getIfPresent(id);
    if (tracker != null && !tracker.isComplete()) {
      tracker.getResponseFuture().cancel(true);
      return true;
    }
    return false;
  }

  /**
   * Cancels every live future whose job config type matches; a null type matches all.
   */
  public void stopAllJobs(String type) {
    for (Map.Entry<String, SparkClient.SparkResponse> e : getSparkFutures(type).entrySet()) {
      e.getValue().cancel(true);
    }
  }

  /**
   * Same as stopAllJobs, restricted further to keys that start with the prefix.
   */
  public void stopAllJobsWithPrefix(String type, String prefix) {
    for (Map.Entry<String, SparkClient.SparkResponse> e: getSparkFutures(type).entrySet()) {
      if (e.getKey().startsWith(prefix)) {
        e.getValue().cancel(true);
      }
    }
  }

  /**
   * Collects trackers that still hold a response, keyed by tracker key and filtered by job config
   * type when a type is given. A tracker with a response but no job is reset, dropping its
   * response. Its response is still put in the map, so callers still cancel it.
   */
  private Map<String, SparkClient.SparkResponse> getSparkFutures(String type) {
    Map<String, SparkClient.SparkResponse> result = new HashMap<>();
    for (JobStateTracker tracker : jobs.asMap().values()) {
      SparkClient.SparkResponse response = tracker.getResponseFuture();

      if (response == null) continue;

      String id = response.getId();
      SparkJob job = tracker.job;

      boolean add = true;
      if (job == null) {
        // this would be weird, but just in case
        log.warn("No Spark job found for: "+id);
        // clean up the job tracker in case it's erroneously in jobs map
        tracker.reset();
      } else {
        if (type != null) {
          add = (job.getJobConfig() != null && type.equals(job.getJobConfig().getType()));
        }
      }

      if (add) {
        result.put(tracker.key, response);
      }
    }
    return result;
  }

  /**
   * shutdownNow interrupts running listener threads and drops queued listener tasks, so
   * completions in flight at shutdown may not be recorded.
   */
  @PreDestroy
  public void shutdown() throws Exception {
    threadPool.shutdownNow();
  }
}
