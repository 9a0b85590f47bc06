/*
 * Runs one local operating-system process as a service and supervises it through a state machine
 * guarded by a lock. Public calls such as startAsync and stopAsync become Events, and so do the
 * background reports from the startup waiter, the stop task and the periodic monitor. transition
 * handles each Event under the lock: it changes state, wakes waiting threads and notifies
 * listeners. A first start either launches the command through ProcessExecutor or adopts an
 * already running pid. Failures pass through handleFailure, which asks the Supervisor whether to
 * restart or to mark the service dead. Blocking work runs on a shared daemon pool, so transition
 * never waits on the process itself.
 */
package com.ixsadex.apollo.supervisor;

import com.google.common.base.Stopwatch;
import com.google.common.math.IntMath;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.launcher.ServiceStopper;
import com.ixsadex.apollo.metrics.JmxServiceInstanceMetricReporter;
import com.ixsadex.apollo.utils.CircularOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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

public class LocalFusionProcess implements FusionProcess {
    private static final Logger log = LoggerFactory.getLogger(LocalFusionProcess.class);
    /**
     * The lock serialises every state change. stateChange is signalled on each change;
     * awaitRunning, awaitTerminated and the startup waiter block on it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition stateChange = lock.newCondition();
    @GuardedBy("lock")
    private final List<LocalProcess> processes = new CopyOnWriteArrayList<>();
    @GuardedBy("lock")
    private volatile State state = State.NEW;
    @GuardedBy("lock")
    private volatile State oldState = State.NEW;
    /**
     * Backs getProperty/setProperty; ConcurrentHashMap rejects null keys and values, so
     * setProperty with null throws NullPointerException.
     */
    private final ConcurrentMap<String, Object> context = new ConcurrentHashMap();
    private final List<Listener> listeners = new CopyOnWriteArrayList();
    /**
     * Shared by every instance, its daemon threads are created on demand. Stop tasks, startup
     * waiters and deferred DEAD events run here, away from the caller's thread, and each takes the
     * lock again when it calls transition.
     */
    private static final ExecutorService asyncTaskExecutor = MoreExecutors
        .listeningDecorator(java.util.concurrent.Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("service-pool-%d").build()));
    protected final String name;
    private final ProcessExecutor executor;
    private final ScheduledExecutorService scheduledExecutorService;
    private final LivenessDetector livenessChecker;
    private final Supervisor supervisor;
    private final ServiceStopper stopper;
    /**
     * Seconds the startup waiter allows for the service to report ALIVE before treating startup as
     * failed.
     */
    private final int startSecs;
    private volatile LocalProcess currentProcess;
    /**
     * null means no override, so getPidForJMX falls back to getPid; an explicitly set
     * Optional.empty() turns off metric reporting for this instance.
     */
    private volatile Optional<Integer> pidForJMX;
    private volatile boolean adopted;
    private final List<String> commandLine;
    /**
     * A non-null value sends the first START_REQUESTED down the adoption path instead of launching
     * the command.
     */
    private final Integer originalPid;
    /**
     * Bounded buffers keep the most recent output, which handleFailure appends to its error
     * message; start resets both buffers on each launch.
     */
    private CircularOutputStream stdoutBuffer = new CircularOutputStream(2048);
    private CircularOutputStream stderrBuffer = new CircularOutputStream(2048);

    /**
     * Order matters here: name must be set before executor() builds its thread name from
     * serviceName(), and the scheduler field must be assigned before scheduleMonitorThread uses
     * it. Registration with the supervisor and the JMX reporting both happen only when the system
     * property agent.supervise is exactly "true".
     */
    public LocalFusionProcess(String name, ProcessExecutor executor, @Nullable Integer existingPid, LivenessDetector livenessChecker, Supervisor supervisor,
        ServiceStopper stopper, int startSecs, Optional<JmxServiceInstanceMetricReporter> metricReporter, Integer metricInterval) {
        this.name = name;
        this.executor = executor;
        this.commandLine = executor.getCommand();
        this.livenessChecker = livenessChecker;
        this.supervisor = supervisor;
        this.stopper = stopper;
        this.startSecs = startSecs;
        if (System.getProperty("agent.supervise", "false").equals("true")) {
            supervisor.register(this);
        }

        this.scheduledExecutorService = this.executor();
        this.scheduleMonitorThread();

        this.originalPid = existingPid;

        if (System.getProperty("agent.supervise", "false").equals("true") && metricReporter.isPresent()) {
            // The first report runs after 3*60 = 180 seconds, then metricInterval seconds pass
            // between the end of one run and the start of the next. While no pid is known the task
            // does nothing and stays scheduled.
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                Optional<Integer> pid = getPidForJMX();
                if(pid.isPresent()) {
                    metricReporter.get().reportMetrics(pid.get(), state());
                    // If a fixed-delay task throws, the executor suppresses all its later runs,
                    // and that is how reporting ends once the state is terminal. The exception is
                    // held in the task's future and is not logged here.
                    if(state.isTerminal()) {
                        throw new RuntimeException("Process " + pid + " is in terminal state " + state + ", terminating schedule that is collecting JMX metrics");
                    }
                }

            }, 3*60,  metricInterval, TimeUnit.SECONDS);

            // Reports a final sample on each lifecycle change. addListener replays the current
            // state at once, but during construction that state is NEW, so no callback fires yet.
            this.addListener(new Listener() {
                public void terminated(State from) {
                    LocalFusionProcess.this.getPidForJMX().ifPresent(pid -> metricReporter.get().reportMetrics(pid, State.TERMINATED));
                }

                public void failed(State from, Throwable failure) {
                    LocalFusionProcess.this.getPidForJMX().ifPresent(pid -> metricReporter.get().reportMetrics(pid, State.FAILED_PERMANENTLY));
                }

                @Override
                public void stopping(State from) {
                    LocalFusionProcess.this.getPidForJMX().ifPresent(pid -> metricReporter.get().reportMetrics(pid, State.STOPPING));

                }

                @Override
                public void restarting() {
                    LocalFusionProcess.this.getPidForJMX().ifPresent(pid -> metricReporter.get().reportMetrics(pid, State.RESTARTING));

                }
            });
        }



    }

    /**
     * Empty until a process has been launched or adopted; after that it holds the latest one, even
     * after it has exited.
     */
    public Optional<SystemProcess> getSystemProcess() {
        if(this.currentProcess != null) {
            return Optional.of(this.currentProcess.getSystemProcess());
        } else {
            return Optional.empty();
        }
    }

    public String failureCause() {
        return null;
    }

    /**
     * Example: with no override set and a launched process whose pid is 42, this returns
     * Optional.of(42).
     */
    protected Optional<Integer> getPidForJMX() {
        return pidForJMX==null? getPid():pidForJMX;
    }

    public void setPidForJMX(Optional<Integer> pidForJMX) {
        this.pidForJMX = pidForJMX;
    }

    /**
     * A null runnable is ignored. Tasks share the single monitor thread, so they run one at a time
     * with the liveness checks, and scheduling after the executor shuts down throws
     * RejectedExecutionException.
     */
    public void scheduleOneTimeTask(Runnable runnable, long delay, TimeUnit timeUnit) {
        if(runnable !=null) {
            scheduledExecutorService.schedule(runnable, delay, timeUnit);
        }
    }

    /**
     * The inputs transition reacts to: requests from callers plus the reports from the startup
     * waiter, the stop task and the failure path.
     */
    private enum EventType {
        START_REQUESTED,
        RESTART_REQUESTED,
        STARTED,
        STOP_REQUESTED,
        DEAD;

        private EventType() {
        }
    }

    public List<String> getCommandLine() {
        return commandLine;
    }

    private static class Event {
        final EventType type;
        final String message;

        public Event(EventType type, @Nullable String message) {
            this.type = type;
            this.message = message;
        }
    }

    /**
     * The whole method holds the lock. The lock is reentrant, so start/adopt failures can call
     * handleFailure, which calls transition again on the same thread and changes state before the
     * outer call returns. Example restart: RUNNING + RESTART_REQUESTED gives RESTARTING and stops
     * the process; the stop task's DEAD then gives STARTING and a relaunch; the startup waiter's
     * STARTED gives RUNNING.
     */
    protected void transition(Event event) {
        this.lock.lock();

        try {
            // This local shadows the field, so the field keeps its changeState meaning while the
            // local names the state this event arrived in.
            State oldState = this.state();
            log.debug("Attempting to handle event " + event.type + " while in state " + oldState);
            switch (event.type) {
                case START_REQUESTED:
                    switch (oldState) {
                        case NEW:
                            if(originalPid != null) {
                                log.debug("Moving from NEW to STARTING, with a PID supplied: Adopting");
                                this.changeState(State.STARTING);
                                // If adoption fails, handleFailure has already moved the state on.
                                // A restart then goes RESTARTING, finds no recorded process, and
                                // the deferred DEAD event launches the command fresh instead of
                                // adopting again. The return skips the startup waiter.
                                if (this.adopt(oldState)) {
                                    this.callAdoptListeners();
                                    this.launchStartupListener(this.startSecs);
                                }

                                return;
                            }

                            log.debug("Starting process");
                            this.changeState(State.STARTING);
                            // When start fails, its handleFailure has already requested a restart
                            // or a DEAD, so neither launch listeners nor the startup waiter run.
                            if (this.start(oldState)) {
                                this.callLaunchListeners(State.STARTING);
                                this.launchStartupListener(this.startSecs);
                            }
                            break;
                        // Any state other than NEW rejects a start, so each instance can be
                        // started only once; a later run goes through RESTART_REQUESTED.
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
                            this.changeState(State.RESTARTING);
                            // With nothing to stop, a DEAD event is queued on the pool. It runs
                            // after this call releases the lock and drives RESTARTING to STARTING
                            // just as a finished stop would.
                            if (!this.getMostRecentProcess().isPresent()) {
                                asyncTaskExecutor.submit(() -> this.transition(new Event(EventType.DEAD, "No process to stop before restart")));
                                return;
                            }
                            log.info("Restarting:  stopping " + serviceName());
                            // The stop task ends by sending DEAD, which the RESTARTING branch
                            // below turns into a relaunch.
                            this.doStopAsync();
                            return;
                        case STOPPING:
                            log.info("Ignoring RESTART_REQUESTED event, since we are currently STOPPING");
                            return;
                        // A second restart request while one is in progress is dropped.
                        case RESTARTING:
                            return;
                        case TERMINATED:
                        case FAILED_PERMANENTLY:
                            log.warn("Got RESTART_REQUESTED, but service is already " + oldState);
                            return;
                        default:
                            log.error("Can't handle " + event.type + " from state " + oldState);
                            throw new IllegalStateException("Can't restart from state " + oldState);
                    }
                // Only the startup waiter sends STARTED; it is ignored in every state except the
                // two that are waiting for a launch to finish.
                case STARTED:
                    switch (oldState) {
                        case STARTING:
                            this.changeState(State.RUNNING);
                            return;
                        case RUNNING:
                        case STOPPING:
                        case TERMINATED:
                        case FAILED_PERMANENTLY:
                            return;
                        case RESTARTING:
                            this.changeState(State.RUNNING);
                            return;
                        default:
                            log.error("Can't handle " + event.type + " from state " + oldState);
                            throw new IllegalStateException("Can't start from state " + oldState);
                    }
                case STOP_REQUESTED:
                    switch (oldState) {
                        case NEW:
                            throw new IllegalStateException("Can't stop " + this.serviceName() + "; it hasn't been started");
                        case STARTING:
                        case RUNNING:
                        // Moving RESTARTING to STOPPING means the DEAD event from the pending stop
                        // task ends in TERMINATED instead of relaunching.
                        case RESTARTING:
                            this.changeState(State.STOPPING);
                            this.doStopAsync();
                            return;
                        case STOPPING:
                        case TERMINATED:
                        case FAILED_PERMANENTLY:
                            return;
                        default:
                            log.error("Can't handle " + event.type + " from state " + oldState);
                            throw new IllegalStateException("Can't stop from state " + oldState);
                    }
                case DEAD:
                    switch (oldState) {
                        case NEW:
                            this.changeState(State.FAILED_PERMANENTLY);
                            return;
                        case STARTING:
                        case RUNNING:
                            // Death while STARTING or RUNNING is permanent. The stopper still runs
                            // to clean up, and its errors are only logged because the process may
                            // already be gone.
                            this.changeState(State.FAILED_PERMANENTLY);

                            try {
                                this.stopper.stop(this);
                            } catch (InterruptedException | IOException e) {
                                log.debug("Couldn't stop {} after failure report; this is expected if the process is already dead. Error was {}", this.serviceName(), e.getMessage());
                            }

                            return;
                        // The normal end of stopAsync: the stop task's DEAD event lands here.
                        case STOPPING:
                            this.changeState(State.TERMINATED);
                            return;
                        case RESTARTING:
                            log.info("Restarting:  starting " + this.serviceName());
                            this.changeState(State.STARTING);
                            // RESTARTING is passed to launched() so listeners can tell a relaunch
                            // from a first start.
                            if (this.start(State.RESTARTING)) {
                                this.callLaunchListeners(State.RESTARTING);
                                this.launchStartupListener(this.startSecs);
                            }

                            return;
                        case TERMINATED:
                        case FAILED_PERMANENTLY:
                            return;
                        default:
                            log.error("Can't handle " + event.type + " from state " + oldState);
                            throw new IllegalStateException("Can't mark dead from state " + oldState);
                    }
                default:
            }
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * With no process recorded, nothing is submitted, so no DEAD event follows and the state stays
     * STOPPING.
     */
    private void doStopAsync() {
        // Takes the process from the latest record before submitting. The task calls the stopper,
        // then waits up to 3 minutes for exit; a timeout, a clean exit and an IOException each
        // send DEAD. An interrupt sends no event, so the state stays where it was.
        Optional<LocalProcess> localProcess = getMostRecentProcess();
        if (localProcess.isPresent()) {
            SystemProcess process = localProcess.get().systemProcess;
            asyncTaskExecutor.submit(() -> {
                Stopwatch stopwatch = Stopwatch.createStarted();
                try {
                    this.stopper.stop(this);
                    boolean exited = process.waitFor(3, TimeUnit.MINUTES);
                    stopwatch.stop();
                    if (!exited) {
                        this.log.error("Timed out while waiting for process " + this.serviceName() + " to stop after " + stopwatch
                            .toString() + ". There may be a zombie process.");
                        this.transition(new Event(EventType.DEAD, "Failed to stop within " + stopwatch.toString()));
                    } else {
                        this.log.info(this.serviceName() + " successfully stopped in " + stopwatch.toString());
                        this.transition(new Event(EventType.DEAD, "Stopped successfully in " + stopwatch.toString()));
                    }
                } catch (InterruptedException e) {
                    this.log.error("Interrupted while waiting for " + this.serviceName() + " to stop");
                } catch (IOException e) {
                    this.log.error("Error while waiting for " + this.serviceName() + " to stop. There may be a zombie process.");
                    this.transition(new Event(EventType.DEAD, "Error while attempting to stop: " + e.getMessage()));
                }

            });
        }
    }

    @GuardedBy("lock")
    private void changeState(State newState) {
        this.oldState = this.state;
        this.state = newState;
        this.log.trace("Changed state from {} to {} in {}", new Object[]{this.oldState, this.state, this.name});
        this.stateChange.signalAll();
        this.callListeners(this.oldState, newState);
    }

    /**
     * Succeeds only if the pid is alive at this moment. The record it adds has no StartedProcess,
     * so getExitCode stays empty for an adopted process. Each failure goes through handleFailure
     * and returns false.
     */
    private boolean adopt(State oldState) {
        PidProcess pidProcess = Processes.newPidProcess(this.originalPid);
        try {
            if (!pidProcess.isAlive()) {
                this.handleFailure("Tried to adopt process " + this.name + " with pid " + this.originalPid + " but it was not running");
                return false;
            } else {
                this.adopted = true;
                this.addProcess((StartedProcess)null, pidProcess, this.originalPid);
                return true;
            }
        } catch (IOException e) {
            this.handleFailure("Error while trying to adopt process " + this.name + " with pid " + this.originalPid + ": " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            this.handleFailure("Interrupted while trying to check status of process " + this.name + " with pid " + this.originalPid);
            return false;
        }
    }

    /**
     * Resetting the buffers first means a failure message carries output from this launch only.
     * Each stream is copied both to its buffer and to an info logger named after the service. Any
     * exception during launch is routed to handleFailure and returns false.
     */
    private boolean start(State oldState) {
        Logger serviceLogger = LoggerFactory.getLogger(this.name);
        stdoutBuffer.reset();
        stderrBuffer.reset();
        this.executor.redirectOutput(new TeeOutputStream(stdoutBuffer, new Slf4jInfoOutputStream(serviceLogger)));
        this.executor.redirectError(new TeeOutputStream(stderrBuffer, new Slf4jInfoOutputStream(serviceLogger)));

        try {
            StartedProcess startedProcess = this.executor.start();
            int pid = PidUtil.getPid(startedProcess.getProcess());
            SystemProcess systemProcess = Processes.newStandardProcess(startedProcess.getProcess(), pid);
            this.addProcess(startedProcess, systemProcess, pid);
            return true;
        } catch (Exception e) {
            this.log.debug("Failure during process start", e);
            this.handleFailure(this.name + " failed during startup: " + e.getMessage());
            return false;
        }
    }

    /**
     * currentProcess is set before the append, so getPid and serviceName see the new process right
     * away.
     */
    private void addProcess(StartedProcess startedProcess, SystemProcess pidProcess, Integer originalPid) {
        LocalProcess localProcess = new LocalProcess(startedProcess, pidProcess, originalPid);
        this.currentProcess = localProcess;
        this.processes.add(localProcess);
    }

    /**
     * Polls until startSecs run out. Each pass gives up quietly if the state has left STARTING,
     * fails if the process detector reports DEAD, waits when liveness is not yet ALIVE, and
     * otherwise sends STARTED. Example: with startSecs=30 and liveness ALIVE at 5 s, STARTED goes
     * out after about 5 s; if still not ALIVE after 30 s, handleFailure is called.
     */
    protected void launchStartupListener(final int startSecs) {
        final LivenessDetector processDetector = new ProcessLivenessDetector(1000, 1);
        asyncTaskExecutor.submit(() -> {
            try {
                log.debug("Waiting for service '{}' to start up", this);
                Stopwatch timer = Stopwatch.createStarted();
                while(true) {
                    if (timer.elapsed(TimeUnit.SECONDS) < startSecs) {
                        State currentState = this.state();
                        if (!currentState.equals(State.STARTING)) {
                            log.info("Cancelling our wait for startup, we've moved to the " + currentState + " state");
                            return;
                        }

                        // When the process detector reports DEAD this block is skipped, and
                        // control falls through to the same handleFailure used for a timeout.
                        if (processDetector.getState(this) != LivenessDetector.State.DEAD) {
                            if (this.getLivenessChecker().getState(this) != LivenessDetector.State.ALIVE) {
                                this.lock.lock();

                                try {
                                    // await releases the lock while it waits and returns early on
                                    // any state change, so the STARTING check at the top of the
                                    // loop sees a stop or restart within the 2 s wait rather than
                                    // after it.
                                    this.stateChange.await(2L, TimeUnit.SECONDS);
                                    continue;
                                } finally {
                                    this.lock.unlock();
                                }
                            }

                            log.debug("Service '{}' has started in {}", this, timer.stop());
                            this.transition(new Event(EventType.STARTED, "successfully started"));
                            return;
                        }
                    }

                    this.handleFailure("Failed to wait until service is up and ready");
                    return;
                }
            } catch (InterruptedException e) {
                this.handleFailure("Interrupted while waiting for service to start");
            } catch (Exception e) {
                this.log.error("Error while waiting for startup: ", e);
                this.handleFailure("Error while waiting to startup: " + e.getMessage());
            }

        });
    }

    /**
     * Example message: "Service app service (pid 42) failed with exit code 1 and cause <detected
     * dead service>", followed by any recent non-blank stderr and stdout between markers. The
     * supervisor policy chooses between RESTART_REQUESTED and DEAD, and the finally block logs the
     * message even if transition throws.
     */
    protected void handleFailure(String message) {
        String error = "Service " + this.serviceName();

        try {
            Optional<Integer> exitCode = this.getExitCode();
            if (exitCode.isPresent()) {
                error = error + " failed with exit code " + exitCode.get() + " and cause <" + message + ">";
            } else {
                error = error + " failed with cause <" + message + ">";
            }
            String stderr = stderrBuffer.toString();
            if (!StringUtils.isBlank(stderr)) {
                error += "\n>>>STDERR>>>\n" + stderr + "\n<<<STDERR<<<";
            }
            String stdout = stdoutBuffer.toString();
            if (!StringUtils.isBlank(stdout)) {
                error += "\n>>>STDOUT>>>\n" + stdout + "\n<<<STDOUT<<<";
            }
            if (this.supervisor.shouldRestart(this)) {
                this.log.info("Restarting service {} according to supervisor policy", this.name);
                this.transition(new Event(EventType.RESTART_REQUESTED, error));
            } else {
                this.transition(new Event(EventType.DEAD, error));
            }
        } finally {
            this.log.error(error);
        }

    }

    /**
     * Example: with a 1500 ms liveness interval the tick is gcd(1000, 1500) = 500 ms, so the
     * process detector is due about every second tick and the liveness check about every third.
     * The configured liveness checker takes part only under a StandardSupervisor; otherwise just
     * the process detector runs.
     */
    private void scheduleMonitorThread() {
        int processCheckInterval = 1000;
        int checkInterval = this.livenessChecker.checkIntervalMillis();
        // tick often enough to honour both the process check and the liveness check intervals
        checkInterval = IntMath.gcd(processCheckInterval, checkInterval);
        List<LivenessDetector> detectors = new ArrayList();
        detectors.add(new ProcessLivenessDetector(processCheckInterval, 1));
        if (this.supervisor instanceof StandardSupervisor) {
            detectors.add(this.livenessChecker);
        }

        this.scheduledExecutorService.scheduleWithFixedDelay(new MonitorThread(this, detectors), (long)checkInterval, (long)checkInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Empty before any launch or adoption; afterwards it returns the pid of the latest process
     * even once that process has exited.
     */
    public Optional<Integer> getPid() {
        Optional<LocalProcess> proc = this.getMostRecentProcess();
        if (proc.isPresent()) {
            return proc.get().getPid();
        } else {
            return Optional.empty();
        }
    }

    private Optional<LocalProcess> getMostRecentProcess() {
        return Optional.ofNullable(this.currentProcess);
    }

    public boolean isInTerminalState() {
        return this.state().isTerminal();
    }

    public boolean isRunning() {
        return this.state().equals(State.RUNNING);
    }

    public State state() {
        return this.state;
    }

    /**
     * The returned state reflects any synchronous outcome, for example STARTING after a launch, or
     * RESTARTING or FAILED_PERMANENTLY if the launch failed inside this call.
     */
    public State startAsync() {
        this.transition(new Event(EventType.START_REQUESTED, (String)null));
        return this.state();
    }

    public State stopAsync() {
        this.transition(new Event(EventType.STOP_REQUESTED, (String)null));
        return this.state();
    }

    /**
     * Empty when there is no process, when the process was adopted (so there is no
     * StartedProcess), or while the process is still alive.
     */
    public Optional<Integer> getExitCode() {
        Optional<LocalProcess> process = this.getMostRecentProcess();
        return process.isPresent() && process.get().process.isPresent() && !process.get().process.get().getProcess().isAlive() ? Optional.of(process.get().process.get().getProcess().exitValue()) : Optional.empty();
    }

    /**
     * Replaying the last transition under the lock means a new listener sees the current state
     * exactly once and cannot interleave with a concurrent change; while NEW, nothing is
     * delivered.
     */
    public void addListener(Listener listener) {
        this.lock.lock();

        try {
            this.listeners.add(listener);
            this.callListener(listener, this.oldState, this.state());
        } finally {
            this.lock.unlock();
        }

    }

    @GuardedBy("lock")
    private void callListeners(@Nullable State oldState, State newState) {
        // Iteration works on a snapshot of the copy-on-write list, so a listener added during a
        // callback is not called in this round.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Listener listener = (Listener)iterator.next();
            this.callListener(listener, oldState, newState);
        }

    }

    @GuardedBy("lock")
    private void callLaunchListeners(@Nullable State state) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Listener listener = (Listener)iterator.next();
            listener.launched(state);
        }

    }

    @GuardedBy("lock")
    private void callAdoptListeners() {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Listener listener = (Listener)iterator.next();
            listener.adopted();
        }

    }

    @GuardedBy("lock")
    private void callListener(Listener listener, @Nullable State oldState, State newState) {
        switch(newState) {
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
                listener.failed(oldState, (Throwable)null);
        }

    }

    /**
     * Example: "app service (pid 42)" once a process is recorded, or "app service" before that.
     */
    public String serviceName() {
        return this.currentProcess != null && this.currentProcess.pid != null ? this.name + " service (pid " + this.currentProcess.pid + ")" : this.name + " service";
    }

    public String toString() {
        return this.serviceName() + "[" + this.state() + "]";
    }

    /**
     * Waits on the condition until RUNNING, a terminal state or the deadline. The state found is
     * then turned into an outcome: RUNNING returns; FAILED_PERMANENTLY, TERMINATED or STOPPING
     * throw IllegalStateException; STARTING or RESTARTING at the deadline throw TimeoutException.
     * An interrupt is reported as a TimeoutException too.
     */
    public void awaitRunning(int timeout, TimeUnit unit) throws TimeoutException {
        if (this.isInTerminalState()) {
            throw new IllegalStateException("Already " + this.state());
        } else {
            // Converts the relative timeout into an absolute deadline, because awaitUntil takes a
            // Date and spurious wakeups must not extend the wait.
            long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert((long)timeout, unit);
            Date endTimeDate = new Date(endTime);
            this.lock.lock();

            try {
                while(System.currentTimeMillis() <= endTime && !this.isInTerminalState() && !this.isRunning()) {
                    this.stateChange.awaitUntil(endTimeDate);
                }

                if (this.state().equals(State.FAILED_PERMANENTLY)) {
                    throw new IllegalStateException(this.serviceName() + " failed");
                }

                if (this.state().equals(State.TERMINATED)) {
                    throw new IllegalStateException(this.serviceName() + " is terminated");
                }

                if (this.state().equals(State.STOPPING)) {
                    throw new IllegalStateException(this.serviceName() + " is stopping");
                }

                if (!this.state().equals(State.RUNNING)) {
                    throw new TimeoutException("Timed out waiting to reach RUNNING state");
                }
            } catch (InterruptedException e) {
                throw new TimeoutException("Interrupted while waiting");
            } finally {
                this.lock.unlock();
            }

        }
    }

    /**
     * A state that is already terminal returns at once, FAILED_PERMANENTLY included, while
     * reaching FAILED_PERMANENTLY during the wait throws IllegalStateException. Example: a 5 s
     * timeout with the state still STOPPING ends in TimeoutException.
     */
    public void awaitTerminated(int timeout, TimeUnit unit) throws TimeoutException {
        if (this.isInTerminalState()) {
            return;
        } else {
            long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert((long)timeout, unit);
            Date endTimeDate = new Date(endTime);
            this.lock.lock();

            try {
                while(System.currentTimeMillis() <= endTime && !this.isInTerminalState()) {
                    this.stateChange.awaitUntil(endTimeDate);
                }

                if (this.state().equals(State.FAILED_PERMANENTLY)) {
                    throw new IllegalStateException(this.serviceName() + " failed");
                }

                if (!this.isInTerminalState()) {
                    throw new TimeoutException("Timed out waiting to terminate");
                }
            } catch (InterruptedException e) {
                throw new TimeoutException("Interrupted while waiting");
            } finally {
                this.lock.unlock();
            }

        }
    }

    /**
     * The cast is unchecked, so a stored value of another type surfaces as ClassCastException
     * where the caller uses the result.
     */
    public <T> T getProperty(String key, T defaultValue) {
        Object value = this.context.get(key);
        return value != null ? (T) value :defaultValue;
    }

    public Object setProperty(String key, Object value) {
        return this.context.put(key, value);
    }

    /**
     * One daemon thread, named from serviceName() at construction time, runs the monitor, the
     * metrics and any one-time tasks. The listener shuts it down on TERMINATED or
     * FAILED_PERMANENTLY, which stops the periodic tasks and makes later scheduling fail.
     */
    protected ScheduledExecutorService executor() {
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor((new ThreadFactoryBuilder()).setNameFormat(this.serviceName() + "-monitor").setDaemon(true).build());
        this.addListener(new Listener() {
            public void terminated(State from) {
                LocalFusionProcess.log.info("Terminated: shutting down our monitor");
                executor.shutdown();
            }

            public void failed(State from, Throwable failure) {
                LocalFusionProcess.log.info("Failed: shutting down our monitor");
                executor.shutdown();
            }
        });
        return executor;
    }

    /**
     * Each tick does work only while RUNNING. A detector is consulted when its own interval has
     * passed since its last check. Consecutive DEAD results are counted per detector, and a
     * success resets the count. Example: with maxSuccessiveFailures 2, the third DEAD in a row
     * calls handleFailure. Catching Throwable keeps one faulty check from cancelling the
     * fixed-delay schedule.
     */
    protected static class MonitorThread implements Runnable {
        final LocalFusionProcess service;
        long lastRun = 0L;
        final List<LivenessDetectorState> detectors;

        public MonitorThread(LocalFusionProcess service, List<LivenessDetector> detectors) {
            this.service = service;
            this.detectors = new ArrayList(detectors.size());
            Iterator iterator = detectors.iterator();

            while(iterator.hasNext()) {
                LivenessDetector detector = (LivenessDetector)iterator.next();
                this.detectors.add(new LivenessDetectorState(detector));
            }

        }

        public void run() {
            try {
                if (this.service.state().equals(State.RUNNING)) {
                    Iterator iterator = this.detectors.iterator();

                    while(iterator.hasNext()) {
                        LivenessDetectorState detector = (LivenessDetectorState)iterator.next();
                        long now = System.currentTimeMillis();
                        if (now >= detector.lastRun + (long)detector.livenessDetector.checkIntervalMillis()) {
                            if (detector.livenessDetector.getState(this.service).equals(LivenessDetector.State.DEAD)) {
                                ++detector.successiveFailures;
                                // The state is checked again because a detector earlier in this
                                // tick, or a concurrent event, may already have moved the service
                                // out of RUNNING; this avoids a second handleFailure for the same
                                // death.
                                if (this.service.state().equals(State.RUNNING) && detector.successiveFailures > detector.livenessDetector.maxSuccessiveFailures()) {
                                    LocalFusionProcess.log.info("Detector " + detector.livenessDetector + " detected dead service, after " + detector.successiveFailures + " successive failures");
                                    this.service.handleFailure("detected dead service");
                                }
                            } else {
                                detector.successiveFailures = 0;
                            }

                            // The timestamp advances whether the check passed or failed, so
                            // intervals are measured from the last check.
                            detector.lastRun = now;
                        }
                    }
                }
            } catch (Throwable e) {
                LocalFusionProcess.log.error(e.getClass().getSimpleName() + " while checking whether " + this.service.toString() + " is alive: " + e.toString());
            }

        }
    }

    /**
     * Per-detector counters, changed only from the single monitor thread, so they need no locking.
     */
    private static class LivenessDetectorState {
        final LivenessDetector livenessDetector;
        int successiveFailures = 0;
        long lastRun = 0L;

        private LivenessDetectorState(LivenessDetector livenessDetector) {
            this.livenessDetector = livenessDetector;
        }
    }

    public LivenessDetector getLivenessChecker() {
        return this.livenessChecker;
    }

    /**
     * One launched or adopted process. process is empty for adopted ones, and pid is non-null on
     * both paths that create a record, which Optional.of in getPid requires.
     */
    protected static class LocalProcess {
        final Optional<StartedProcess> process;
        final SystemProcess systemProcess;
        final Integer pid;

        public LocalProcess(StartedProcess process,  SystemProcess systemProcess, Integer pid) {
            this.process = Optional.ofNullable(process);
            this.systemProcess = systemProcess;
            this.pid = pid;
        }

        public Optional<Integer> getPid() {
            return Optional.of(this.pid);
        }

        public Optional<StartedProcess> getProcess() {
            return this.process;
        }

        public SystemProcess getSystemProcess() {
            return systemProcess;
        }
    }
}
