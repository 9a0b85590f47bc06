/*
 * Launch configuration subclass whose only constructor passes "docker" to the LaunchConfig
 * constructor.
 */
package com.ixsadex.apollo.launcher.model;

public class DockerLaunchConfig extends LaunchConfig {

  public DockerLaunchConfig() {
    super("docker");
  }
}
