package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.launcher.model.ShellLaunchConfig;

/**
 * Launcher for services that are spawned through shell processes.
 */
@LauncherType("shell")
public class ShellLauncher extends AbstractShellLauncher<ShellLaunchConfig> {

  /**
   * Only the config type is specific to this launcher. Launching is inherited unchanged.
   */
  @Override
  public Class<ShellLaunchConfig> getConfigType() {
    return ShellLaunchConfig.class;
  }
}
