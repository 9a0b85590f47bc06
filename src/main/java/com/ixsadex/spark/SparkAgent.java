/*
 * Runs one external command asynchronously through Commons Exec and supervises it, with the agent
 * itself as the result handler. main builds the command line from its arguments and derives a
 * process name, the constructor writes the agent's PID file on Windows, and run launches the
 * process and returns at once. When the process fails, or when spark-master exits normally,
 * attemptRestart relaunches it through run, guarded by a fail-loop check on the time since the
 * last launch. A normal exit of any other process ends the agent with the same exit code.
 */
package com.ixsadex.spark;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.OS;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supervises a Spark process, restarting it when it exits or fails.
 */
public class SparkAgent implements ExecuteResultHandler {

  private static final Logger log = LoggerFactory.getLogger(SparkAgent.class);

  /**
   * A process that ends within 10 seconds of launch counts as a quick failure; more than 4 quick
   * restart failures in a row end the agent.
   */
  final static long restartFailLoopThresholdMs = 10000L;
  final static int maxFailedRetartsUnderThreshold = 4;

  public static void main(String[] args) throws Exception {
    if (args == null || args.length < 1) {
      System.err.println("ERROR: Must provide a command to start a Spark process that you want this agent to supervise!");
      System.exit(1);
    }

    // pass the command to start the supervised process as args to the agent
    CommandLine cmdLine = new CommandLine(args[0]);
    for (int i=1; i < args.length; i++)
      cmdLine.addArgument(args[i]);

    new SparkAgent(getProcessNameFromArg(args[0]), cmdLine).run("start");
  }

  /**
   * Example: "/opt/spark/bin/spark-worker.cmd" is cut to "spark-worker.cmd", then to
   * "spark-worker"; without "spark-" the whole argument is kept before the space and extension
   * trimming.
   */
  protected static String getProcessNameFromArg(String arg) {
    String processName = arg;
    int at = arg.indexOf("spark-");
    if (at != -1)
      processName = arg.substring(at);

    // handle args passed to the process after processName
    at = processName.indexOf(' ');
    if (at != -1)
      processName = processName.substring(0, at);

    // strip Windows script extensions
    if (processName.endsWith(".cmd") || processName.endsWith(".bat")) {
      processName = processName.substring(0, processName.length()-4);
    }

    return processName;
  }

  String processName;
  CommandLine cmdLine;
  Executor executor;
  /**
   * Set just before each launch and read by attemptRestart to time the run; numFailedStarts counts
   * consecutive quick restart failures.
   */
  long lastStartedAt = -1L;
  int numFailedStarts = 0;
  String lastAction;

  public SparkAgent(String processName, CommandLine cmdLine) {
    this.processName = processName;
    this.cmdLine = cmdLine;

    // on Windows, write our PID to a file
    if (OS.isFamilyWindows()) {
      Integer pid = getPid();
      if (pid != null) {
        try {
          writePidFile(pid);
        } catch (Exception exc) {
          log.error("Failed to write process ID "+pid+" to file due to: "+exc, exc);
        }
      } else {
        log.error("Failed to determine the process ID of this agent! You must manually stop this Java process using taskmgr if you need to stop the "+processName+".");
      }
    }
  }

  public void run(String action) throws Exception {
    lastAction = action;

    log.info("{}ing {} using command: {}",
            new Object[]{ action, processName, cmdLine.toString() });

    // A fresh executor per launch; the watchdog with -1 has no timeout and lets attemptRestart
    // stop it, and the destroyer kills the child when the agent's JVM shuts down.
    executor = new DefaultExecutor();
    executor.setWatchdog(new ExecuteWatchdog(-1L));
    executor.setProcessDestroyer(new ShutdownHookProcessDestroyer());

    lastStartedAt = System.currentTimeMillis();
    // Asynchronous: returns once the process is started, and the outcome arrives on
    // onProcessComplete or onProcessFailed.
    executor.execute(cmdLine, this);
  }

  @Override
  public void onProcessComplete(int exitValue) {
    log.info("{} completed with exit code: {}", processName, exitValue);

    if ("spark-master".equals(processName)) {
      // master should be restarted when it exits
      attemptRestart(exitValue, null);
    } else {
      // process done, so we'll shutdown
      System.exit(exitValue);
    }
  }

  @Override
  public void onProcessFailed(ExecuteException e) {
    log.warn("{} failed due to: {} ... will try to restart it ...", processName, e.toString());
    attemptRestart(e.getExitValue(), e);
  }

  protected void attemptRestart(int exitCode, ExecuteException maybeExc) {
      executor.getWatchdog().stop();

      long msSinceLastStart = System.currentTimeMillis() - lastStartedAt;
      // Example: a failure 3000 ms after launch is quick; if it followed the first "start", the
      // command is taken as broken and the agent exits with its code; after restarts, the fifth
      // consecutive quick failure exits.
      if (msSinceLastStart < restartFailLoopThresholdMs) {
        if (("start".equals(lastAction))) {
          if (maybeExc != null) {
            log.error("failed to start " + processName + " using command '" + cmdLine + "' due to: " + maybeExc);
          } else {
            log.error("failed to start " + processName + " using command '" + cmdLine + "', returned exit code: " + exitCode);
          }
          System.exit(exitCode);
        } else if (++numFailedStarts > maxFailedRetartsUnderThreshold) {
          log.error("failed to restart {} several times! Giving up now ... check log for errors", processName);
          System.exit(exitCode);
        }
      } else {
        numFailedStarts = 0; // reset the threshold monitor
      }

      // Relaunching sets lastAction to "restart", so later quick failures are counted instead of
      // being treated as a failed first start.
      try {
        // try to restart it
        run("restart");
      } catch (Exception exc2) {
        log.error("restart " + processName + " using command: " + cmdLine + " failed due to: " + exc2, exc2);
        System.exit(1);
      }
  }

  /**
   * Returns null when neither the launcher property nor the "pid@host" runtime name yields a
   * parseable number; parse errors are swallowed.
   */
  public Integer getPid() {
    Integer pid = null;
    // first try the JVM property
    String pidProp = System.getProperty("sun.java.launcher.pid");
    if (pidProp != null) {
      try {
        pid = new Integer(pidProp);
      } catch (Exception ignore) {}
    }

    if (pid == null) {
      try {
        // fall back to the runtime name, expected in the form pid@host
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        if (runtimeName != null) {
          int at = runtimeName.indexOf("@");
          if (at != -1) {
            String pidStr = runtimeName.substring(0, at);
            pid = new Integer(pidStr);
          }
        }
      } catch (Exception ignore) {}
    }
    
    return pid;
  }

  protected void writePidFile(int pid) throws Exception {
    // A missing SparkAgentVarDir property gives a null parent, so the file lands in the working
    // directory, for example as spark-worker.pid; close errors are ignored.
    File pidFile = new File(System.getProperty("SparkAgentVarDir"), processName+".pid");
    FileWriter fw = null;
    try {
      fw = new FileWriter(pidFile);
      fw.write(String.valueOf(pid));
      fw.flush();
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (Exception ignore) {}          
      }
    }
    log.info("Wrote {} agent PID {} to {}", new Object[]{ processName, pid, pidFile.getAbsolutePath() });
  }

}
