/*
 * Runs one external process, or adopts an already running one by PID, and tracks it through a
 * lock-guarded state machine. Every request and background result becomes an Event passed to
 * transition, which holds the lock while it changes state, wakes waiters and notifies listeners,
 * and starts a launch, an adoption or an asynchronous stop. Stop waits and startup polling run on
 * a shared daemon pool, and a per-service scheduled monitor polls liveness detectors while the
 * service is RUNNING. Failures go through handleFailure, which builds a message from the exit code
 * and captured output and then lets the supervisor choose between restarting and marking the
 * service dead. awaitRunning and awaitTerminated block on the stateChange condition until the
 * state they want is reached or the deadline passes.
 */
package com.ixsadex.apollo.supervisor;

import com.google.common.base.Stopwatch;
import com.google.common.math.IntMath;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.launcher.ServiceStopper;
import com.ixsadex.apollo.utils.CircularOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import jersey.repackaged.com.google.common.util.concurrent.MoreExecutors;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.StartedProcess;
import org.zeroturnaround.exec.stream.slf4j.Slf4jInfoOutputStream;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.PidUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;

public class LocalRunningService implements RunningService {

  private static final Logger log = LoggerFactory.getLogger(LocalRunningService.class);

  /**
   * One lock serializes transition, listener registration and the await methods, and it is
   * re-entrant because handleFailure can post a new event from inside a transition on the same
   * thread.
   */
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * Signalled by every changeState, so awaitRunning, awaitTerminated and the startup poller wake
   * early instead of sleeping out their timeouts.
   */
  private final Condition stateChange = lock.newCondition();

  /**
   * addProcess appends each started or adopted process here, and currentProcess points at the
   * newest entry.
   */
  @GuardedBy("lock")
  private final List<LocalProcess> processes = new CopyOnWriteArrayList<>();

  /**
   * Only changeState writes this, always under the lock; volatile lets state() read it without
   * taking the lock.
   */
  @GuardedBy("lock")
  private volatile State state = State.NEW;

  /**
   * The state before the latest change, replayed as the "from" state to a listener registered
   * later through addListener.
   */
  @GuardedBy("lock")
  private volatile State oldState = State.NEW;

