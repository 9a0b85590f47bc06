/*
 * Settings for running an external command, type "shell" by default: separate Windows and Linux
 * commands, argument strings, an environment-variable string and whether child processes are
 * killed on stop, which is off by default.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.SystemUtils;

public class ShellLaunchConfig extends LaunchConfig {

  @JsonProperty("commandWin")
  String commandWin;

  @JsonProperty("killChildrenOnStop")
  boolean killChildrenOnStop = false;

  @JsonProperty("commandLin")
  String commandLin;

  @JsonProperty("args")
  String args;

  @JsonProperty("extraArgs")
  String extraArgs;

  @JsonProperty("envVars")
  String environmentVariables;

  public ShellLaunchConfig() {
    super("shell");
  }

  public ShellLaunchConfig(String type) {
    super(type);
  }

  public String getCommand() {
    // Picks by the operating system the launcher runs on: commandWin on Windows and commandLin
    // everywhere else. It returns null when the chosen command is not configured, even if the
    // other one is.
    if (SystemUtils.IS_OS_WINDOWS) {
      return commandWin;
    }
    return commandLin;
  }

  public String getArgs() {
    return args;
  }

  public String getExtraArgs() {
    return extraArgs;
  }

  public String getEnvironmentVariables() {
    return environmentVariables;
  }

  public boolean killChildrenOnStop() {
    return killChildrenOnStop;
  }

}
