package com.ixsadex.apollo.agent;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.agent.remoting.JerseyAgentClient;
import com.ixsadex.apollo.launcher.Launcher;
import com.ixsadex.apollo.launcher.PidFileUtils;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.ixsadex.apollo.supervisor.TcpLivenessDetector;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent here is an HTTP client to a separate agent process. "Running" means its PID file shows
 * a live process.
 */
public class RemoteAgentFactory extends BaseAgentFactory {

  private static final Logger log = LoggerFactory.getLogger(RemoteAgentFactory.class);
  /**
   * Null until the first initializeAgent call, so isAlive() returns false until then.
   */
  private AgentLaunchConfig launchConfig;

  public RemoteAgentFactory(Application application, Configuration configuration, AgentLaunchConfig agentLaunchConfig) {
    super(application, configuration, agentLaunchConfig);
  }

  @Override
  public boolean isRunning() {
    return isAlive();
  }

  protected boolean isAlive() {
    return (this.launchConfig != null && PidFileUtils.isRunning(this.launchConfig));
  }

  @Override
  protected void initializeAgent(boolean startAgent) throws IOException {
    // if the agent is already running, adopt it and create a client to it;
    // otherwise start it if we are allowed to.
    boolean initialized = false;
    launchConfig = getAgentLaunchConfig();

    if (PidFileUtils.isRunning(launchConfig)) {
      // A null or terminal state counts as not running and falls through to the start path.
      Launcher.ServiceState state = adopt(application, launchConfig);
      // ensure we got the service state, and that it isn't stopped or failed.
      if (state != null && !state.getState().isTerminal()) {
        // Replaced by the running agent's stored process properties, so the client uses those
        // values rather than the local config.
        this.launchConfig = PidFileUtils.readProcessPropertiesFile(launchConfig.getId(), launchConfig.getFusionDirectories().getVarDir(), application.getObjectMapper(), AgentLaunchConfig.class);
        agent = new JerseyAgentClient(launchConfig, application.getObjectMapper());
        initialized = true;
      }
    }

    // When startAgent is false and adoption did not succeed, agent is left unchanged.
    if (!initialized && startAgent) {
      // if the flag to spawn it is set, spawn it.
      // but if another Fusion is already running on the port, throw exception
      Launcher<AgentLaunchConfig> launcher = getLauncher(application, launchConfig);
      if (launcher != null) {
        agent = new JerseyAgentClient(launchConfig, application.getObjectMapper());
        // before we try to start it, see if something is using the port already.
        if (TcpLivenessDetector.isPortOpen(launchConfig.getAddress(), launchConfig.getPort(), 100)) {
          // ok, it is open. see if there is a "Fusion" on the other side.
          StatusResponse status = null;

          try {
            // Any failure means no agent answered. The launch then proceeds.
            status = agent.status(new StatusRequest(Collections.singletonList("agent")));
          } catch (Throwable ignore) {
            // whatever we'd get, either a socket exception, or the agent service is not found.
          }

          // Only a successful single-service reply is compared. Any other reply, or a matching
          // fusionHome, lets the launch proceed.
          if (status != null && status.isSuccessful() && status.getServices().size() == 1) {
            LaunchConfig remoteConfig = status.getServices().get(0).getConfig();
            if (!remoteConfig.getFusionDirectories().getFusionHome().equals(launchConfig.getFusionDirectories().getFusionHome())) {
              throw new IllegalStateException("Another instance of Fusion is already running in " + remoteConfig.getFusionDirectories().getFusionHome());
            }
          }
        }

        launcher.launch(launchConfig.getName(), launchConfig);
      }
    }
  }

  /**
   * Returns null when no launcher is registered. Both callers check for null.
   */
  protected Launcher getLauncher(Application application, LaunchConfig config) {
    Optional<Launcher<LaunchConfig>> launcher = application.getLauncherRegistry().getLauncher(config.getName());
    if (launcher.isPresent()) {
      return launcher.get();
    } else {
      log.error("Had no launcher for service " + config.getName() + " of type " + config.getType() + ". This shouldn't happen.");
    }
    return null;
  }

  /**
   * An adoption error becomes null, which initializeAgent treats as not running.
   */
  private Launcher.ServiceState adopt(Application application, AgentLaunchConfig config) {
    Launcher<AgentLaunchConfig> launcher = getLauncher(application, config);
    try {
      if (launcher != null) {
        return launcher.adopt(config.getName(), config);
      } else {
        return null;
      }

    } catch (Exception e) {
      log.error("Error while trying to adopt '" + config.getName() + "': " + e.getMessage());
      return null;
    }
  }
}
