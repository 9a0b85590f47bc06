/*
 * Supervisor contract: init takes configuration, register hooks a process's lifecycle, and
 * shouldRestart decides whether a failed process is relaunched.
 */
package com.ixsadex.apollo.supervisor;

import com.ixsadex.apollo.launcher.Configurable;
import com.ixsadex.apollo.supervisor.model.SupervisionConfig;

public interface Supervisor<T extends SupervisionConfig> extends Configurable<T> {

  public Supervisor init(T config);

  public void register(LocalFusionProcess service);

  public boolean shouldRestart(LocalFusionProcess failedService);


}
