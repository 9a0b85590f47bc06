/*
 * Carries one service's status in an agent response as JSON. It holds the name, state, launch
 * config, optional launch command and process id, built once through the constructor and read
 * through getters.
 */
package com.ixsadex.apollo.agent.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import java.util.List;

/**
 * The state of one service as the agent sees it, with the config it was (or would be) launched with.
 */
public class ServiceStatus {

  @JsonProperty("serviceName")
  String serviceName;

  @JsonProperty("state")
  Agent.State state;

  @JsonProperty("config")
  LaunchConfig config;

  @JsonProperty("launchCommand")
  List<String> launchCommand;

  /**
   * A primitive int, so it reads 0 when the JSON has no "pid".
   */
  @JsonProperty("pid")
  int pid;

  /**
   * The no-argument constructor lets Jackson build the object before it fills the annotated
   * fields.
   */
  protected ServiceStatus() {
  }

  public ServiceStatus(String serviceName, Agent.State state, LaunchConfig config, List<String> launchCommand, int pid) {
    this.serviceName = serviceName;
    this.state = state;
    this.config = config;
    this.launchCommand = launchCommand;
    this.pid = pid;
  }

  public String getServiceName() {
    return serviceName;
  }

  public Agent.State getState() {
    return state;
  }

  public LaunchConfig getConfig() {
    return config;
  }

  public List<String> getLaunchCommand() {
    return launchCommand;
  }

  public int getPid() {
    return pid;
  }

  @Override
  public String toString() {
    // Leaves out the config and the command. For example, service solr with pid 42 prints its
    // name, its state, then {pid=42}.
    return serviceName + " " + state + " {pid=" + pid + '}';
  }
}
