/*
 * Lowest-level liveness check, which the TCP and HTTP detectors call first. A service is dead if
 * it is in a terminal state, has no PID, or its system process reports that it is not alive. The
 * interval and the failure limit are only stored and returned here.
 */
package com.ixsadex.apollo.supervisor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.SystemProcess;

@LivenessDetectorType("pid")
public class ProcessLivenessDetector implements LivenessDetector {

    private static final Logger log = LoggerFactory.getLogger(ProcessLivenessDetector.class);
    private final int livenessCheckInterval;
    private final int maxSuccessiveFailures;

 public ProcessLivenessDetector(final int livenessCheckInterval, final int maxSuccessiveFailures) {
        this.livenessCheckInterval = livenessCheckInterval;
        this.maxSuccessiveFailures = maxSuccessiveFailures;
 }

  @Override
  public int checkIntervalMillis() {
    return livenessCheckInterval;
  }

  @Override
  public int maxSuccessiveFailures() {
    return maxSuccessiveFailures;
  }

  @Override
   public State getState(final FusionProcess service) {

    if (service.isInTerminalState()) {
      log.info("Service '{}' is in terminal state", service);
      return State.DEAD;
    }

    // check pid for all subsequent checks
    if (!service.getPid().isPresent()) {
      log.info("Service '{}' has no PID", service);
      return State.DEAD;
    }

    // The service must be a LocalFusionProcess, because the cast is not guarded. When the service
    // holds no system process, the check falls through to ALIVE.
    try {
      // first just see if it's a dead process
      if (((LocalFusionProcess) service).getSystemProcess().isPresent() && !((LocalFusionProcess) service).getSystemProcess().get().isAlive()) {
        log.debug("System process for service '{}' is not alive", service);
        return State.DEAD;
      } else {
        log.trace("System process for service '{}' is alive, yay!", service);
        return State.ALIVE;
      }
    } catch (IOException e) {
      log.error("Error while trying to check if " + service + " is alive: "
          + e.getMessage());
      return State.DEAD;
    } catch (InterruptedException e) {
      log.error("Interrupted while checking if " + service + " is alive.");
      // The interrupt flag is restored for the caller, and an interrupted check reports ALIVE
      // rather than DEAD.
      Thread.currentThread().interrupt();
      return State.ALIVE;
    }
  }
}
