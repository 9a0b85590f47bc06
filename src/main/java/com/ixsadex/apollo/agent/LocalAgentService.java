package com.ixsadex.apollo.agent;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;

/**
 * Provides an implementation of {@link AgentService} that launches, supervises and communicates with a Fusion agent in the current process.
 * 
 */
public class LocalAgentService extends BaseAgentService implements AgentService {

  public LocalAgentService(Application application, Configuration configuration) {
    super(application, configuration);
  }

  /**
   * @see com.ixsadex.apollo.agent.BaseAgentService#initializeAgent(String, boolean)
   */
  @Override
  protected void initializeAgent(String connect, boolean startAgent) throws IOException {
    // No process is started. The agent lives in this JVM regardless of startAgent.
    AgentLaunchConfig launchConfig = getAgentLaunchConfig(connect);
    NodeId nodeIdComponent = new NodeId(launchConfig);
    agent = new AgentImpl(application, configuration, launchConfig.getZkConnectionConfig().getZkConnect(), nodeIdComponent.getId());
  }

  @Override
  public boolean isRunning() {
    // Once an agent has been created it counts as running for the life of this service.
    return agent != null;
  }

}
