/*
 * Registered under the name "none". It keeps the base logging listener but never asks for a
 * restart, whatever state the process is in.
 */
package com.ixsadex.apollo.supervisor;

import com.ixsadex.apollo.supervisor.model.NoopSupervisionConfig;

@SupervisorType("none")
public class NoopSupervisor extends AbstractSupervisor<NoopSupervisionConfig> {

  @Override
  public Class<NoopSupervisionConfig> getConfigType() {
    return NoopSupervisionConfig.class;
  }

  @Override
  public boolean shouldRestart(final LocalFusionProcess localRunningService) {
    return false;
  }
}
