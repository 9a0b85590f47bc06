package com.ixsadex.apollo.service;

import com.google.common.eventbus.Subscribe;
import com.netflix.governator.lifecycle.LifecycleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shutdown of the command-line service processes (see {@link BaseMain}): a component that must
 * end the process posts a {@link ShutdownEvent} on the process event bus, and the
 * {@link ShutdownListener} closes the lifecycle and exits with the event's code.
 */
public class CLIMain {
  private static final Logger LOG = LoggerFactory.getLogger(CLIMain.class);

  private CLIMain() {
  }

  /**
   * Immutable shutdown request: a message for the log and the process exit code.
   */
  public static class ShutdownEvent {
    private final String message;
    private final int exitCode;

    public ShutdownEvent(String message, int exitCode) {
      this.message = message;
      this.exitCode = exitCode;
    }

    public String getMessage() {
      return message;
    }

    public int getExitCode() {
      return exitCode;
    }
  }

  /**
   * Turns a ShutdownEvent into a JVM exit, closing the lifecycle first.
   */
  public static class ShutdownListener {
    private final LifecycleManager lifecycleManager;

    public ShutdownListener(LifecycleManager lifecycleManager) {
      this.lifecycleManager = lifecycleManager;
    }

    @Subscribe
    public void shutdown(ShutdownEvent request) {
      LOG.info("Shutting down: " + request.getMessage());
      try {
        lifecycleManager.close();
        System.exit(request.getExitCode());
      } catch (Exception e) {
        LOG.error("Error while attempting an orderly shutdown: ", e);
        System.exit(1);
      }
    }
  }
}
