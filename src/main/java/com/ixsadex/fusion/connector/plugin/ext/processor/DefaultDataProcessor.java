/*
 * Drives a connector job as a sequence of phases, each fed from its own bounded queue of input
 * items. startUp starts the fetcher controller and the data store, builds one work queue per phase
 * (or one for a default content phase), and makes sure the access control store exists. run then
 * schedules a monitor task and calls runPhase for each phase in turn while the service is running.
 * Within a phase, a pre-fetch call runs first, then a pool of workers polls the phase queue and
 * passes each FetchInput to the event handler, and a post-fetch call follows that can purge stray
 * or transient items in parallel batches. Workers, the monitor and the phase thread coordinate
 * through shared atomic flags, a cyclic barrier and latches that are replaced at the start of
 * every phase, and shutDown tears everything down once and releases waitUntilDone.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.CoreConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Message;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorMetadata;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlStoreFactory;
import com.ixsadex.fusion.connector.plugin.ext.DefaultTaskManager;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobStatus;
import com.ixsadex.fusion.connector.plugin.ext.job.JobHistory;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.connector.plugin.ext.state.AbstractStatefulService;
import com.ixsadex.fusion.connector.plugin.ext.state.StateManager;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDataProcessor extends AbstractStatefulService<StartParams, Void, StopParams, Void>
    implements DataProcessor {

  private static final Logger logger = LoggerFactory.getLogger(DefaultDataProcessor.class);

  /**
   * Shared Jackson mapper, used only to serialize the metric registry for diagnostic debug logging
   * in the monitor.
   */
  private static final ObjectMapper om = new ObjectMapper();

  /**
   * Name under which initMetrics registers a gauge that reports the size of the current phase's
   * work queue.
   */
  public static final String JOB_INPUT_ITEMS_QUEUE_SIZE = "job.input-items.queue.size";
  /**
   * Work queues keyed by phase name. They are created in startUp and read by the phase runner, the
   * workers, the gauge and currentSize; shutDown clears them but leaves them in the map.
   */
  private final ConcurrentMap<String, BlockingQueue<InputItem>> workQueues;

  // This phase is used when phases are not defined
  private final Phase DEFAULT_PHASE = new Phase(FetcherType.CONTENT, "default");

  // datastore this is using
  private final ConnectorDataStore store;
  /**
   * Counts every emit callback from a fetch call, whether or not the result is then added; the
   * total is logged at shutdown.
   */
  private final AtomicLong emitCount = new AtomicLong();
  /**
   * Phase runner for the phase in progress. It is null until the first runPhase sets it, which is
   * why the monitor and the gauge check for null first.
   */
  private final AtomicReference<ConnectorDataStore.PhaseRunner> currentPhaseRunner = new AtomicReference<>();
  // submits tasks
  private final TaskManager taskManager;
  // plugins to spawn to fetch items
  private final int workerCount;
  /**
   * Number of processNextFetchInput calls currently in progress on worker threads.
   */
  private final AtomicLong pendingFetchCalls = new AtomicLong();
  /**
   * Barrier that workers meet at once the monitor sets workersShouldCheckIn; runPhase installs a
   * new one for each phase.
   */
  private final AtomicReference<CyclicBarrier> barrierRef = new AtomicReference<>();
  /**
   * Latch that runPhase blocks on after post-fetch; releaseCurrentPhase counts it down, and each
   * phase gets a fresh one.
   */
  private final AtomicReference<CountDownLatch> phaseFinishedLatch = new AtomicReference<>();

  /**
   * Shared seed item with no target phase; processNextFetchInput compares by identity so that it
   * skips the target-phase check.
   */
  private final FetchInput SEED_INPUT = FetchInput.builder(null).build();
  // start job
  private final FetcherController fetcherController;
  private final DataProcessorEventHandler eventHandler;
  // job metadata
  private final ConnectorJob job;
  /**
   * When true, workers leave their loop at the next check. It is reset to false at each phase
   * start and set by releaseCurrentPhase and shutDown.
   */
  private final AtomicBoolean stopCurrentPhaseWorkers = new AtomicBoolean();
  /**
   * First error a worker hit; compareAndSet keeps the earliest one. runPhase rethrows it after the
   * phase ends, which stops the phase loop in run.
   */
  private final AtomicReference<Throwable> processingFailureCause = new AtomicReference<>();
  // used to log worker pool state every so often
  private final ScheduledExecutorService phaseMonitor;
  private final ConnectorConfig connectorConfig;
  /**
   * Capacity given to workQueueBuilder for each phase queue; 1000 unless core fetch settings
   * supply another value.
   */
  private final int workQueueCapacity;
  private final AccessControlStoreFactory accessControlStore;
  /**
   * Phases declared by the connector metadata; an empty list makes run and startUp use
   * DEFAULT_PHASE.
   */
  private final List<Phase> phases;
  /**
   * Makes the body of shutDown run only once, even when both the failure listener and the normal
   * stop path call it.
   */
  private final AtomicBoolean teardownComplete = new AtomicBoolean();
  // called to signal done
  private final CountDownLatch done = new CountDownLatch(1);
  // flag to signal workers to check in waiting on work-queue size to drop
  private final AtomicBoolean workersShouldCheckIn = new AtomicBoolean();
  /**
   * Set by the monitor once the service leaves its running state; the wait loops in startUp and
   * runPhase end when it is true.
   */
  private final AtomicBoolean stopping = new AtomicBoolean();
  /**
   * Latch held during pre-fetch. triggerPreFetch counts it down and then sets it to null, and
   * getCurrentPhaseStatus treats either null or zero as pre-fetch done.
   */
  private final AtomicReference<CountDownLatch> currentPreFetchLatch = new AtomicReference<>();
  private final JobHistory jobHistory;
  /**
   * Job states in which a requested purge of stray items is skipped in triggerPostFetch.
   */
  private final List<ConnectorJobStatus.State> invalidFinalStatesForPurge = List.of(
          ConnectorJobStatus.State.STOPPING,
          ConnectorJobStatus.State.STOPPED,
          ConnectorJobStatus.State.ABORTING,
          ConnectorJobStatus.State.ABORTED,
          ConnectorJobStatus.State.FAILING,
          ConnectorJobStatus.State.FAILED);

  /**
   * Hand-off queue between deleteTransientItems, which puts batches of item maps, and the consumer
   * threads in triggerPostFetch that turn them into deletes; the injected constructor bounds it at
   * 100000 batches.
   */
  private final BlockingQueue<List<Map<String,Object>>> postFetchTransientDeletionQueue;
  /**
   * Creates a work queue of the given capacity; called once per phase in startUp.
   */
  private final Function<Integer, BlockingQueue<InputItem>> workQueueBuilder;

  /**
   * Injection constructor that wires the defaults: an event handler built around the item
   * processor controller, a task manager over a fixed pool of workerCount conn-fetch-worker
   * threads, InputItemQueue work queues, and a linked blocking queue bounded at 100000 for
   * post-fetch batches.
   */
  @Inject
  public DefaultDataProcessor(ConnectorMetadata connectorMetadata,
                              ConnectorDataStore store,
                              ConnectorConfig config,
                              ConnectorJob job,
                              FetcherController fetcherController,
                              DataProcessorFactory processorFactory,
                              AccessControlStoreFactory accessControlStore,
                              JobHistory jobHistory) {
    this(
        connectorMetadata,
        store,
        config,
        job,
        fetcherController,
        processorFactory,
        accessControlStore,
        jobHistory,
        itemProcessorController -> new DataProcessorEventHandler(fetcherController, itemProcessorController, job, config),
        (workerCount) -> new DefaultTaskManager(Executors.newFixedThreadPool(workerCount, new ThreadFactoryMDC("conn-fetch-worker-%d"))),
        InputItemQueue::new,
        Queues.newLinkedBlockingQueue(100000));
  }

  /**
   * Full constructor that takes builders for the event handler, task manager and work queues so
   * that callers can supply their own.
   */
  public DefaultDataProcessor(ConnectorMetadata connectorMetadata,
                              ConnectorDataStore store,
                              ConnectorConfig config,
                              ConnectorJob job,
                              FetcherController fetcherController,
                              DataProcessorFactory processorFactory,
                              AccessControlStoreFactory accessControlStore,
                              JobHistory jobHistory,
                              Function<ItemProcessorController<EmitResult>, DataProcessorEventHandler> eventHandlerBuilder,
                              Function<Integer, TaskManager> taskManagerBuilder,
                              Function<Integer, BlockingQueue<InputItem>> workQueueBuilder,
                              BlockingQueue<List<Map<String,Object>>> postFetchDeletionQueue) {
    // Hands the lifecycle steps to the base state machine; each lambda casts the generic service
    // back to this class to reach its private step.
    super(DataProcessor.class.getSimpleName(),
        self -> ((DefaultDataProcessor) self).startUp(),
        self -> ((DefaultDataProcessor) self).run(),
        self -> ((DefaultDataProcessor) self).shutDown());
    // If the service fails, teardown runs at once; the guard in shutDown turns later calls into
    // no-ops.
    addListener(new StateManager.Listener<StartParams, StopParams>() {
      @Override
      public void failed(StateManager.State from, Throwable failure) {
        DefaultDataProcessor.this.shutDown();
      }
    });
    // The controller built here is used only as the input to eventHandlerBuilder.
    var itemProcessorController = new ItemProcessorController<EmitResult>(processorFactory.create(null));
    this.job = job;
    this.connectorConfig = config;
    this.fetcherController = fetcherController;
    this.store = store;
    this.workQueues = Maps.newConcurrentMap();
    eventHandler = eventHandlerBuilder.apply(itemProcessorController);
    int defaultWorkQueueCapacity = 1000;
    int defaultNumWorkerThreads = 20;
    CoreConfig systemSettings = connectorConfig.coreProperties();
    // Fetch queue size and thread count come from the core fetch settings only when both the core
    // properties and their fetch settings are non-null; otherwise they stay at 1000 and 20.
    if(systemSettings != null) {
      CoreConfig.FetchSystemSettings fetchSettings = connectorConfig.coreProperties().fetchSettings();
      if (fetchSettings != null) {
        defaultWorkQueueCapacity = fetchSettings.fetchItemQueueSize();
        defaultNumWorkerThreads = fetchSettings.numFetchThreads();
      }
    }
    this.workQueueCapacity = defaultWorkQueueCapacity;
    this.workerCount = defaultNumWorkerThreads;
    // The task manager is built for workerCount threads, and fetch workers, pre-fetch and
    // post-fetch tasks are all submitted to it.
    this.taskManager = taskManagerBuilder.apply(workerCount);
    this.accessControlStore = accessControlStore;
    // Single-thread scheduler used only for the monitor task that run schedules.
    this.phaseMonitor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryMDC("conn-proc-monitor"));
    this.phases = connectorMetadata.getPhases();
    this.jobHistory = jobHistory;
    this.postFetchTransientDeletionQueue = postFetchDeletionQueue;
    this.workQueueBuilder = workQueueBuilder;
  }

  /**
   * Reports the run count from the job history and that count plus one; for example, two earlier
   * runs give 2 and 3.
   */
  @Override
  public JobRunInfo getJobRunInfo() {
    return new JobRunInfo(
        job.getId(),
        connectorConfig.id(),
        jobHistory.getNoOfRuns(),
        jobHistory.getNoOfRuns() + 1,
        jobHistory.getFirstRunTimeMs(),
        jobHistory.getLastRunTimeMs());
  }

  /**
   * This service produces no start result and no stop result.
   */
  @Override
  public Optional<Void> getStartResult() {
    return Optional.empty();
  }

  @Override
  public Optional<Void> getStopResult() {
    return Optional.empty();
  }

  @Override
  public Throwable getProcessingFailureCause() {
    return processingFailureCause.get();
  }

  /**
   * Called as the service's run step. The monitor is scheduled first so that it watches every
   * phase and can end the current one once the service stops running; the phases then run strictly
   * one after another on this thread.
   */
  private void run() {
    phaseMonitor.scheduleWithFixedDelay(()-> {
      try {
        if (currentPhaseRunner.get() == null)
        {
          return; // phase has not yet started
        }
        // While running, the monitor logs status and decides whether workers should check in; once
        // the service stops running, it ends the current phase.
        if (isRunning()) {
          if (connectorConfig.diagnosticLogging() && logger.isDebugEnabled()) {
            logger.debug(om.writeValueAsString(
                job.getMetricRegistry().getMetrics()));
          }
          var numWaiting = getBarrier().getNumberWaiting();
          var currentWorkerStopFlag = stopCurrentPhaseWorkers.get();
          Logging.diagnostics(
              () -> logger.info(
                  "QueueSize={}, CurrentPhaseStatus: {},BarrierNumWaiting={}, stopCurrentPhaseWorkers={}",
                  workQueues.get(currentPhaseRunner.get().getPhase().getName()).size(),
                  getCurrentPhaseStatus(),
                  numWaiting,
                  currentWorkerStopFlag));
          // When every status check is true and no check-in is pending, workers are asked to meet
          // at the barrier, whose action then decides whether to release the phase. Testing the
          // flag first keeps the counter from rising on every tick while a check-in is already
          // under way.
          if (!workersShouldCheckIn.get() && currentPhaseAppearsToBeFinished()) {
            job.getMetricRegistry().counter("current-phase-appears-to-be-finished").inc();
            // Make sure any currently-running workers know that they can stop
            this.workersShouldCheckIn.set(true);
          }
        } else {
          if (!stopping.get()) {
            // No longer running, so end the phase
            this.stopping.set(true);
            releaseCurrentPhase();
          }
        }
      } catch (Exception e) {
        // Errors are logged and swallowed so that the scheduled task keeps running; an exception
        // escaping scheduleWithFixedDelay would cancel all later runs.
        logger.error("Problem calling logging monitor", e);
      }
    }, 0L, PHASE_MONITOR_PERIOD, TimeUnit.MILLISECONDS);
    try {
      // i counts only the phases actually run, and runPhase uses it to decide whether a phase is
      // the last one.
      int i = 0;
      // An empty phase list runs the single default content phase.
      for (Phase phase : phases.isEmpty() ? List.of(DEFAULT_PHASE) : phases) {
        // Once the service is no longer running, the remaining phases are skipped rather than
        // started.
        if (isRunning()) {
          logger.debug("Begin phase run: {}", phase);
          runPhase(phase, i);
          logger.debug("End phase run: {}", phase);
          i++;
        }
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Teardown order: interrupt workers if stopping, stop the monitor and worker polling, empty the
   * queues, give the event handler up to 10 seconds to finish, then stop the fetcher controller,
   * then the store. Each step has its own try block so that one failure does not skip the steps
   * after it.
   */
  private void shutDown() {
    if (teardownComplete.compareAndSet(false, true)) {
      // When the service is stopping, the worker pool is interrupted at once instead of only after
      // the fetcher controller stops.
      if (isStopping()) {
        try {
          taskManager.shutdownNow();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      try {
        var stopRequest = getStopRequest();
        // Without a stop request, a default StopParams(-1L, false) is passed to the store.
        if (stopRequest == null) {
          stopRequest = new StopParams(-1L, false);
        }
        phaseMonitor.shutdownNow();
        stopCurrentPhaseWorkers.set(true); // stop polling
        // Queued items are dropped so that no worker picks up new work; the queues stay registered
        // under their phase names.
        workQueues.forEach((k, v) -> {
          v.clear();
        });
        try {
          eventHandler.finish(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
          logger.warn("Problem shutting down EventHandler", e);
        }
        try {
          fetcherController.stop(
              new FetcherContext.DefaultStopContext(
                  connectorConfig,
                  getJobRunInfo()));
          fetcherController.awaitTerminated();
          taskManager.shutdownNow();
        } catch (Exception e) {
          logger.warn("Problem shutting down FetcherController", e);
        }
        try {
          store.stop(stopRequest);
          store.awaitTerminated();
        } catch (Exception e) {
          logger.warn("Problem shutting down DataStore", e);
        } finally {
          logger.debug("ConnectorDataStore shutdown complete");
        }
      } finally {
        logger.debug("Total emit count: {}", emitCount.get());
        // Counted down in a finally block so that waitUntilDone returns even if a teardown step
        // throws.
        done.countDown();
      }
    }
  }

  /**
   * The gauge reads the current phase's queue and falls back to the name default before any phase
   * starts. It reports 0 when no queue exists under that name, for example before startUp builds
   * the queues, or when phases are named and none is called default.
   */
  private void initMetrics() {
    job.getMetricRegistry().register(JOB_INPUT_ITEMS_QUEUE_SIZE,
        new Gauge<>() {
          @Override
          public Object getValue() {
              String phaseName = "default";
              if (currentPhaseRunner.get() != null) {
                  phaseName =
                      currentPhaseRunner.get().getPhase().getName();
              }

              if (workQueues.get(phaseName) == null) {
                  return 0;
              }

              return workQueues.get(phaseName).size();
          }
        });
  }

  /**
   * Start order matters: the fetcher controller must be running and have a start result before the
   * queues and the store are set up. If the controller gives no result or the store fails to
   * start, the controller is stopped before a RuntimeException is thrown.
   */
  void startUp() {
    initMetrics();

    final var context = new FetcherContext.DefaultStartContext(connectorConfig, getJobRunInfo());
    fetcherController.start(context);
    // Waits in one-second slices and logs each timeout until the controller runs or stopping is
    // set.
    while (!stopping.get()) {
      try {
        fetcherController.awaitRunning(1, TimeUnit.SECONDS);
        logger.info("fetcher controller started");
        break;
      } catch (TimeoutException e) {
        logger.info("Waiting for fetcher controller to enter its {} state.", StateManager.State.RUNNING);
      }
    }

    // If the fetcher controller did not successfully start then bail out.
    if (!fetcherController.getStartResult().isPresent()) {
      String err =  "FetcherController provided no StartResult";
      fetcherController.stop(new FetcherContext.DefaultStopContext(connectorConfig, getJobRunInfo()));
      throw new RuntimeException(err);
    }

    // set up a work queue for each phase, or for the default phase
    if (phases.isEmpty()) {
      // The default queue is added only if absent, whereas named phases always get a new queue
      // through put.
      workQueues.putIfAbsent(DEFAULT_PHASE.getName(), workQueueBuilder.apply(workQueueCapacity));
    } else {
      phases.forEach(phase -> workQueues.put(phase.getName(), workQueueBuilder.apply(workQueueCapacity)));
    }

    try {
      store.start(getStartRequest());
      while (!stopping.get()) {
        try {
          store.awaitRunning(1, TimeUnit.SECONDS);
          logger.info("datastore started");
          break;
        } catch (TimeoutException e) {
          logger.info("Waiting for datastore to enter its {} state.", StateManager.State.RUNNING);
        }
      }
    } catch (Exception e) {
      fetcherController.stop(new FetcherContext.DefaultStopContext(connectorConfig, getJobRunInfo()));
      throw new RuntimeException(e);
    }

    // Makes sure the access control store exists before any phase runs.
    accessControlStore.createIfNeeded();
  }

  @Override
  public boolean isProcessing() {
    return true;
  }

  @Override
  public long currentSize() {
    return workQueues.values().stream().mapToLong(Collection::size).sum();
  }

  /**
   * An interrupt ends the wait early and restores the thread's interrupt flag instead of throwing.
   */
  @Override
  public void waitUntilDone() {
    try {
      done.await();
    } catch (InterruptedException e) {
      logger.error("Problem while waiting", e);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns false if the timeout elapses before shutDown has finished.
   */
  @Override
  public boolean waitUntilDone(long time, TimeUnit timeUnit) throws InterruptedException {
    return done.await(time, timeUnit);
  }

  @Override
  public boolean processingFailed() {
    return processingFailureCause.get() != null;
  }

  @Override
  public void setProcessingFailure(DataProcessor.CallContext context, Exception e) {
  }

  private CyclicBarrier getBarrier() {
    return barrierRef.get();
  }

  /**
   * The barrier trips once workerCount workers are waiting at it. Its action runs on the last
   * worker to arrive: it clears the check-in flag so that the workers resume polling, and it
   * releases the phase only if the phase should stop.
   */
  private CyclicBarrier newBarrier() {
    return new CyclicBarrier(workerCount, () -> {
      // Now they can stop polling to return to the phase start
      workersShouldCheckIn.set(false);
      if (shouldStopProcessingCurrentPhase()) {
        // Release the block on the phase
        releaseCurrentPhase();
      }
    });
  }

  /**
   * The phase should stop when the phase runner or the fetcher controller has failed, when every
   * check in getCurrentPhaseStatus holds, or when a worker has recorded a failure.
   */
  private boolean shouldStopProcessingCurrentPhase() {
    return
      this.currentPhaseRunner.get().hasFailed() ||
        fetcherController.hasFailed() ||
        currentPhaseAppearsToBeFinished() ||
        this.processingFailureCause.get() != null;
  }

  /**
   * Unblock the phase so teardown can proceed to next phase
   */
  private void releaseCurrentPhase() {
    logger.info("Current phase is finished: {}", getCurrentPhaseStatus());
    stopCurrentPhaseWorkers.set(true); // break the worker polling loop
    // Counting down lets runPhase move past its wait; further calls do no harm because a latch
    // stays at zero.
    getCurrentPhaseLatch().countDown();
  }

  /**
   * True only if every status check holds.
   */
  private boolean currentPhaseAppearsToBeFinished() {
    var results = getCurrentPhaseStatus();
    return results.entrySet().stream().allMatch(Map.Entry::getValue);
  }

  /**
   * Builds a fresh snapshot on each call. It needs currentPhaseRunner to be set and the phase's
   * queue to exist; otherwise the lookups throw NullPointerException.
   */
  private Map<String, Boolean> getCurrentPhaseStatus() {
    return ImmutableMap.<String, Boolean>builder()
        .put("phase-work-queue-is-empty", workQueues.get(currentPhaseRunner.get().getPhase().getName()).isEmpty())
        .put("fetch-controller-not-busy", !fetcherController.isWorking())
        .put("event-handler-not-busy", !eventHandler.isWorking())
        .put("phase-runner-not-busy", currentPhaseRunner.get().getUnprocessedCount() == 0L)
        .put("pre-fetch-is-done", currentPreFetchLatch.get() == null || currentPreFetchLatch.get().getCount() == 0L)
        .build();
  }

  CountDownLatch getCurrentPhaseLatch() {
    return this.phaseFinishedLatch.get();
  }

  /**
   * Runs one phase on the run thread: reset per-phase state, start the store's phase runner, wait
   * for pre-fetch, seed if needed, run workers until all have exited, run post-fetch, wait for the
   * phase latch, then stop the phase runner.
   */
  void runPhase(Phase phase, int phaseIndex)  {
    // Set before anything else so that the status check sees pre-fetch as pending until
    // triggerPreFetch counts it down.
    currentPreFetchLatch.set(new CountDownLatch(1));
    // For example, with three phases index 2 is the last; with no phases the default phase runs at
    // index 0, and size 0 never equals 1, so isLastPhase stays false.
    final var isLastPhase = phases.size() == phaseIndex + 1; // (current phase is index + 1) == phases size

    // A fresh barrier and latch for each phase, because a latch cannot be reset once it has
    // reached zero.
    this.barrierRef.set(newBarrier());
    phaseFinishedLatch.set(new CountDownLatch(1));
    stopCurrentPhaseWorkers.set(false); // ensure stop flag is reset
    logger.info("Started phase: {}", phase.getName());
    // The phase runner receives the same queue that the workers poll for this phase.
    final ConnectorDataStore.PhaseRunner phaseRunner = store.newPhaseRunner(connectorConfig, job, phase,  workQueues.get(phase.getName()));
    try {
      currentPhaseRunner.set(phaseRunner);
      phaseRunner.start(getStartRequest());
      // Waits at most 30 seconds for the runner to reach its starting state.
      phaseRunner.awaitStarting(30, TimeUnit.SECONDS);

      // latch is counted down at end of pre-fetch
      try {
        // Fetcher#Pre-fetch
        triggerPreFetch(phase).get();
      } catch (Exception e) {
        logger.error(String.format("Problem while running preFetch for phase: %s", phase.getName()), e);
        throw new RuntimeException(e);
      }

      logger.debug("Phase {} preFetch call is done. Running workers.", phase.getName());
      if (workQueues.get(phase.getName()).isEmpty()) { // newly created
        // A seed is added only to an empty queue, and only when the store reports the phase as
        // new.
        applySeedToWorkQueue();
      }
      // Start worker threads to process the work queue and process the items
      CountDownLatch waitForFetchToBeFinished = new CountDownLatch(workerCount);
      startFetchWorkers(waitForFetchToBeFinished);
      // Polling for fetch workers to complete
      Stopwatch stopwatch = Stopwatch.createStarted();
      // Polls in one-second steps so that stopping ends the wait even if the workers have not
      // finished.
      while (!stopping.get() && !waitForFetchToBeFinished.await(1, TimeUnit.SECONDS)) {
        logger.debug("Waiting for fetch workers to completed");
      }
      logger.debug("Done waiting on worker... took {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
      // Run post-fetch
      CountDownLatch postFetchLatch = new CountDownLatch(1);
      if(!stopping.get() || !isStopping()){
        triggerPostFetch(phase, postFetchLatch).get();
      }
      // Counted down by releaseCurrentPhase, which is called from the barrier action, from a
      // failing worker, or from the monitor once the service stops running.
      getCurrentPhaseLatch().await(); // pause thread until this gets counted down or interrupted
      // The phase runner is stopped with the current stop request only after the phase has been
      // released.
      phaseRunner.stop(getStopRequest());
      phaseRunner.awaitTerminated();
      if ((!stopping.get()) && isLastPhase) {
      }
    } catch (RuntimeException e) {
      logger.error(String.format("Error while running Phase: %s", phase.getName()), e);
      throw e;
    } catch (Exception e) {
      logger.error(String.format("Error while running Phase: %s", phase.getName()), e);
      throw new RuntimeException(e);
    }

    // A failure recorded by any worker is raised here, after the phase runner has stopped, and
    // this ends the phase loop in run.
    Throwable failure = processingFailureCause.get();
    if (failure != null) {
      // Convert failure to an exception to terminate the run loop
      if (failure instanceof RuntimeException) {
        throw (RuntimeException) failure;
      } else {
        throw new RuntimeException(failure);
      }
    }
  }

  /**
   * Adds SEED_INPUT to the current phase's queue when the store reports the phase as new;
   * otherwise nothing is queued here.
   */
  private void applySeedToWorkQueue() {
    var phase = currentPhaseRunner.get().getPhase();
    if (store.isNew(currentPhaseRunner.get().getPhase())) {
      try {
        logger.debug("Pushing a SEED_INPUT for Phase {} to the work queue to start the crawl.", phase.getName());
        workQueues.get(phase.getName()).put(SEED_INPUT);
      } catch (InterruptedException e) {
        logger.trace("Interrupted exception", e);
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    } else {
      logger.debug("initialSize is > 0");
    }
  }

  /**
   * Runs the fetcher's pre-fetch on the task manager, sending the items it emits to the current
   * phase runner.
   */
  private Future<Void> triggerPreFetch(Phase phase) {
    return taskManager.runAsync(() -> {
      try {
        FetchInput fetchInput = FetchInput.builder(null).build();
        PreFetchResult preFetchResult =
            eventHandler.doPreFetch(
                new DataProcessor.PreFetchEventContext(
                    this,
                    currentPhaseRunner.get().getPhase(),
                    fetchInput,
                    emitResult -> currentPhaseRunner.get().add(emitResult),
                    new FetcherContext.DefaultPreFetchContext(connectorConfig,
                        getJobRunInfo(),
                        phase)));
        logger.debug("Fetcher.start() result: {}", preFetchResult);
      } finally {
        currentPreFetchLatch.get().countDown();
        currentPreFetchLatch.set(null);
      }
    });
  }

  /**
   * Runs post-fetch, then removes leftover items: the phase runner produces batches of item maps
   * onto the hand-off queue, and workerCount consumer threads turn each map into a Delete emit
   * result. postFetchLatch is counted down on every path, including the early return.
   */
  private Future<Void> triggerPostFetch(Phase phase, CountDownLatch postFetchLatch) {
    return taskManager.runAsync(() -> {
      try {
        Consumer<EmitResult> postFetchConsumer = emitResult -> currentPhaseRunner.get().add(emitResult);
        FetchInput fetchInput = FetchInput.builder(null).build();
        PostFetchResult postFetchResult =
            eventHandler.doPostFetch(
                new DataProcessor.PostFetchEventContext(
                    this,
                    currentPhaseRunner.get().getPhase(),
                    fetchInput,
                    postFetchConsumer,
                    new FetcherContext.DefaultPostFetchContext(connectorConfig,
                        getJobRunInfo(),
                        phase)));
        logger.debug("Fetcher triggerPostFetch result: {}", postFetchResult);

        // A purge happens only when post-fetch asks for it, the phase runner's query mode is not
        // INCOMPLETE, and the job is not in a stopping, aborting or failing state or their final
        // states.
        boolean performStrayItemsDeletion =
                postFetchResult.isPurgeStrayItems()
                        && !currentPhaseRunner.get().getQueryMode().equals(ConnectorDataStore.PhaseRunner.FetchQueryMode.INCOMPLETE)
                        && invalidFinalStatesForPurge.stream().noneMatch(state -> job.getStatus().getState().equals(state));

        // Purge was requested but is not allowed for this run, so skip
        if(!performStrayItemsDeletion && postFetchResult.isPurgeStrayItems()) return;

        Consumer<EmitResult> emitResultConsumer;

        // In purge mode each result goes both to the phase runner and to the event handler's
        // delete; otherwise it goes only to the phase runner.
        if(performStrayItemsDeletion) {
          logger.info("Start purge stray content process");
          emitResultConsumer = emitResult -> {
              logger.debug("Delete stray item with ID: {}", emitResult.getId());
              postFetchConsumer.accept(emitResult);
              eventHandler.delete(emitResult);
          };
        } else {
          logger.info("Remove transient items");
          emitResultConsumer = emitResult -> {
              logger.debug("Remove transient item with ID: {}", emitResult.getId());
              postFetchConsumer.accept(emitResult);
          };
        }

        // One count per consumer thread; it is awaited below so that post-fetch ends only after
        // every consumer has left its loop.
        final var postFetchTransientDeletionLatch = new CountDownLatch(workerCount);
        final var finishedToReadBatches = new AtomicBoolean(false);

        final ExecutorService executor;
        if (workerCount == 1) {
          executor = Executors.newSingleThreadExecutor();
        } else {
          executor = Executors.newFixedThreadPool(workerCount);
        }
        for (int i = 0; i < workerCount; i++) {
          executor.execute(() -> {
            try {
              do {
                try {
                  // The poll waits at most 5 seconds so that consumers recheck the release
                  // condition. Each id loses everything up to and including its first colon, so
                  // "src:doc-1" becomes "doc-1", while an id with no colon gives indexOf -1 and
                  // substring(0) keeps it whole.
                  Optional.ofNullable(postFetchTransientDeletionQueue.poll(5000, TimeUnit.MILLISECONDS))
                          .ifPresent(items -> items.stream().map(m -> (String) m.get("id")).
                                  map(id -> id.substring(id.indexOf(':') + 1)).
                                  map(id -> Delete.builder(id).build()).
                                  map(delete -> EmitResult.builder().withResult(delete).withId(delete.getId()).build()).
                                  forEach(emitResultConsumer));
                } catch (InterruptedException e) {
                  logger.error("Error while polling, trying again", e);
                  Thread.currentThread().interrupt();
                }
              } while (postFetchReleaseCondition(finishedToReadBatches));
            } finally {
              postFetchTransientDeletionLatch.countDown();
            }
          });
        }
        try {
          // Runs on this post-fetch thread and hands batches to the consumers through put, which
          // waits for space when the hand-off queue is full.
          currentPhaseRunner.get()
                  .deleteTransientItems(job.getStartTime(), postFetchResult.isPurgeStrayItems(),
                          l -> {
                            try {
                              postFetchTransientDeletionQueue.put(l);
                            } catch (InterruptedException e) {
                              logger.error("Error while putting on queue", e);
                              Thread.currentThread().interrupt();
                            }
                          });
        } finally {
          // This is set only after deleteTransientItems returns or throws, so consumers cannot
          // stop while batches are still being produced. All consumers are already submitted, so
          // shutting the executor down here lets them drain the queue and then end.
          finishedToReadBatches.set(true);
          executor.shutdown();
        }
        // Blocks until every consumer has exited, so the phase does not move on while deletes are
        // still being emitted.
        postFetchTransientDeletionLatch.await();
      } catch (InterruptedException e) {
        logger.error("Error while deleting transient items", e);
        Thread.currentThread().interrupt();
      } finally {
        postFetchLatch.countDown();
      }
    });
  }

  /**
   * Consumers keep looping while batches remain or while production is still running. For example,
   * with an empty queue but production ongoing they poll again; they stop only when the queue is
   * empty and finishedToReadBatches is true.
   */
  private boolean postFetchReleaseCondition(AtomicBoolean finishedToReadBatches) {
    var queueIsEmpty = this.postFetchTransientDeletionQueue.isEmpty();
    var finished = finishedToReadBatches.get();
    logger.debug("postFetchTransientDeletionQueue: {}, finishedToReadBatches: {}", queueIsEmpty, finished);
    // Keep polling until the queue is empty and the reading of the batches has finished
    return !queueIsEmpty || !finished;
  }

  /**
   * Submits workerCount worker loops to the task manager and returns once all of them have
   * started. Each loop checks in at the barrier when asked, leaves when the stop flag is set, and
   * otherwise polls the phase queue for up to 100 ms per turn.
   */
  void startFetchWorkers(CountDownLatch waitForFetchToBeFinished)  throws InterruptedException {
    CountDownLatch allStartedLatch = new CountDownLatch(workerCount);
    for (int i = 0; i < workerCount; i++) {
      taskManager.runAsync(() -> {
        try {
          allStartedLatch.countDown();
          while (true) {
            try {
              if (workersShouldCheckIn.get()) {
                // hit barrier and wait for all other workers to hit the barrier
                // at this point all items in the workQueue have been consumed
                getBarrier().await();
              }
              if (stopCurrentPhaseWorkers.get()) {
                // we are no longer running, so stop the loop and let fetch-workers not start
                // new reserved futures
                logger.debug("Breaking worker loop");
                break;
              }
            } catch (InterruptedException e) {
              logger.debug("Worker interrupted - exiting");
              Thread.currentThread().interrupt();
              break;
            } catch (BrokenBarrierException e) {
              // A broken barrier ends this worker with an exception; the finally block still
              // counts down its latch.
              logger.error("Broken barrier - exiting");
              throw new RuntimeException(e);
            }
            try {
              processNextFetchInput(100, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
              if (e instanceof InterruptedException) {
                logger.warn("Worker interrupted - exiting");
                Thread.currentThread().interrupt();
              }
              processingFailureCause.compareAndSet(null, e);  // only set once, do not overwrite root cause of interruptions
              // Any worker error releases the phase at once, which also stops the other workers
              // through the stop flag.
              releaseCurrentPhase();
              logger.error("Error while processing", e);
              break;
            }
          }
        } finally {
          // Always counted down so that the wait for workers in runPhase ends however this loop
          // exits.
          waitForFetchToBeFinished.countDown();
        }
      });
    }
    // It's possible that the worker-thread pool is too small (low core-pool-size?) to run all the worker tasks
    // concurrently, so let's wait for them all to start.
    while (!allStartedLatch.await(5, TimeUnit.SECONDS)) {
      logger.warn("Waiting for workers to start (insufficient thread-pool core size?");
    }
  }

  /**
   * Takes one item from the current phase's queue, waiting up to the timeout, and passes it to the
   * event handler's fetch when the service is running and the handler accepts new items. Results
   * emitted by the fetcher are counted and added to the phase runner while the service runs.
   */
  private void processNextFetchInput(int timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException {
    Phase phase = currentPhaseRunner.get().getPhase();
    try {
      pendingFetchCalls.incrementAndGet();
      BlockingQueue<InputItem> queue = workQueues.get(phase.getName());

      // Blocks until timeout or not null
      Message msg = (Message) queue.poll(timeout, timeUnit);
      // A timeout returns quietly so that the worker can recheck its flags.
      if (msg == null) {
        return;
      }
      // Items taken after the service stops running are discarded.
      if (!isRunning()) {
        logger.trace("No longer running... throwing out fetch item: {}", msg);
        return;
      }
      logger.debug("Working on item: {}", msg);
      // Only FetchInput items lead to a fetch; other message types are taken off the queue without
      // one.
      if ((Object) msg instanceof FetchInput) {
        // Every FetchInput except the shared seed must name this phase as its target; a mismatch
        // fails the worker and, through it, the phase.
        if (msg != SEED_INPUT && !phase.getName().equals(((FetchInput) (Object) msg).getTargetPhase())) {
          throw new RuntimeException("FetchInput does not have the correct targetPhase");
        }
        if (eventHandler.isAcceptingNewItems()) {
          // The fetch timer is stopped inside the emit callback, so it measures the time from the
          // call to each emitted result.
          Timer.Context timerContext = job.getMetricRegistry().timer("fetch.call.time").time();
          eventHandler.fetch(new DataProcessor.FetchEventContext(this,
                                                   currentPhaseRunner.get().getPhase(),
                                                  emitResult -> {
            timerContext.stop();
            emitCount.incrementAndGet();
            if (isRunning()) {
              Timer.Context addTimer = job.getMetricRegistry().timer("fetch.item.add.time").time();
              try {
                currentPhaseRunner.get().add(emitResult);
              } finally {
                addTimer.stop();
              }
            }
          }, new FetcherContext.DefaultFetchContext(connectorConfig, getJobRunInfo(), phase, (FetchInput) (Object) msg)));
        }
      }
    } catch (InterruptedException e) {
      logger.trace("Interrupted exception", e);
      Thread.currentThread().interrupt();
      throw e;
    } finally {
      // Decremented in a finally block so that the count stays balanced on timeouts, dropped items
      // and exceptions.
      pendingFetchCalls.decrementAndGet();
    }
  }
}
