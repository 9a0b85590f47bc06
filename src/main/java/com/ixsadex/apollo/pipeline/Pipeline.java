package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.impl.DelegatingStageCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * An in-memory pipeline, i.e. a directed graph of stage operations
 * executed within a single JVM
 */
@SuppressWarnings("unchecked")
public class Pipeline<M> implements Lifecycle {
  private static final Logger LOG = LoggerFactory.getLogger(Pipeline.class);

  /** The ID of this instance. */
  private final String instanceId;

  /** The ID of this pipeline. */
  private final String pipelineId;

  /** An ordered list of stages. */
  private final List<RuntimeStage<M>> stages;

  /** The configurations of the stages. */
  private final List<StageConfig> stageConfigs;

  /** Holds parameters to pass to each request */
  private final Context initialContext;

  /** MetricRegistry */
  private final MetricRegistry metricRegistry;

  /**
   * Holds the current state of this pipeline.
   * This should only be modified by sync(this) methods; or marked volatile.
   */
  private volatile State state = State.READY;

  /** This stores the start time of the pipeline */
  private volatile Date startTime;

  /** MetricRegistry timer that tracks the running time of the pipeline */
  private volatile Timer.Context runningTimer;

  /** Timer for all messages through a pipeline */
  private volatile Timer timer;

  /**
   * The initial context is built before the stages because each stage's ContextFactory hands out
   * children of it. Stages run in the order of the config list, which is copied immutably.
   */
  protected Pipeline(String instanceId, String pipelineId, List<StageConfig> stageConfigs, StageFactory<M> stageFactory, MetricRegistry globalMetricRegistry, MetricRegistry metricRegistry, ConfigurationComponent configurationComponent, Map<String, String> initialProperties) {
    this.instanceId = instanceId;
    this.pipelineId = pipelineId;
    this.metricRegistry = metricRegistry;
    this.initialContext = DefaultContext.newContext(new DelegatingStageCallback());
    this.initialContext.putAll(initialProperties);
    // Set after putAll so that a "pipelineId" entry in the initial properties is overwritten with
    // the real ID.
    this.initialContext.set("pipelineId", pipelineId);

    this.stageConfigs = ImmutableList.copyOf(stageConfigs);
    // Each stage gets a MetricRegistryView over this pipeline's registry with prefix "stage." plus
    // its ID, e.g. "stage.parse" for a stage with ID "parse".
    List<Stage> stageInstances = createStages(stageFactory, stageConfigs, configurationComponent);
    stages = wrapStageInstances(stageInstances, stageConfigs);
    // Lives in the global registry under the class name plus "timer". Every pipeline of the same
    // class therefore shares one timer, because MetricRegistry.timer returns the existing timer
    // for a name.
    timer = globalMetricRegistry.timer(MetricRegistry.name(getClass().getName(), "timer"));
  }

  public String getInstanceId() {
    return instanceId;
  }

  public String getPipelineId() {
    return pipelineId;
  }

  public State getState() {
    return state;
  }

  public MetricRegistry getMetrics() {
    return metricRegistry;
  }

  public Optional<Date> getStartTime() {
    return Optional.fromNullable(startTime);
  }

  @VisibleForTesting
  public Map<String, Object> getProperties() {
    return initialContext.flatten();
  }

  @VisibleForTesting
  public List<RuntimeStage<M>> getStages() {
    return stages;
  }

  /**
   * Measured from a successful start up to now, also after the pipeline has finished or stopped; 0
   * before a start. The field is read once into a local so a concurrent write cannot split the
   * check from the use.
   */
  public long getRunningTimeMs() {
    Date startTime = this.startTime;
    if (startTime != null) {
      // Only generate the date if absolutely necessary, and only store the startTime (not start and stop)
      long currentTimeMillis = new Date().getTime();
      return currentTimeMillis - startTime.getTime();
    } else {
      return 0;
    }
  }

  /**
   * Returns a map
   * @return map that has stageId as key, and collection of exceptions as value
   */
  public Map<String, Collection<RuntimeStage.ThrowableAndMessage<M>>> getErrors() {
    Map<String, Collection<RuntimeStage.ThrowableAndMessage<M>>> errors = new HashMap<>();
    for (int i = 0; i < stages.size(); i++) {
      RuntimeStage<M> stage = stages.get(i);
      errors.put(stage.getId(), stage.getRecentErrors());
    }
    return errors;
  }

