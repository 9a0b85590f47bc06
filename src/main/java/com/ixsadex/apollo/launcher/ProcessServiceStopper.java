/*
 * Stops a service process by asking it to end gracefully, then forcing it if needed, waiting up to
 * ten seconds. Both stop variants pass the process to stopProcess, which subclasses can override.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.supervisor.LocalFusionProcess;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;

public class ProcessServiceStopper implements ServiceStopper {

  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public boolean stop(LocalFusionProcess localRunningService) throws IOException, InterruptedException {
    // With no system process handle nothing is stopped, and true is still returned.
    if (localRunningService.getSystemProcess().isPresent()) {
      SystemProcess process = localRunningService.getSystemProcess().get();
      stopProcess(process);
    }

    return true;
  }

  @Override
  public boolean stop(int pid) throws IOException, InterruptedException {
    PidProcess process = Processes.newPidProcess(pid);
    stopProcess(process);

    return true;
  }

  protected void stopProcess(SystemProcess process) throws IOException, InterruptedException {
    // The process is destroyed gracefully first, then forcefully, with the wait bounded at ten
    // seconds.
    ProcessUtil.destroyGracefullyOrForcefullyAndWait(process, 10, TimeUnit.SECONDS);
  }
}
