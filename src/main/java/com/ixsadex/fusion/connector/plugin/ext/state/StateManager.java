package com.ixsadex.fusion.connector.plugin.ext.state;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The lifecycle of a connector service (job, data processor, data store, fetcher controller):
 * IDLE, then STARTING, RUNNING, STOPPING and TERMINATED, or FAILED from any of them. Start and
 * stop take a request and may leave a result.
 */
public interface StateManager<StartReqT, StartResT, StopReqT, StopResT> {

  enum State {
    IDLE,
    STARTING,
    RUNNING,
    STOPPING,
    TERMINATED,
    FAILED
  }

  /**
   * Told about each state change; every method does nothing unless overridden.
   */
  interface Listener<StartReqT, StopReqT> {
    default void starting(StartReqT startRequest) {
    }

    default void running(StartReqT startRequest) {
    }

    default void stopping(State from, StopReqT stopRequest) {
    }

    default void terminated(State from, StopReqT stopRequest) {
    }

    default void failed(State from, Throwable failure) {
    }
  }

  /**
   * Starts asynchronously; use the await methods to wait for a state.
   */
  void start(StartReqT request);

  /**
   * Stops asynchronously; use the await methods to wait for a state.
   */
  void stop(StopReqT request);

  StartReqT getStartRequest();

  StopReqT getStopRequest();

  Optional<StartResT> getStartResult();

  Optional<StopResT> getStopResult();

  void assertRunning();

  /**
   * Epoch milliseconds, 0 before the start.
   */
  long getStartTime();

  /**
   * Epoch milliseconds, 0 before the end.
   */
  long getStopTime();

  void awaitStarting();

  void awaitStarting(long timeout, TimeUnit timeUnit) throws TimeoutException;

  void awaitRunning();

  void awaitRunning(long timeout, TimeUnit timeUnit) throws TimeoutException;

  void awaitStopping();

  void awaitStopping(long timeout, TimeUnit timeUnit) throws TimeoutException;

  void awaitTerminated();

  void awaitTerminated(long timeout, TimeUnit timeUnit) throws TimeoutException;

  /**
   * Waits for the end; false if the time ran out first.
   */
  boolean waitUntilTerminated(long timeout, TimeUnit timeUnit);

  State getState();

  void addListener(Listener<StartReqT, StopReqT> listener);

  /**
   * Why the service failed; null unless it has.
   */
  Throwable getFailureCause();

  boolean isIdle();

  boolean isStarting();

  boolean isStopping();

  boolean isRunning();

  boolean isTerminated();

  boolean hasFailed();

  String getServiceName();
}
