/*
 * Launch settings for the agent service, type "agent". The main class defaults to the name of
 * AgentServerMain, connectToZK starts true, and the pathing jar is disabled whatever the JSON
 * says.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.agent.AgentServerMain;

public class AgentLaunchConfig extends AbstractJavaLaunchConfig {

  @JsonProperty("mainClass")
  String mainClass = AgentServerMain.class.getName();

  @JsonProperty("agentJar")
  String agentJar;

  @JsonProperty("explicitZKConnect")
  boolean explicitZKConnect = false;

  @JsonProperty("connectToZK")
  boolean connectToZK = true;

  /**
   * A primitive int, so it is 0 when the JSON omits it.
   */
  @JsonProperty("servicePort")
  int servicePort;

  public AgentLaunchConfig() {
    super("agent");
  }

  public String getMainClass() {
    return mainClass;
  }

  public String getAgentJar() {
    return agentJar;
  }

  public boolean isExplicitZKConnect() {
    return explicitZKConnect;
  }

  /**
   * Returns false whatever the inherited usePathingJar value is.
   */
  @Override public boolean isPathingJar() {
    return false;
  }

  public boolean isConnectToZK() {
    return connectToZK;
  }

  public int getServicePort() {
    return servicePort;
  }

  public void setConnectToZK(boolean connectToZK) {
    this.connectToZK = connectToZK;
  }
}
