/*
 * Builds an in-process AgentImpl and treats it as running once it exists, so the base class
 * creates it at most once per factory. The startAgent flag is not consulted; initialization always
 * constructs the agent.
 */
package com.ixsadex.apollo.agent;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;

public class LocalAgentFactory extends BaseAgentFactory implements AgentFactory {

  /**
   * Passed through to every AgentImpl this factory constructs.
   */
  private final String nodeId;

  public LocalAgentFactory(Application application, Configuration configuration, AgentLaunchConfig agentLaunchConfig, String nodeId) {
    super(application, configuration, agentLaunchConfig);
    this.nodeId = nodeId;
  }

  @Override
  protected void initializeAgent(boolean startAgent) throws IOException {
    AgentLaunchConfig launchConfig = getAgentLaunchConfig();
    agent = new AgentImpl(application, configuration, launchConfig, nodeId);
  }

  /**
   * Nothing external is probed; the created object is the only test of being running.
   */
  @Override
  public boolean isRunning() {
    // if we are local, it is running as long as the agent has been created.
    return agent != null;
  }
}
