package com.ixsadex.apollo.supervisor;

import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Decides whether a dead process is launched again. It is handed the executor that a relaunch
 * would use.
 */
public interface FailureHandler {

  /**
   * Implementers can do whatever logic they want to determine if service needs to be restarted
   *
   * @param localRunningService       The process that has died
   * @param processExecutorToBeLaunched If we decide to restart the process, the executor that should be launched
   * @return true if the process should be relaunched
   */
  boolean shouldRestart(LocalFusionProcess localRunningService, ProcessExecutor processExecutorToBeLaunched);
}
