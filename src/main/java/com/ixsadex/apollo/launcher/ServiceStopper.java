package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.supervisor.LocalFusionProcess;

import java.io.IOException;

/**
 * Responsible for stopping Fusion services.
 */
public interface ServiceStopper {

  /**
   * Stops a running Fusion service.
   *
   * @param localRunningService The handle to the underlying process for the service.
   * @return True if the service was stopped successfully; false if there was a problem.
   * @throws IOException          If an I/O error occurs.
   * @throws InterruptedException If the thread's interrupted.
   */
  boolean stop(LocalFusionProcess localRunningService) throws IOException, InterruptedException;

  /**
   * Stops an external service by using it's PID.
   *
   * @param pid The pid of the service to stop.
   * @return True if the service was stopped successfully; false if there was a problem.
   * @throws IOException          If an I/O error occurs.
   * @throws InterruptedException If the thread's interrupted.
   */
  boolean stop(int pid) throws IOException, InterruptedException;
}
