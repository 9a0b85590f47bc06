/*
 * Runs one connector job as a stateful service whose start, run and shutdown hooks are startUp,
 * run and shutDown, passed to AbstractStatefulService. startUp validates the configuration and
 * starts the DataProcessor; run then polls the processor every second until it finishes, failing
 * early if the circuit breaker has opened; shutDown stops the task manager and the processor and
 * logs the registry's metrics. The breaker callbacks share state with run and shutDown through
 * circuitBreakerOpen and circuitBreakerFailure. getStatus turns the service state plus live
 * metrics into a ConnectorJobStatus.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.config.ConfigurationValidator;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.processor.DataProcessor;
import com.ixsadex.fusion.connector.plugin.ext.state.AbstractStatefulService;
import com.ixsadex.fusion.connector.plugin.ext.state.StateManager;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.jodah.failsafe.CircuitBreaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorJob
    extends
    AbstractStatefulService<StartParams, Void, StopParams, Void>
    implements ConnectorJob
{
  private static final Logger logger = LoggerFactory.getLogger(DefaultConnectorJob.class);

  private static final ObjectMapper om = new ObjectMapper();

  public static final String PREVIOUS_BLOCK_ID = "previousBlockId";
  public static final String CURRENT_BLOCK_ID = "currentBlockId";

  /**
   * Each instance gets its own random 10-character id, which is also the id of every status it
   * reports.
   */
  private final String id = ConnectorJob.randomId();
  private final DataProcessor dataProcessor;
  private final MetricRegistry metricRegistry;
  private final ConnectorConfig connectorConfig;
  /**
   * Set only by stop(), so that getStatus can report STOPPED rather than FINISHED once the service
   * has terminated.
   */
  private final AtomicBoolean stopped = new AtomicBoolean();
  private final EventBus eventBus;
  private final ConnectorJobStatus initialJobStatus;
  private final ConfigurationValidator configurationValidator;
  private TaskManager taskManager;
  /**
   * Set by the breaker's onOpen callback and never reset here, so after the breaker opens once,
   * run() fails on its next poll even if the breaker later closes.
   */
  private final AtomicBoolean circuitBreakerOpen = new AtomicBoolean();
  /**
   * Holds the most recent throwable passed to failIf; run() and shutDown() use it as the failure
   * cause.
   */
  private final AtomicReference<Throwable> circuitBreakerFailure = new AtomicReference<>();
  private final ConnectorDataStore dataStore;
  private final String previousBlockId;
  private final String blockId;
  /**
   * Flipped only by finish(); within this class it is read only in getStatus's debug log.
   */
  private final AtomicBoolean finished = new AtomicBoolean();

  @Inject
  public DefaultConnectorJob(final ConnectorConfig connectorConfig,
                             final ConfigurationValidator configurationValidator,
                             final DataProcessor dataProcessor,
                             final ConnectorDataStore dataStore,
                             final MetricRegistry metricRegistry,
                             final EventBus eventBus,
                             final TaskManager taskManager,
                             final CircuitBreaker circuitBreaker,
                             final JobHistory jobHistory)
  {
    // The casts are needed because the hooks receive the service as its base type; each one
    // forwards to this class's private lifecycle method.
    super(DefaultConnectorJob.class.getSimpleName(),
          self -> ((DefaultConnectorJob)self).startUp(),
          self -> ((DefaultConnectorJob)self).run(),
          self -> ((DefaultConnectorJob)self).shutDown());

    this.connectorConfig = connectorConfig;
    this.configurationValidator = configurationValidator;
    this.dataProcessor = dataProcessor;
    this.metricRegistry = metricRegistry;
    this.eventBus = eventBus;
    this.initialJobStatus = new ConnectorJobStatus(id, connectorConfig.id(), connectorConfig.type(), ConnectorJobStatus.State.IDLE);

    this.taskManager = taskManager;
    this.dataStore = dataStore;

    // This class only configures the breaker and reacts to its callbacks; it never records
    // executions itself. Under Failsafe semantics the breaker opens when 5 of the last 10 recorded
    // executions fail, and moves to half-open after a 5-second delay.
    circuitBreaker
        .withDelay(5, TimeUnit.SECONDS)
        .withFailureThreshold(5, 10)
        .onOpen(() -> {
              circuitBreakerOpen.set(true);
              logger.warn("CircuitBreaker open; too many reported errors", circuitBreakerFailure);
            })
        .onHalfOpen(() -> logger.warn("CircuitBreaker is halfOpen; determining if job can continue from error", circuitBreakerFailure))
        .onClose(() -> logger.warn("CircuitBreaker is closed; OK to continue processing."))
        .failIf((result, throwable) -> {
              if (throwable != null) {
                logger.trace("CircuitBreaker failIf was called with an error: ", throwable);
                circuitBreakerFailure.set(throwable);
                return true;
              }

              if (result != null) {
                logger.trace("CircuitBreaker failIf was called with a results: ", result);
                return false;
              }

              return false;
            }
        );

    // Both block ids are read once from the injected JobHistory and stay fixed for this job.
    this.previousBlockId = jobHistory.getPreviousBlockId();
    this.blockId = jobHistory.getCurrentBlockId();

    addListener(new StateManager.Listener<StartParams, StopParams>()
    {
      @Override
      public void failed(final StateManager.State from, final Throwable failure)
      {
        DefaultConnectorJob.logger.error("failed");
      }
    });
  }

  /**
   * The processor is stopped before the service itself, so that run() sees the processor finish
   * and returns, after which shutDown runs.
   */
  @Override
  public void stop(StopParams stopParams)
  {
    dataProcessor.stop(stopParams);
    super.stop(stopParams);
    logger.info("Stopping ConnectorJob: {}", this.getConnectorConfig().id());
    stopped.set(true);
  }

  @Override
  public Optional<Void> getStartResult()
  {
    return Optional.empty();
  }

  @Override
  public Optional<Void> getStopResult() { return Optional.empty(); }

  /**
   * Run hook: it returns normally when the processor completes cleanly or the thread is
   * interrupted, and it fails the service by throwing otherwise.
   */
  private void run()
  {
    try {
      while (!dataProcessor.waitUntilDone(1, TimeUnit.SECONDS)) {
        if (circuitBreakerOpen.get()) {
          // Turns an open breaker into a job failure; the recorded throwable becomes the cause,
          // which getStatus later unwraps to its root.
          throw new RuntimeException(circuitBreakerFailure.get());
        }
      }

      // Wait for the DataProcessor to completely shut down.
      while (!dataProcessor.waitUntilTerminated(1, TimeUnit.SECONDS)) {
        logger.debug("Waiting on [{}] to terminate...", dataProcessor.getClass().getName());
      }

      // If the DataProcessor failed, rethrow its failure cause.
      if (dataProcessor.hasFailed()) {
        Throwable failureCause = dataProcessor.getFailureCause();
        // A RuntimeException cause is rethrown as is; a checked one is wrapped so that it can
        // leave a method without a throws clause.
        throw failureCause instanceof RuntimeException ? (RuntimeException) failureCause : new RuntimeException(failureCause);
      }
    }
    catch (InterruptedException e) {
      logger.debug("Interrupted while running", e);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * waitForFinish is ignored. Running maps to RUNNING; otherwise failure maps to FAILED, and a
   * terminated service maps to STOPPED or FINISHED depending on stopped. For example, a job whose
   * processor completed without stop() being called reports FINISHED with its stop time as the end
   * time.
   */
  @Override
  public ConnectorJobStatus getStatus(final @Deprecated boolean waitForFinish)
  {
    ConnectorJobStatus.State currentState = null;
    ConnectorJobStatus.Builder builder = initialJobStatus.newBuilder()
        .withCounters(metricRegistry.getCounters())
        .withTimers(metricRegistry.getTimers())
        .withPreviousBlockId(previousBlockId)
        .withCurrentBlockId(blockId)
        ;

    // A start time of 0 means the service has not started, and the builder already defaults to 0.
    if( getStartTime() != 0 ) {
      builder = builder.withStartTime(getStartTime());
    }

    if (isRunning()) {
      currentState = ConnectorJobStatus.State.RUNNING;
    }
    else {
      builder = builder.withEndTime(getStopTime());
      if (hasFailed()) {
        // Reports the root cause, so a RuntimeException wrapping an IOException is shown as that
        // IOException.
        builder = builder.withError(Throwables.getRootCause(getFailureCause()));
        if (configurationValidator.hasErrors()) {
          builder.withValidationErrors(configurationValidator.getErrors());
        }
        currentState = ConnectorJobStatus.State.FAILED;
      }
      else if (isTerminated()) {
        if (stopped.get()) {
          currentState = ConnectorJobStatus.State.STOPPED;
        } else {
          currentState = ConnectorJobStatus.State.FINISHED;
        }
      }
      else {
        // Every other service state is mapped by constant name; valueOf throws
        // IllegalArgumentException if ConnectorJobStatus.State has no constant of that name.
        currentState = ConnectorJobStatus.State.valueOf(getState().name());
      }
    }

    ConnectorJobStatus status = builder.withState(currentState).build();

    if (logger.isDebugEnabled()) {
      logger.debug("JobStatus [finished?={}] -> {}", finished.get(), status);
    }

    return status;
  }

  @Override
  public ConnectorJobStatus getStatus() {
    return getStatus(true);
  }

  @Override
  public ConnectorConfig getConnectorConfig()
  {
    return connectorConfig;
  }

  @Override
  public MetricRegistry getMetricRegistry()
  {
    return metricRegistry;
  }

  @Override
  public void registerEventHandler(EventBus.Handler handler) {
    eventBus.register(handler);
  }

  @Override
  public void unRegisterEventHandler(EventBus.Handler handler) {
    eventBus.unregister(handler);
  }

  @Override
  public String getId()
  {
    return id;
  }

  /**
   * Start hook: a configuration that fails validation throws before the processor starts, and
   * awaitRunning blocks until the processor is running.
   */
  private void startUp()
  {
    if (!configurationValidator.validate()) {
      throw new RuntimeException(String.format("Job failed due to configuration errors: %s", configurationValidator.getErrors()));
    }

    dataProcessor.start(getStartRequest());
    dataProcessor.awaitRunning();
  }

  /**
   * Jackson turns the registry's bean getters into nested maps, so the "timers" entry comes from
   * getTimers; each timer's "snapshot" entry is removed to keep the logged JSON small.
   */
  private static Map<String, Object> metricsToMap(MetricRegistry mr)
  {
    Map<String, Object> m = (Map) om.convertValue(mr,
        om.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));

    // Drop the snapshot entry of every timer.
    Map<String, Map<String, Map<String, Object>>> timers = (Map) m.get("timers");
    timers.forEach((key, value) -> {
      Map map = value.remove("snapshot");
    });

    return m;
  }

  /**
   * Shutdown hook: the task manager is shut down first, then each sub-service is stopped. If any
   * sub-service fails to stop, the breaker's failure takes precedence over the first failed
   * service's own cause. The finally block logs metrics even when the method throws.
   */
  private void shutDown()
  {
    try {
      try {
        taskManager.shutdownNow();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // Interruption is restored on the thread, then rethrown unchecked, which skips stopping
        // the processor and goes straight to the finally block.
        throw new RuntimeException(e);
      }
      List<StateManager> subServices = Lists.newArrayList(dataProcessor);

      List<StateManager> failedStateManagers = subServices.stream()
          .map(sm -> stopGracefully(sm))
          .filter(Optional::isPresent)
          .map(Optional::get)
          .collect(Collectors.toList());

      if (!failedStateManagers.isEmpty()) {
        Throwable ex;
        if (circuitBreakerFailure.get() != null) {
          ex = circuitBreakerFailure.get();
        } else {
          StateManager first = failedStateManagers.get(0);
          ex = first.getFailureCause();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
    finally {
      try {
        MetricRegistry mr = getMetricRegistry();
        Map<String, Object> metricsMap = metricsToMap(mr);
        logger.info(om.writeValueAsString(metricsMap));
      } catch (IOException e) {
        logger.debug("Error while logging job metrics");
      }
      logger.info("Shutdown complete");
    }
  }

  /**
   * Returns the manager itself when stopping or waiting throws, including a timeout after one
   * minute, and empty when it stops cleanly; a manager that is already stopped is only waited on.
   */
  private Optional<StateManager> stopGracefully(final StateManager stateManager)
  {
    try {
      if (stateManager.isRunning()) {
        stateManager.stop(getStopRequest());
      }

      if (!stateManager.isTerminated()) {
        stateManager.awaitTerminated(1, TimeUnit.MINUTES);
      }
    } catch (Throwable e) {
      logger.error("Problem stopping service during ConnectorJob: ", e);
      return Optional.of(stateManager);
    }

    return Optional.empty();
  }

  /**
   * Pretty-printed JSON of the current status; if serialization fails, it falls back to the plain
   * toString of a new status.
   */
  @Override
  public String toString()
  {
    try {
      return om.writerWithDefaultPrettyPrinter().writeValueAsString(getStatus());
    } catch (IOException e) {
      return getStatus(false).toString();
    }
  }

  @Override
  public void clearDataStore() {
    dataStore.clear();
  }

  /**
   * Returns true only for the first caller; every later call returns false.
   */
  @Override
  public boolean finish()
  {
    return finished.compareAndSet(false,true);
  }

  @Override
  public String getPreviousBlockId()
  {
    return previousBlockId;
  }

  @Override
  public String getBlockId()
  {
    return blockId;
  }
}
