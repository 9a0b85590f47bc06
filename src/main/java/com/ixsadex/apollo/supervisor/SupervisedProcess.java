/*
 * A future that completes with a process's exit code, tracked through either a Java Process handle
 * or a bare PID. Construction starts a watcher thread that blocks until the process ends and then
 * sets the result: the exit value when a Process handle exists, and null otherwise. Cancelling
 * with interruption destroys the process. Watcher threads share one static thread group and a
 * static PID-to-thread map, and equality is by PID alone.
 */
package com.ixsadex.apollo.supervisor;

import com.google.common.util.concurrent.AbstractFuture;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.PidUtil;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;

/**
 * An rich, mutable <code>Future</code> that supervisors can use to wire in their
 * own flavor of Guava's <code>Service.Listener</code>.
 */
public class SupervisedProcess extends AbstractFuture<Integer> {

  private static final Logger log = LoggerFactory.getLogger(SupervisedProcess.class);

  /**
   * This map is shared by all instances, so a later process with the same PID replaces the earlier
   * entry.
   */
  protected static Map<Integer, Thread> pidToThreadMap = new ConcurrentHashMap<>();
  protected static ThreadGroup watcherThreadGroup = new ThreadGroup("process-watchers");

  final Process process;
  final SystemProcess systemProcess;
  final int pid;
  final Thread watcherThread;

  // hack: way to pass info around to different supervisors. Supervisors should stay stateless, so this may end up getting refactored.
  final Map<String, Object> context = new ConcurrentHashMap<>();

  public SupervisedProcess(int pid) {
    this(null, pid);
  }

  public SupervisedProcess(final Process process) {
    this(process, PidUtil.getPid(process));
  }

  public SupervisedProcess(@Nullable final Process process, final int pid) {
    this.process = process;
    if (process != null)
      this.systemProcess = Processes.newStandardProcess(process);
    else
      this.systemProcess = Processes.newPidProcess(pid);
    this.pid = pid;

    // The watcher is started last because its runnable and its thread name read systemProcess and
    // pid.
    this.watcherThread = startWatcherThread(process);
  }

  protected Thread startWatcherThread(@Nullable final Process process) {
    final Thread thread = new Thread(watcherThreadGroup, new Runnable() {
      @Override
      public void run() {

        try {
          systemProcess.waitFor();

          // if the process ends up dying some other way, set to null if we get here.
          if (process != null)
            set(process.exitValue());
          else
            set(null);
        } catch (InterruptedException e) {
          // An interrupted watcher leaves the future incomplete.
          log.debug("Interrupted, stopping watching process " + pid);
        }
      }
    }, "process-watcher-pid-" + pid);

    pidToThreadMap.put(pid, thread);

    thread.start();

    return thread;
  }

  /**
   * Returns null when there is no Process handle, or while the process is still running, because
   * exitValue then throws IllegalThreadStateException.
   */
  public Integer getExitCode() {
    if (process == null)
      return null;
    try {
      return process.exitValue();
    } catch (IllegalThreadStateException e) {
      return null;
    }
  }

  /**
   * Guava calls this when the future is cancelled with interruption allowed. The process is asked
   * to stop and is then killed if it is still alive after up to 5 seconds.
   */
  @Override
  protected void interruptTask() {
    try {
      ProcessUtil.destroyGracefullyOrForcefullyAndWait(this.systemProcess, 5, TimeUnit.SECONDS);
    } catch (IOException e) {
      log.error("Error while attempting to cancel " + systemProcess.toString() + " (pid " + pid + "):", e);
    } catch (InterruptedException e) {
      log.error("Interrupted while attempting to cancel " + systemProcess.toString() + " (pid " + pid + "). It may or may not be terminated.");
    }
  }

  public int getPid() {
    return pid;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof SupervisedProcess)) return false;

    SupervisedProcess that = (SupervisedProcess) o;
    // Two instances are equal when their PIDs match, even if only one of them holds a Process
    // handle.
    return pid == that.pid;
  }

  @Override
  public int hashCode() {
    return pid;
  }

  @Override
  public String toString() {
    return "SupervisedProcess{" +
        "process=" + process +
        ", systemProcess=" + systemProcess +
        ", pid=" + pid +
        '}';
  }
}
