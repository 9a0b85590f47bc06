/*
 * Adapts a Guava Service to the StateManager lifecycle. start and stop store their request in an
 * atomic field before asking the service to change state, so listeners and getters see the request
 * of the transition in progress. A listener added by each constructor records start and stop times
 * and opens two one-shot latches, which the await-starting and await-stopping methods block on.
 * Results are never set here; other code stores them through the setters and reads them back
 * through the Optional getters.
 */
package com.ixsadex.fusion.connector.plugin.ext.state;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link StateManager} on a Guava {@link Service}: without a runner the service is idle between
 * start-up and shut-down; with one, the runner runs on its own thread (from the given executor when
 * there is one) and the service stops when it returns.
 */
public class DefaultStateManager<StartReqT, StartResT, StopReqT, StopResT>
    implements StateManager<StartReqT, StartResT, StopReqT, StopResT> {

  private static final Logger logger = LoggerFactory.getLogger(DefaultStateManager.class);

  private final String serviceName;
  private final Service service;
  /**
   * One-shot gates, each opened at most once. starting also opens when the service terminates or
   * fails, so awaitStarting returns even if the service ends without ever starting, for example
   * when stop comes before start.
   */
  private final CountDownLatch starting = new CountDownLatch(1);
  private final CountDownLatch stopping = new CountDownLatch(1);
  private final AtomicReference<StartReqT> startRequest = new AtomicReference<>();
  private final AtomicReference<StopReqT> stopRequest = new AtomicReference<>();
  private final AtomicReference<StartResT> startResult = new AtomicReference<>();
  private final AtomicReference<StopResT> stopResult = new AtomicReference<>();
  /**
   * Epoch milliseconds written by the tracking listener and read from other threads, hence
   * volatile; each stays 0 until its event fires.
   */
  private volatile long startTime;
  private volatile long stopTime;

  public DefaultStateManager(String serviceName, Runnable start, Runnable stop) {
    this.serviceName = serviceName;
    this.service = new AbstractIdleService() {
      @Override
      protected void startUp() {
        logger.info("Starting: '{}'", serviceName);
        start.run();
      }

      @Override
      protected void shutDown() {
        logger.info("Stopping: '{}'", serviceName);
        stop.run();
      }

      @Override
      protected String serviceName() {
        return serviceName;
      }
    };
    // Must come after service is assigned, because addListener registers on it; registering here,
    // before any start, means the listener sees every transition.
    trackTimes();
  }

  public DefaultStateManager(String serviceName, Runnable start, Runnable runner, Runnable stop) {
    this(serviceName, start, runner, stop, null);
  }

  public DefaultStateManager(String serviceName, Runnable start, Runnable runner, Runnable stop,
                             Supplier<ExecutorService> executorService) {
    this.serviceName = serviceName;
    this.service = new AbstractExecutionThreadService() {
      @Override
      protected void startUp() {
        logger.info("Starting: '{}'", serviceName);
        start.run();
      }

      @Override
      protected void run() {
        logger.info("run() beginning for '{}'", serviceName);
        try {
          runner.run();
        } finally {
          logger.info("run() ended for '{}'", serviceName);
        }
      }

      @Override
      protected void shutDown() {
        logger.info("Shutting down: '{}'", serviceName);
        stop.run();
      }

      @Override
      protected String serviceName() {
        return serviceName;
      }

      @Override
      protected Executor executor() {
        // Without a supplier, Guava's default executor runs the runner on a new thread; with one,
        // the supplier is called each time Guava asks for the executor.
        return executorService == null ? super.executor() : executorService.get();
      }
    };
    trackTimes();
  }

  private void trackTimes() {
    // Keeps the latches and times in step with the service; it runs on the thread that makes each
    // transition.
    addListener(new Listener<StartReqT, StopReqT>() {
      @Override
      public void starting(StartReqT request) {
        startTime = Instant.now().toEpochMilli();
        starting.countDown();
      }

      @Override
      public void stopping(State from, StopReqT request) {
        stopping.countDown();
      }

      @Override
      public void terminated(State from, StopReqT request) {
        stopTime = Instant.now().toEpochMilli();
        // A terminated or failed service releases both latches, so no waiter on starting or
        // stopping blocks after the service has ended.
        starting.countDown();
        stopping.countDown();
      }

      @Override
      public void failed(State from, Throwable failure) {
        stopTime = Instant.now().toEpochMilli();
        starting.countDown();
        stopping.countDown();
      }
    });
  }

  @Override
  public void start(StartReqT request) {
    // Set before startAsync because the listeners run during that call on this thread and read
    // startRequest; setting it afterwards would pass them null.
    startRequest.set(request);
    service.startAsync();
  }

  @Override
  public void stop(StopReqT request) {
    stopRequest.set(request);
    // Same ordering as start, for stopRequest. A service stopped before it started goes straight
    // to TERMINATED, which still opens both latches.
    service.stopAsync();
  }

  @Override
  public StartReqT getStartRequest() {
    return startRequest.get();
  }

  @Override
  public StopReqT getStopRequest() {
    return stopRequest.get();
  }

  @Override
  public Optional<StartResT> getStartResult() {
    return Optional.ofNullable(startResult.get());
  }

  @Override
  public Optional<StopResT> getStopResult() {
    return Optional.ofNullable(stopResult.get());
  }

  /**
   * Only callers set this; getStartResult stays empty until they do.
   */
  public void setStartResult(StartResT result) {
    startResult.set(result);
  }

  public void setStopResult(StopResT result) {
    stopResult.set(result);
  }

  @Override
  public void assertRunning() {
    if (!isRunning()) {
      throw new IllegalStateException(String.format("'%s' is not running but %s", serviceName, getState()));
    }
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  @Override
  public long getStopTime() {
    return stopTime;
  }

  @Override
  public void awaitStarting() {
    try {
      // Returns once starting has begun or the service has ended, which does not mean it is
      // running.
      starting.await();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into an unchecked exception.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void awaitStarting(long timeout, TimeUnit timeUnit) throws TimeoutException {
    await(starting, timeout, timeUnit, "starting");
  }

  @Override
  public void awaitRunning() {
    // Guava throws IllegalStateException if the service reaches TERMINATED or FAILED instead of
    // RUNNING.
    service.awaitRunning();
  }

  @Override
  public void awaitRunning(long timeout, TimeUnit timeUnit) throws TimeoutException {
    service.awaitRunning(timeout, timeUnit);
  }

  @Override
  public void awaitStopping() {
    try {
      stopping.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void awaitStopping(long timeout, TimeUnit timeUnit) throws TimeoutException {
    await(stopping, timeout, timeUnit, "stopping");
  }

  private void await(CountDownLatch latch, long timeout, TimeUnit timeUnit, String what) throws TimeoutException {
    try {
      // latch.await returns false when the timeout passes before the latch opens.
      if (!latch.await(timeout, timeUnit)) {
        throw new TimeoutException(String.format("Timed out waiting for '%s' to reach %s", serviceName, what));
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void awaitTerminated() {
    service.awaitTerminated();
  }

  @Override
  public void awaitTerminated(long timeout, TimeUnit timeUnit) throws TimeoutException {
    service.awaitTerminated(timeout, timeUnit);
  }

  @Override
  public boolean waitUntilTerminated(long timeout, TimeUnit timeUnit) {
    try {
      // Guava throws IllegalStateException when the service ends FAILED instead; that is caught
      // below.
      service.awaitTerminated(timeout, timeUnit);
      return true;
    } catch (TimeoutException e) {
      return false;
    } catch (IllegalStateException e) {
      // failed: it is over as well
      return hasFailed();
    }
  }

  @Override
  public State getState() {
    return map(service.state());
  }

  @Override
  public void addListener(Listener<StartReqT, StopReqT> listener) {
    // The direct executor calls the listener on the transition's own thread, so listener code
    // delays the transition. Requests are read when each event fires, not when the listener is
    // added.
    service.addListener(new Service.Listener() {
      @Override
      public void starting() {
        listener.starting(startRequest.get());
      }

      @Override
      public void running() {
        listener.running(startRequest.get());
      }

      @Override
      public void stopping(Service.State from) {
        listener.stopping(map(from), stopRequest.get());
      }

      @Override
      public void terminated(Service.State from) {
        listener.terminated(map(from), stopRequest.get());
      }

      @Override
      public void failed(Service.State from, Throwable failure) {
        listener.failed(map(from), failure);
      }
    }, MoreExecutors.directExecutor());
  }

  @Override
  public Throwable getFailureCause() {
    // Guava's failureCause throws unless the state is FAILED, hence the check, which gives null in
    // every other state.
    return service.state() == Service.State.FAILED ? service.failureCause() : null;
  }

  @Override
  public boolean isIdle() {
    return getState() == State.IDLE;
  }

  @Override
  public boolean isStarting() {
    return getState() == State.STARTING;
  }

  @Override
  public boolean isStopping() {
    return getState() == State.STOPPING;
  }

  @Override
  public boolean isRunning() {
    // Guava's own check, true only in RUNNING.
    return service.isRunning();
  }

  @Override
  public boolean isTerminated() {
    return getState() == State.TERMINATED;
  }

  @Override
  public boolean hasFailed() {
    return getState() == State.FAILED;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  /**
   * Guava's NEW becomes IDLE; every other state keeps its name.
   */
  private static State map(Service.State state) {
    switch (state) {
      case NEW:
        return State.IDLE;
      case STARTING:
        return State.STARTING;
      case RUNNING:
        return State.RUNNING;
      case STOPPING:
        return State.STOPPING;
      case TERMINATED:
        return State.TERMINATED;
      case FAILED:
      // Any state not listed above is reported as FAILED.
      default:
        return State.FAILED;
    }
  }
}