  private List<Stage> createStages(StageFactory stageFactory, List<StageConfig> stageConfigs, ConfigurationComponent configurationComponent) {
    List<com.ixsadex.apollo.pipeline.Stage> stageInstances = new ArrayList<>(stageConfigs.size());
    for (StageConfig stageConfig : stageConfigs) {
      com.ixsadex.apollo.pipeline.Stage stage = stageFactory.createStage(stageConfig.getType(), new StageAssistFactoryParams(
        stageConfig.getId(), new ContextFactory() {
        @Override
        public Context newContext() {
          return initialContext.newChildContext();
        }

        @Override
        public Context newContext(StageCallback<?> callback) {
          return initialContext.newChildContext(callback);
        }
      }, new MetricRegistryView(metricRegistry, "stage." + stageConfig.getId()),
        stageConfig,
        configurationComponent));
      stageInstances.add(stage);
    }
    return stageInstances;
  }

  /**
   * Each RuntimeStage takes the stage after it as its downstream, so the stages must be built tail
   * first. For A, B, C: C gets absent, B gets C, A gets B.
   */
  private List<RuntimeStage<M>> wrapStageInstances(List<Stage> stages, List<StageConfig> stageConfigs) {
    // Execution orders is from tail to head, so first reverse
    List<Stage> reversedStages = Lists.reverse(stages);
    List<StageConfig> reversedConfigs = Lists.reverse(stageConfigs);

    List<RuntimeStage<M>> reversedRuntimeStages = new ArrayList<>(reversedStages.size());
    RuntimeStage<M> lastRuntimeStage = null;
    for (int i = 0; i < reversedStages.size(); i++) {
      // On the first pass lastRuntimeStage is null, so the tail stage gets Optional.absent().
      lastRuntimeStage = new RuntimeStage<>(reversedStages.get(i), reversedConfigs.get(i), Optional.fromNullable(lastRuntimeStage), metricRegistry);
      reversedRuntimeStages.add(lastRuntimeStage);
    }

    // Reverse again to put back into head to tail order
    return ImmutableList.copyOf(Lists.reverse(reversedRuntimeStages));
  }

