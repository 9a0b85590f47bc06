/*
 * Base for supervisors: init stores the configuration, and register attaches a listener that logs
 * a process's lifecycle transitions. Subclasses can extend register with their own listeners after
 * calling this one. init must run before any subclass reads config.
 */
package com.ixsadex.apollo.supervisor;

import com.ixsadex.apollo.supervisor.model.SupervisionConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSupervisor<T extends SupervisionConfig> implements Supervisor<T> {

  private static final Logger log = LoggerFactory.getLogger(AbstractSupervisor.class);

  /**
   * Stays null until init is called; the standard supervisor reads it in shouldRestart.
   */
  protected T config;

  /**
   * Some basic, common logic to log messages at various process lifecycle points.
   */
  @Override
  public void register(final LocalFusionProcess service) {
    service.addListener(new FusionProcess.Listener() {
      @Override
      public void starting(final FusionProcess.State from) {
        log.debug(service.serviceName() + " starting");
      }

      @Override
      public void running(final FusionProcess.State from) {
        log.debug(service.serviceName() + " started successfully.");
      }

      @Override
      public void terminated(final FusionProcess.State from) {
        // A transition out of STARTING means the process never reached RUNNING, so it is reported
        // as a start failure; a missing exit code prints as -1.
        if (from.equals(FusionProcess.State.STARTING))
          log.info(service.toString() + " failed to start. Exit code was " + service.getExitCode().orElse(-1));
        else
          log.info(service.toString() + " exited with exit code " + service.getExitCode().orElse(-1));
      }

      @Override
      public void failed(final FusionProcess.State from, final Throwable failure) {
        if (from.equals(FusionProcess.State.STARTING))
          log.info(service.toString() + " failed to start. Exit code was " + service.getExitCode().orElse(-1));
        else
          log.info(service.toString() + " failed with exit code " + service.getExitCode().orElse(-1));
      }
    });

    // A process that is already terminal when registered also gets a message on standard error.
    if (service.isInTerminalState())
      System.err.println("Process exited unexpectedly");
  }

  @Override
  public Supervisor init(final T config) {
    this.config = config;
    return this;
  }
}
