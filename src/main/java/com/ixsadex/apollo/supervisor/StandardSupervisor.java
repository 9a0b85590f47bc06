/*
 * Registered as "standard". It restarts processes only when the agent.supervise system property
 * holds a value other than "false". Failures during startup are counted in a per-process property,
 * and restarts stop once that count reaches the configured startRetries; reaching RUNNING resets
 * the count to zero. Any approved restart first sleeps for the configured pause on the calling
 * thread, for example 5 seconds becomes 5000 ms.
 */
package com.ixsadex.apollo.supervisor;

import com.ixsadex.apollo.supervisor.model.StandardSupervisionConfig;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupervisorType("standard")
public class StandardSupervisor extends AbstractSupervisor<StandardSupervisionConfig> {

  private static final Logger log = LoggerFactory.getLogger(StandardSupervisor.class);

  protected static final String START_RETRIES_KEY = "startRetries";

  @Override
  public Class<StandardSupervisionConfig> getConfigType() {
    return StandardSupervisionConfig.class;
  }

  @Override
  public void register(final LocalFusionProcess service) {

    super.register(service);

    // we need to be able to tell if something died during startup.
    // So if it hits RUNNING, reset the startRetires retry count.
    service.addListener(new FusionProcess.Listener() {
      @Override
      public void running(final FusionProcess.State from) {
        service.setProperty(START_RETRIES_KEY, 0);
      }
    });
  }

  @Override
  public boolean shouldRestart(final LocalFusionProcess localRunningService) {

    // An unset property defaults to "false", so supervision is off unless it is enabled
    // explicitly.
    if (System.getProperty("agent.supervise", "false").equals("false")) {
      return false;
    }

    if (localRunningService.state().equals(FusionProcess.State.STARTING)) {

      // Pull out the current number of retries
      final int retries = localRunningService.getProperty(START_RETRIES_KEY, 0);

      // This count only lives in memory for now...

      if (config.getStartRetries() <= 0) {
        return false;
      }

      log.info("Current startup retries: " + retries);

      // With startRetries set to 3, failures seen at counts 0, 1 and 2 are retried and stored as
      // 1, 2 and 3. The next startup failure finds 3 and gives up.
      if (retries >= config.getStartRetries()) {
        log.warn("Failed to start up service " + localRunningService.serviceName() + " after " + retries + " attempts");
        return false;
      }

      log.info("Process '{}' died during startup. It has been retried " + retries + " times so far (out of " + config.getStartRetries() + " allowed attempts). Retrying...", localRunningService);

      localRunningService.setProperty(START_RETRIES_KEY, retries + 1);
    } else if (localRunningService.state().equals(FusionProcess.State.STOPPING)) {
      return false;
    }

    int sleepSecs = config.getPauseBeforeRestartSecs();
    if (sleepSecs > 0) {
      try {
        final long millis = TimeUnit.SECONDS.toMillis(sleepSecs);
        log.debug("waiting for " + sleepSecs + " seconds (" + millis + " millis)...");
        Thread.sleep(millis);
        log.debug("done");
      } catch (InterruptedException e) {
        // An interrupted pause is only logged, and the method still returns true.
        log.info("Interrupted while waiting to restart " + localRunningService.toString());
      }
    }
    return true;
  }
}