  /**
   * A call while RUNNING is a no-op; from any state other than READY, the STARTING transition
   * throws IllegalStateException. Order: wire generator outputs, init every stage, hook completion
   * of a leading generator, then start lifecycles. On any failure the state becomes FAILED and the
   * throwable is rethrown, and startTime stays unset.
   */
  @Override
  public synchronized void start() {
    if (state.equals(State.RUNNING)) {
      return;
    }
    MDC.put("pipelineId", pipelineId);
    MDC.put("instanceId", instanceId);
    LOG.debug("Starting pipeline");
    transitionState(State.STARTING);
    // Stopped in finally, so failed starts are timed too.
    Timer.Context startTimer = metricRegistry.timer("startup").time();
    try {
      // Ensure each generator has a receiver of data
      for (int i = 0; i < stages.size(); i++) {
        RuntimeStage<M> stage = stages.get(i);
        if (stage.getDelegate() instanceof AbstractGenerator) {
          ((AbstractGenerator) stage.getDelegate()).setStageOutput(stage);
        }
      }

      // Initialize stages
      for (int i = 0; i < stages.size(); i++) {
        RuntimeStage<M> stage = stages.get(i);
        stage.init();
      }
      // Set callback for generators
      if (stages.size() > 0 && stages.get(0).getDelegate() instanceof AbstractGenerator) {
        AbstractGenerator<M, ?> generator = (AbstractGenerator<M, ?>) stages.get(0).getDelegate();
        generator.setStageOutput(stages.get(0));
        generator.onFinished(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      }


      // Just before launching, start stages that need starting (in reverse order)
      for (Stage stage : Lists.reverse(stages)) {
        if (stage instanceof Lifecycle) {
          ((Lifecycle) stage).start();
        }
      }
    } catch (Throwable t) {
      LOG.error("Encountered an onError when starting pipeline", t);
      transitionState(State.FAILED);
      throw t;
    } finally {
      startTimer.stop();
    }
    // Set only after every stage has started, so getRunningTimeMs excludes startup time.
    startTime = new Date();
    runningTimer = metricRegistry.timer("running").time();

    transitionState(State.RUNNING);
    LOG.debug("Started pipeline");
    MDC.remove("pipelineId");
    MDC.remove("instanceId");
  }

  /**
   * Finish is the "normal shutdown" we call when the pipeline has left its last data record.
   */
  private synchronized void finish() {
    if (state.equals(State.FINISHED)) {
      return;
    }
    LOG.debug("Finishing pipeline");
    transitionState(State.FINISHING);
    try {
      for (Stage stage : stages) {
        if (stage instanceof Lifecycle) {
          ((Lifecycle) stage).stop();
        }
      }
    } catch (Throwable t) {
      LOG.error("Encountered an onError when stopping pipeline", t);
      transitionState(State.FAILED);
      throw t;
    }
    runningTimer.stop();
    transitionState(State.FINISHED);
    LOG.debug("Finished pipeline");
  }

  /**
   * Stop is a forced stop of the pipeline; the pipeline is not in a known terminal state (i.e. it
   * cannot currently be done)
   */
  @Override
  public synchronized void stop() {
    if (state.equals(State.STOPPED)) {
      return;
    }
    LOG.debug("Stopping pipeline");
    transitionState(State.STOPPING);
    try {
      for (Stage stage : stages) {
        if (stage instanceof Lifecycle) {
          ((Lifecycle) stage).stop();
        }
      }
    } catch (Throwable t) {
      LOG.error("Encountered an onError when stopping pipeline", t);
      transitionState(State.FAILED);
      throw t;
    }
    runningTimer.stop();
    transitionState(State.STOPPED);
    LOG.debug("Stopped pipeline");
  }

  /**
   * Returns false instead of throwing when the current state forbids stopping, e.g. READY or
   * FINISHED. Other throwables from stages still propagate.
   */
  public boolean maybeStop() {
    try {
      stop();
      return true;
    } catch (IllegalStateException ise) {
      LOG.warn("Tried to stop, but got a state exception", ise);
      return false;
    }
  }

  /**
   * The request context is a child of the pipeline context, so pipeline properties are visible and
   * request properties are layered on top.
   */
  public void send(M message, Map<String, String> requestProperties) {
    final DelegatingStageCallback<M> delegatingStageCallback = new DelegatingStageCallback<>();
    Context requestContext = initialContext.newChildContext(delegatingStageCallback);
    requestContext.putAll(requestProperties);
    sendToStage(message, requestContext);
  }

  public void send(M message, Map<String, String> requestProperties, StageCallback<M> callback) {
    Context requestContext = initialContext.newChildContext(callback);
    requestContext.putAll(requestProperties);
    sendToStage(message, requestContext);
  }

  /**
   * The caller's context is reused. Its own entries are captured first, then pipeline properties
   * are copied in, then the captured entries are written back, so request values win on shared
   * keys.
   */
  public void send(M message, Context requestContext) {
    Map<String, Object> requestProperties = requestContext.flatten();
    requestContext.putAll(initialContext);
    requestContext.putAll(requestProperties);

    sendToStage(message, requestContext);
  }

  /**
   * Every message gets its own child of one batch context carrying a fresh "batchId". The returned
   * count covers every element taken from the iterator, including nulls that sendToStage drops.
   */
  public long send(Iterator<M> messages, Context requestContext) {
    Context _requestContext = initialContext.newChildContext(requestContext.getStageCallback());
    _requestContext.putAll(requestContext);
    long cnt = 0;

    // Generate batch ID
    String batchId = UUID.randomUUID().toString();
    _requestContext.put("batchId", batchId);
    MDC.put("batchId", batchId);

    while (messages.hasNext()) {
      sendToStage(messages.next(), _requestContext.newChildContext());
      ++cnt;
    }

    sendSignalToStage("endOfBatch", "true", _requestContext.newChildContext());
    LOG.debug("End of batch " + batchId);
    MDC.remove("batchId");

    return cnt;
  }

  public void sendEndOfBatch(Context requestContext) {
    sendSignalToStage("endOfBatch", "true", requestContext);
  }

  /**
   * Signal are a way to send arbitrary messages through a pipeline (including to generators)
   *
   * @param signal         the name of the signal to send
   * @param value          the value of the signal
   * @param requestContext the context for the signal (typically shared with the message that made the signal happen)
   */
  private void sendSignalToStage(String signal, String value, Context requestContext) {
    M dummy = null;
    requestContext.setSignal(signal, value);
    if (stages.size() > 0) {
      stages.get(0).process(dummy, requestContext, null);
    } else {
      requestContext.getStageCallback().onStageEmit(dummy, requestContext, "null", null, true);
    }
  }

  /**
   * Null messages are dropped silently, with no callback; signals, which carry null, go through
   * sendSignalToStage instead.
   */
  private void sendToStage(M message, Context requestContext) {
    // If message is null, not much to do here
    if (message == null) {
      return;
    }
    if (stages.size() > 0) {
      try (com.codahale.metrics.Timer.Context timerContext = timer.time()) {
        stages.get(0).process(message, requestContext, null);
      }
    } else {
      requestContext.getStageCallback().onStageEmit(message, requestContext, "null", null, true);
    }
  }

  public static enum State {
    READY,
    STARTING,
    RUNNING,
    PAUSING,
    PAUSED,
    FINISHING,
    FINISHED,
    STOPPING,
    STOPPED,
    FAILED
  }

  /**
   * Listeners for one state run in registration order; a listener registered twice runs twice.
   */
  private Map<State, List<Runnable>> stateListeners = new HashMap<>();

  /**
   * Adds a listener that will called when the pipeline transitions to the selected state(s)
   *
   * @param runnable the Runnable to execute when the pipeline transitions to the selected state(s)
   * @param states   the states to fire on
   */
  public void addStateListener(Runnable runnable, State... states) {
    for (State state : states) {
      List<Runnable> runnables = stateListeners.get(state);
      if (runnables == null) {
        runnables = new ArrayList<>();
        stateListeners.put(state, runnables);
      }
      runnables.add(runnable);
    }
  }

  /**
   * Listeners run synchronously on the transitioning thread while the pipeline lock is held; an
   * exception from a listener propagates to the caller. An illegal transition throws and leaves
   * the state unchanged.
   */
  private synchronized void transitionState(State newState) throws IllegalStateException {
    if (checkStateTransition(newState)) {
      state = newState;
      List<Runnable> runnables = stateListeners.get(newState);
      if (runnables != null) {
        for (Runnable runnable : runnables) {
          runnable.run();
        }
      }
    } else {
      throw new IllegalStateException("Cannot transition from " + state + " to " + newState);
    }
  }

  /**
   * Checks whether the current State may transition to the specified state.
   * Any state may transition to FAILED; nothing may transition back to READY.
   *
   * @param state the State to check the current State can transition to
   * @return true if we can transition to the specified state
   */
  private boolean checkStateTransition(State state) {
    // FAILED is reachable from every state, terminal ones included. READY is never re-entered, so
    // a stopped or finished pipeline cannot be started again.
    switch (state) {
      case READY:
        return false;
      case STARTING:
        return this.state == State.READY;
      case RUNNING:
        return this.state == State.STARTING;
      case PAUSING:
        return this.state == State.RUNNING;
      case PAUSED:
        return this.state == State.PAUSING;
      case FINISHING:
        return this.state == State.RUNNING;
      case FINISHED:
        return this.state == State.FINISHING;
      case STOPPING:
        return this.state == State.RUNNING || this.state == State.PAUSED;
      case STOPPED:
        return this.state == State.STOPPING;
      case FAILED:
        return true;
      default:
        return false;
    }
  }

  /**
   * With no states given this returns false.
   */
  public boolean isInState(State... states) {
    return Sets.newHashSet(states).contains(state);
  }

  public boolean isTerminalState() {
    return this.state == State.FINISHED || this.state == State.STOPPED || this.state == State.FAILED;
  }

}