  /**
   * Free-form per-service properties behind getProperty and setProperty; ConcurrentHashMap rejects
   * null keys and values, so setProperty with null throws NullPointerException.
   */
  private final ConcurrentMap<String, Object> context = new ConcurrentHashMap<>();
  /**
   * Copy-on-write, so each callback loop works on a snapshot, and a listener added during a
   * callback is not called in that same loop.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();


  /**
   * Static, so all services share it; cached threads let every stop wait and startup poll run at
   * once, and daemon threads do not keep the JVM alive.
   */
  private static final ExecutorService asyncTaskExecutor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
          new ThreadFactoryBuilder()
                  .setDaemon(true)
                  .setNameFormat("service-pool-%d")
                  .build()
  ));

  protected final String name;
  private final ProcessExecutor executor;
  private final ScheduledExecutorService scheduledExecutorService;
  private final LivenessDetector livenessChecker;
  private final Supervisor supervisor;
  private final ServiceStopper stopper;
  /**
   * Number of seconds the startup poller waits for the liveness checker to report ALIVE before it
   * reports a startup failure.
   */
  private final int startSecs;

  // current program to query to see if we're started up
  private volatile LocalProcess currentProcess;

  /**
   * Set once the PID given at construction is found alive and taken over instead of launching a
   * new process.
   */
  private volatile boolean adopted;
  /**
   * A non-null value sends START_REQUESTED down the adoption path rather than launching.
   */
  private final Integer originalPid;

  // keep a buffer of the program's stdout/stderr (i.e. what we capture from the {@link org.zeroturnaround.exec.ProcessExecutor})
  private CircularOutputStream stdoutBuffer = new CircularOutputStream(2048);
  /**
   * Both buffers are reset on each start, so handleFailure only reports output captured since the
   * latest launch.
   */
  private CircularOutputStream stderrBuffer = new CircularOutputStream(2048);

  /**
   * Monitoring is scheduled right away, but MonitorThread does nothing until the state is RUNNING.
   */
  public LocalRunningService(String name,
                             ProcessExecutor executor, @Nullable Integer pid,
                             LivenessDetector livenessChecker,
                             Supervisor supervisor,
                             ServiceStopper stopper, int startSecs) {
    this.name = name;
    this.executor = executor;
    this.livenessChecker = livenessChecker;
    this.supervisor = supervisor;
    this.stopper = stopper;
    this.startSecs = startSecs;

    // Registers with the supervisor only when the agent.supervise system property is exactly
    // "true".
    if (System.getProperty("agent.supervise", "false").equals("true")) {
      supervisor.register(this);
    }

    // executor() registers a shutdown listener while the state is still NEW; NEW has no case in
    // callListener, so that registration triggers no callback.
    this.scheduledExecutorService = executor();
    scheduleMonitorThread();

    this.originalPid = pid;
  }

  /**
   * Empty until a start or an adoption has recorded a process.
   */
  public Optional<SystemProcess> getSystemProcess() {
    if (currentProcess != null) {
      return Optional.of(currentProcess.getSystemProcess());
    } else {
      return Optional.empty();
    }
  }

  public String failureCause() {
    return null;
  }

  /**
   * START_REQUESTED, RESTART_REQUESTED and STOP_REQUESTED come from callers and handleFailure;
   * STARTED comes from the startup poller; DEAD comes from stop completion and from handleFailure.
   */
  private static enum EventType { START_REQUESTED, RESTART_REQUESTED, STARTED, STOP_REQUESTED, DEAD }

  /**
   * An event type and its optional message
   */
  private static class Event {

    final EventType type;
    final String message;

    public Event(EventType type, @Nullable String message) {
      this.type = type;
      this.message = message;
    }
  }

  /**
   * All state changes go through here, and the lock is held for the whole step, including the
   * launch and the listener calls. Example: a launch from NEW fails, so the state becomes
   * STARTING, then start calls handleFailure, which re-enters here with DEAD; STARTING with DEAD
   * gives FAILED_PERMANENTLY and a stopper call.
   */
  protected void transition(Event event) {
    lock.lock();
    try {
      // Captured once so the nested switch acts on the state the event arrived in, even though
      // changeState runs inside each branch.
      State oldState = state();
      log.debug("Attempting to handle event " + event.type + " while in state " + oldState);

      switch (event.type) {
        case START_REQUESTED:
          switch (oldState) {
            case NEW:
              if (originalPid != null) {
                log.debug("Moving from NEW to STARTING, with a PID supplied: Adopting");
                changeState(State.STARTING);
                // If adoption fails, adopt has already posted the failure event, so the adopt
                // listeners and the startup poller run only after a successful adoption.
                if (adopt(oldState)) {
                  callAdoptListeners();
                  launchStartupListener(startSecs);
                }
              } else {
                log.debug("Starting process");
                changeState(State.STARTING);
                if (start(oldState)) {
                  callLaunchListeners(State.STARTING);
                  launchStartupListener(startSecs);
                }
              }
              break;
            default:
              log.error("Can't handle " + event.type + " from state " + oldState);
              throw new IllegalStateException("Can't start when we're already " + oldState);
          }
          break;
        case RESTART_REQUESTED:
          switch (oldState) {
            case STARTING:
            case RUNNING:
              log.info("Restarting " + serviceName());
              // A restart first stops the process asynchronously; the DEAD event that follows,
              // seen in RESTARTING, launches the new one.
              changeState(State.RESTARTING);
              log.info("Restarting:  stopping " + serviceName());
              doStopAsync();
              break;
            case STOPPING:
              log.info("Ignoring RESTART_REQUESTED event, since we are currently STOPPING");
              break;
            // A restart is already under way, so a second request is dropped.
            case RESTARTING:
              break;
            case TERMINATED:
            case FAILED_PERMANENTLY:
              log.warn("Got RESTART_REQUESTED, but service is already " + oldState);
              break;
            default:
              log.error("Can't handle " + event.type + " from state " + oldState);
              throw new IllegalStateException("Can't restart from state " + oldState);
          }
          break;
        case STARTED:
          switch (oldState) {
            case STARTING:
              changeState(State.RUNNING);
              break;
            case RUNNING:
              break;
            // A late STARTED after a stop or failure is ignored.
            case STOPPING:
            case TERMINATED:
            case FAILED_PERMANENTLY:
              break;
            case RESTARTING:
              // STARTED here is handled the same way as from STARTING.
              changeState(State.RUNNING);
              break;
            default:
              log.error("Can't handle " + event.type + " from state " + oldState);
              throw new IllegalStateException("Can't start from state " + oldState);
          }
          break;
        case STOP_REQUESTED:
          switch (oldState) {
            case NEW:
              throw new IllegalStateException("Can't stop " + serviceName() + "; it hasn't been started");
            case STARTING:
            case RUNNING:
            case RESTARTING:
              // The state stays STOPPING until the stop task posts DEAD, which moves it to
              // TERMINATED.
              changeState(State.STOPPING);
              doStopAsync();
              break;
            case STOPPING:
            case TERMINATED:
            case FAILED_PERMANENTLY:
              break;
            default:
              log.error("Can't handle " + event.type + " from state " + oldState);
              throw new IllegalStateException("Can't stop from state " + oldState);
          }
          break;
        case DEAD:
          switch (oldState) {
            case NEW:
              changeState(State.FAILED_PERMANENTLY);
              break;
            case STARTING:
            case RUNNING:
              // The state is set to failed before stopping, because the process may still be
              // alive; stop errors are only logged at debug level.
              changeState(State.FAILED_PERMANENTLY);
              try {
                stopper.stop(this);
              } catch(InterruptedException|IOException e) {
                log.debug("Couldn't stop {} after failure report; this is expected if the process is already dead. Error was {}", serviceName(), e.getMessage());
              }
              break;
            case STOPPING:
              changeState(State.TERMINATED);
              break;
            // The second half of a restart: the old process is gone, so a new one is launched, and
            // the launch listeners receive RESTARTING as the "from" state.
            case RESTARTING:
              log.info("Restarting:  starting " + serviceName());
              changeState(State.STARTING);
              if (start(State.RESTARTING)) {
                callLaunchListeners(State.RESTARTING);
                launchStartupListener(startSecs);
              }
              break;
            case TERMINATED:
            case FAILED_PERMANENTLY:
              break;
            default:
              log.error("Can't handle " + event.type + " from state " + oldState);
              throw new IllegalStateException("Can't mark dead from state " + oldState);
          }
          break;
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Runs the stopper on the shared pool, then waits up to 3 minutes for exit. DEAD is posted
   * whether the process exited, timed out or hit an IOException; on interruption only a log line
   * is written. The posted transition runs once the caller's transition has released the lock.
   */
  private void doStopAsync() {
    // Without a recorded process there is nothing to wait for, so a DEAD event is posted directly.
    Optional<LocalProcess> localProcess = getMostRecentProcess();
    if (localProcess.isPresent()) {
      // Captured before submitting, so the task waits on the process that was current when the
      // stop was requested.
      SystemProcess process = localProcess.get().systemProcess;
      asyncTaskExecutor.submit(() -> {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
          stopper.stop(this);

          // Give 3 minutes for the service to stop
          boolean exited = process.waitFor(3, TimeUnit.MINUTES);
          stopwatch.stop();
          if (!exited) {
            log.error("Timed out while waiting for process " + serviceName() + " to stop after " + stopwatch.toString() + ". There may be a zombie process.");
            transition(new Event(EventType.DEAD, "Failed to stop within " + stopwatch.toString()));
          } else {
            log.info(serviceName() + " successfully stopped in " + stopwatch.toString());
            transition(new Event(EventType.DEAD, "Stopped successfully in " + stopwatch.toString()));
          }
        } catch (InterruptedException e) {
          log.error("Interrupted while waiting for " + serviceName() + " to stop");
        } catch (IOException e) {
          log.error("Error while waiting for " + serviceName() + " to stop. There may be a zombie process.");
          transition(new Event(EventType.DEAD, "Error while attempting to stop: " + e.getMessage()));
        }
      });
    } else {
      asyncTaskExecutor.submit(() -> transition(new Event(EventType.DEAD, "No process to stop")));
    }
  }

  /**
   * Runs under the lock, so waiters and listeners see the changes one at a time and in order.
   */
  @GuardedBy("lock")
  private void changeState(State newState) {
    oldState = state;
    state = newState;
    log.trace("Changed state from {} to {} in {}", oldState, state, name);
    stateChange.signalAll();
    callListeners(oldState, newState);
  }

  /**
   * The adopted PID is recorded with no StartedProcess, so getExitCode stays empty for adopted
   * processes.
   */
  private boolean adopt(State oldState) {
    PidProcess pidProcess = Processes.newPidProcess(originalPid);
    try {
      if (!pidProcess.isAlive()) {
        handleFailure("Tried to adopt process " + name + " with pid " + originalPid + " but it was not running");
        return false;
      } else {
        this.adopted = true;
        addProcess(null, pidProcess, originalPid);
        return true;
      }
    } catch (IOException e) {
      handleFailure("Error while trying to adopt process " + name + " with pid " + originalPid + ": " + e.getMessage());
      return false;
    } catch (InterruptedException e) {
      handleFailure("Interrupted while trying to check status of process " + name + " with pid " + originalPid);
      return false;
    }
  }

  private boolean start(State oldState) {
    // The process output is logged under a logger named after the service rather than this class.
    Logger serviceLogger = LoggerFactory.getLogger(name);

    stdoutBuffer.reset();
    stderrBuffer.reset();

    // Both stdout and stderr are copied to their buffers and also logged at info level.
    executor.redirectOutput(new TeeOutputStream(stdoutBuffer, new Slf4jInfoOutputStream(serviceLogger)));
    executor.redirectError(new TeeOutputStream(stderrBuffer, new Slf4jInfoOutputStream(serviceLogger)));

    try {
      StartedProcess startedProcess = executor.start();
      int pid = PidUtil.getPid(startedProcess.getProcess());
      SystemProcess systemProcess = Processes.newStandardProcess(startedProcess.getProcess(), pid);
      addProcess(startedProcess, systemProcess, pid);
      return true;
    } catch (Exception e) {
      log.error(name + " failed during startup", e);
      handleFailure(name + " failed during startup: " + e.getMessage());
      return false;
    }
  }

  /**
   * Replaces currentProcess, so getPid, getExitCode and serviceName always refer to the newest
   * process.
   */
  private void addProcess(StartedProcess startedProcess, SystemProcess pidProcess, Integer originalPid) {
    LocalProcess e = new LocalProcess(startedProcess, pidProcess, originalPid);
    currentProcess = e;
    processes.add(e);
  }

  /**
   * Register a wait for service startup listener in the background
   */
  protected void launchStartupListener(final int startSecs) {
    // A DEAD reading from this process-level detector ends the wait at once and reports a failure.
    final LivenessDetector processDetector = new ProcessLivenessDetector(1000, 1);
    asyncTaskExecutor.submit(() -> {
      try {
        log.debug("Waiting for service '{}' to start up", this);
        final Stopwatch timer = Stopwatch.createStarted();
        // Each pass checks the state, then the process detector, then the liveness checker, then
        // waits up to 2 s. Example: with startSecs 30 there are at most about 15 passes before the
        // failure report; with startSecs 0 or less the loop is skipped and failure is reported at
        // once.
        while (timer.elapsed(TimeUnit.SECONDS) < startSecs) {
          final State currentState = state();
          // Leaving STARTING through a stop, failure or restart cancels this poller; a relaunch
          // starts its own poller.
          if (!currentState.equals(State.STARTING)) {
            log.info("Cancelling our wait for startup, we've moved to the " + currentState + " state");
            return;
          }
          if (processDetector.getState(this) == LivenessDetector.State.DEAD) {
            break;
          }
          if (getLivenessChecker().getState(this) == LivenessDetector.State.ALIVE) {
            log.debug("Service '{}' has started in {}", this, timer.stop());
            transition(new Event(EventType.STARTED, "successfully started"));
            return;
          }

          // await needs the lock; a state change signals the condition and cuts the 2 s pause
          // short.
          lock.lock();
          try {
            // allow the state change signal to wake this up, since we may have been terminated/failed and NOT want to sit around
            stateChange.await(2, TimeUnit.SECONDS);
          } finally {
            lock.unlock();
          }
        }

        // Reached when time runs out or the process detector reports DEAD.
        handleFailure("Failed to wait until service is up and ready");

      } catch (InterruptedException e) {
        handleFailure("Interrupted while waiting for service to start");
      } catch (Exception e) {
        log.error("Error while waiting for startup: ", e);
        handleFailure("Error while waiting to startup: " + e.getMessage());
      }

    });
  }

  /**
   * Called from start and adopt inside transition, where it re-enters the lock, and from the
   * startup poller and the monitor thread. The full message is logged only after the event is
   * handled.
   */
  protected void handleFailure(String message) {

    String error = "Service " + serviceName();
    // Present only for a launched process that has already exited.
    Optional<Integer> exitCode = getExitCode(); 
    if (exitCode.isPresent()) {
      error += " failed with exit code " + exitCode.get() + " and cause <" + message + ">";
    } else {
      error += " failed with cause <" + message + ">";
    }

    String stderr = stderrBuffer.toString();
    if (!StringUtils.isBlank(stderr)) {
      error += "\n>>>STDERR>>>\n"  +  stderr + "\n<<<STDERR<<<";
    }

    String stdout = stdoutBuffer.toString();
    if (!StringUtils.isBlank(stdout)) {
      error += "\n>>>STDOUT>>>\n" + stdout + "\n<<<STDOUT<<<";
    }

    // The supervisor chooses between a restart and a terminal DEAD.
    if (supervisor.shouldRestart(this)) {
      log.info("Restarting service {} according to supervisor policy", name);
      transition(new Event(EventType.RESTART_REQUESTED, error));
    } else {
      transition(new Event(EventType.DEAD, error));
    }
    log.error(error);
  }


  /**
   * Set up the background thread to periodically check if the process is alive
   */
  private void scheduleMonitorThread() {
    // Ticks use the gcd of the 1000 ms process check interval and the checker's own interval, so
    // each detector's interval falls on a tick. Example: a 1500 ms checker gives 500 ms ticks; the
    // process detector runs every 2nd tick and the checker every 3rd. An interval of 0 gives 1000
    // ms ticks.
    int processCheckInterval = 1000;
    int checkInterval = livenessChecker.checkIntervalMillis();
    checkInterval = IntMath.gcd(processCheckInterval, checkInterval);


    List<LivenessDetector> detectors = new ArrayList<>();
    detectors.add(new ProcessLivenessDetector(processCheckInterval, 1));
    // The configured checker is polled here only under a StandardSupervisor, while the startup
    // poller always uses it.
    if (supervisor instanceof StandardSupervisor) {
      detectors.add(livenessChecker);
    }

    scheduledExecutorService.scheduleWithFixedDelay(
            new MonitorThread(this, detectors),
            checkInterval,
            checkInterval,
            TimeUnit.MILLISECONDS
    );
  }

  @Override
  public Optional<Integer> getPid() {
    // Empty before any process has been started or adopted.
    Optional<LocalProcess> proc = getMostRecentProcess();
    if (proc.isPresent()) {
      return proc.get().getPid();
    } else {
      return Optional.empty();
    }
  }

  private Optional<LocalProcess> getMostRecentProcess() {
    return Optional.ofNullable(currentProcess);
  }

  @Override
  public boolean isInTerminalState() {
    return state().isTerminal();
  }

  @Override
  public boolean isRunning() {
    return state().equals(State.RUNNING);
  }

  @Override
  public State state() {
    return state;
  }

  // TODO:  should block until done changing state
  @Override
  public State startAsync() {
    // Returns the state once the event has been handled; this is STARTING normally, but it can
    // already be RESTARTING or FAILED_PERMANENTLY if the launch failed.
    transition(new Event(EventType.START_REQUESTED, null));
    return state();
  }

  // TODO:  stopAsync should also block until done changing state
  @Override
  public State stopAsync() {
    // Throws IllegalStateException if the service is still NEW.
    transition(new Event(EventType.STOP_REQUESTED, null));
    return state();
  }

  @Override
  public Optional<Integer> getExitCode() {
    Optional<LocalProcess> process = getMostRecentProcess();
    if (process.isPresent()
            && process.get().process.isPresent()
            && !process.get().process.get().getProcess().isAlive()) {
      return Optional.of(process.get().process.get().getProcess().exitValue());
    } else {
      return Optional.empty();
    }
  }



  @Override
  public void addListener(Listener listener) {
    lock.lock();
    try {
      listeners.add(listener);
      callListener(listener, oldState, state());
    } finally {
      lock.unlock();
    }
  }

  @GuardedBy("lock")
  private void callListeners(@Nullable State oldState, State newState) {
    for (Listener listener : listeners) {
      callListener(listener, oldState, newState);
    }
  }

  @GuardedBy("lock")
  private void callLaunchListeners(@Nullable State state) {
    for (Listener listener : listeners) {
      listener.launched(state);
    }
  }

  @GuardedBy("lock")
  private void callAdoptListeners() {
    for (Listener listener : listeners) {
      listener.adopted();
    }
  }

  @GuardedBy("lock")
  private void callListener(Listener listener, @Nullable State oldState, State newState) {
    switch (newState) {
      case STARTING:
        listener.starting(oldState);
        break;
      case RUNNING:
        listener.running(oldState);
        break;
      case STOPPING:
        listener.stopping(oldState);
        break;
      case RESTARTING:
        listener.restarting();
        break;
      case TERMINATED:
        listener.terminated(oldState);
        break;
      case FAILED_PERMANENTLY:
        listener.failed(oldState, null);
        break;
    }
  }

  @Override
  public String serviceName() {
    // The PID appears in the name only once a process has been recorded.
    if (currentProcess == null || currentProcess.pid == null) {
      return name + " service";
    } else {
      return name + " service (pid " + currentProcess.pid + ")";
    }
  }

  @Override
  public String toString() {
    return serviceName() + "[" + state() + "]";
  }

  @Override
  public void awaitRunning(int timeout, TimeUnit unit) throws TimeoutException {
    // A terminal state throws at once, without waiting.
    if (isInTerminalState()) {
      throw new IllegalStateException("Already " + state());
    }
    long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, unit);
    Date endTimeDate = new Date(endTime);

    lock.lock();
    try {
      // awaitUntil can return early or spuriously, so the loop checks the clock and the state
      // again on each wake.
      while (System.currentTimeMillis() <= endTime
              && !isInTerminalState()
              && !isRunning()) {
        stateChange.awaitUntil(endTimeDate);
      }
      if (state().equals(State.FAILED_PERMANENTLY)) {
        throw new IllegalStateException(serviceName() + " failed");
      } else if (state().equals(State.TERMINATED)) {
        throw new IllegalStateException(serviceName() + " is terminated");
      } else if (state().equals(State.STOPPING)) {
        throw new IllegalStateException(serviceName() + " is stopping");
      } else if (! state().equals(State.RUNNING)) {
        throw new TimeoutException("Timed out waiting to reach RUNNING state");
      }
    } catch (InterruptedException e) {
      // An interrupt is reported as a TimeoutException.
      throw new TimeoutException("Interrupted while waiting");
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void awaitTerminated(int timeout, TimeUnit unit) throws TimeoutException {
    // Returns without error even if the state is already FAILED_PERMANENTLY; only reaching that
    // state during the wait throws.
    if (isInTerminalState()) {
      return;
    }

    long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, unit);
    Date endTimeDate = new Date(endTime);

    lock.lock();
    try {
      while (System.currentTimeMillis() <= endTime
              && !isInTerminalState()) {
        stateChange.awaitUntil(endTimeDate);
      }

      if (state().equals(State.FAILED_PERMANENTLY)) {
        throw new IllegalStateException(serviceName() + " failed");
      } else if (!isInTerminalState()) {
        throw new TimeoutException("Timed out waiting to terminate");
      }
    } catch (InterruptedException e) {
      throw new TimeoutException("Interrupted while waiting");
    } finally {
      lock.unlock();
    }
  }

  public <T> T getProperty(String key, T defaultValue) {
    Object value = this.context.get(key);
    if (value != null) {
      // Unchecked cast, so a wrong T fails with ClassCastException at the caller.
      return (T) value;
    }
    return defaultValue;
  }

  public Object setProperty(String key, Object value) {
    return this.context.put(key, value);
  }


  /**
   * Single-thread daemon scheduler, named when serviceName has no PID yet. The listener shuts it
   * down on TERMINATED or FAILED_PERMANENTLY, which stops the monitor for good.
   */
  protected ScheduledExecutorService executor() {
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder()
                    .setNameFormat(serviceName() + "-monitor")
                    .setDaemon(true)
                    .build()
    );

    addListener(new Listener() {

      @Override
      public void terminated(State from) {
        log.info("Terminated: shutting down our monitor");
        executor.shutdown();
      }

      @Override
      public void failed(State from, java.lang.Throwable failure) {
        log.info("Failed: shutting down our monitor");
        executor.shutdown();
      }
    });
    return executor;
  }

  /**
   * Runs on each tick but acts only while RUNNING, polling each detector once its own interval has
   * passed. A detector reports failure when its consecutive DEAD readings exceed
   * maxSuccessiveFailures; for example, with a limit of 2 the third DEAD in a row calls
   * handleFailure.
   */
  protected static class MonitorThread implements Runnable {
    final LocalRunningService service;
    long lastRun = 0;
    final List<LivenessDetectorState> detectors;

    public MonitorThread(LocalRunningService service, List<LivenessDetector> detectors) {
      this.service = service;
      this.detectors = new ArrayList<>(detectors.size());
      for (LivenessDetector detector : detectors) {
        this.detectors.add(new LivenessDetectorState(detector));
      }
    }

    @Override
    public void run() {
      try {
        if (service.state().equals(State.RUNNING)) {
          for (LivenessDetectorState detector : detectors) {
            long now = System.currentTimeMillis();
            if (now >= detector.lastRun + detector.livenessDetector.checkIntervalMillis()) {
              if (detector.livenessDetector.getState(service).equals(LivenessDetector.State.DEAD)) {
                detector.successiveFailures++;

                // Checked again because getState may take a while, and the state may have left
                // RUNNING in the meantime.
                if (service.state().equals(State.RUNNING)) {
                  if (detector.successiveFailures > detector.livenessDetector.maxSuccessiveFailures()) {
                    service.handleFailure("detected dead service");
                  }
                }

              } else {
                // Any non-DEAD reading resets the count, so only consecutive failures count.
                detector.successiveFailures = 0;
              }
              detector.lastRun = now;
            }
          }
        }
      } catch(Throwable e) {
        // if an exception occurs and is not caught here, the Executors THROW AWY the runnable
        // and we never run again.  :/
        log.error(e.getClass().getSimpleName() + " while checking whether " + service.toString() + " is alive: " + e.toString());
      }
    }
  }

  /**
   * Per-detector counters, touched only by the single monitor thread.
   */
  private static class LivenessDetectorState {
    final LivenessDetector livenessDetector;
    int successiveFailures = 0;
    long lastRun = 0;

    private LivenessDetectorState(LivenessDetector livenessDetector) {
      this.livenessDetector = livenessDetector;
    }
  }

  public LivenessDetector getLivenessChecker() {
    return livenessChecker;
  }

  protected static class LocalProcess {
    /**
     * Empty for adopted processes, which were not launched through ProcessExecutor.
     */
    final Optional<StartedProcess> process;
    final SystemProcess systemProcess;
    final Integer pid;

    public LocalProcess(StartedProcess process, SystemProcess systemProcess, Integer pid) {
      this.process = Optional.ofNullable(process);
      this.systemProcess = systemProcess;
      this.pid = pid;
    }

    public Optional<Integer> getPid() {
      return Optional.of(pid);
    }

    public Optional<StartedProcess> getProcess() {
      return process;
    }

    public SystemProcess getSystemProcess() {
      return systemProcess;
    }
  }
}
