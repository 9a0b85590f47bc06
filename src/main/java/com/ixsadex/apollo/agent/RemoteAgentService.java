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
 * Provides an implementation of {@link AgentService} that launches, supervises and communicates with a Fusion agent in a different process.
 * 
 */
public class RemoteAgentService extends BaseAgentService {

  private static final Logger log = LoggerFactory.getLogger(RemoteAgentService.class);

  public RemoteAgentService(Application application, Configuration configuration) {
    super(application, configuration);
  }

  /**
   * Replaced on every initializeAgent call and read by isAlive.
   */
  public AgentLaunchConfig launchConfig;

  @Override
  public boolean isRunning() {
    // Running means the PID-file process is alive, so getAgent reinitializes once that process has
    // died.
    return isAlive();
  }

  protected boolean isAlive() {
    return launchConfig != null && PidFileUtils.isRunning(launchConfig);
  }

  @Override
  protected void initializeAgent(String connect, boolean startAgent) throws IOException {
    boolean initialized = false;
    launchConfig = getAgentLaunchConfig(connect);
    // Check if this launchConfig is running, and adopt it if it is running
    if (PidFileUtils.isRunning(launchConfig)) {
      // Null on a missing launcher or adoption error. That falls through to the launch path.
      Launcher.ServiceState state = adopt(application, launchConfig);
      // If the agent is still running, return an agent client
      if (state != null && !state.getState().isTerminal()) {

        // Read the actual config for the agent from the process properties file, since it will have changed
        // due to the adoption / configuration review (which generates entries for new components, for example).
        launchConfig = PidFileUtils.readProcessPropertiesFile(
            launchConfig.getId(), launchConfig.getFusionDirectories().getVarDir(),
            application.getObjectMapper(), AgentLaunchConfig.class
        );
        agent = new JerseyAgentClient(launchConfig, application.getObjectMapper());
        initialized = true;
      }
    }

    // Reached when nothing was adopted. With startAgent false, agent keeps its previous value.
    if (!initialized && startAgent) {
      Launcher<AgentLaunchConfig> launcher = getLauncher(application, launchConfig);
      if (launcher != null) {
        agent = new JerseyAgentClient(launchConfig, application.getObjectMapper());
        // The port is probed with a 100 limit. If it is open, something is asked whether it is an
        // agent.
        if (TcpLivenessDetector.isPortOpen(launchConfig.getAddress(), launchConfig.getPort(), 100)) {
          StatusResponse status = null;
          try {
            // Failures are swallowed and leave status null, so the launch below still happens.
            status = agent.status(new StatusRequest(connect, Collections.singletonList("agent")));
          } catch (Throwable t) {
            // didn't get status, but this could just be a busy agent
          }

          // The request named only "agent", so exactly one entry means an agent answered.
          if (status != null && status.isSuccessful() && status.getServices().size() == 1) {
            // something is already running and it appears to be another agent
            // we need to determine if it's running from the same install dir ...
            LaunchConfig remoteConfig = ((ServiceStatus) status.getServices().get(0)).getConfig();
            // Same ports with a different Fusion home means two installations would collide, so
            // startup is refused.
            if (!remoteConfig.getFusionDirectories().getFusionHome().equals(launchConfig.getFusionDirectories().getFusionHome())) {
              // This is bad news - we have two different installations of Fusion trying to use the same ports
              // which would indicate that the user is trying to run two different installations - we can't allow that
              throw new IllegalStateException("Another instance of Fusion is already running in " + remoteConfig.getFusionDirectories().getFusionHome());
            }
          }
        }
        // Launches when the port is closed, the occupant is unknown, or the occupant shares this
        // Fusion home.
        launcher.launch(launchConfig.getName(), launchConfig);
      }
    }
  }

  /**
   * Returns null, after logging, when the registry has no match.
   */
  protected Launcher getLauncher(Application application, LaunchConfig config) {
    Optional<Launcher<LaunchConfig>> launcher = application.getLauncherRegistry().getLauncher(config.getName());
    if (launcher.isPresent()) return launcher.get();
    else log.error("Had no launcher for service " + config.getName() + " of type " + config.getType() + ". This shouldn't happen.");
    return null;
  }

  /**
   * Null when there is no launcher or adoption throws. Errors are only logged.
   */
  private Launcher.ServiceState adopt(Application application, AgentLaunchConfig config) {
    Launcher<AgentLaunchConfig> launcher = getLauncher(application, config);
    try {
      if (launcher == null) {
        return null;
      } else {
        return launcher.adopt(config.getName(), config);
      }
    } catch (Exception e) {
      log.error("Error while trying to adopt '" + config.getName() + "': " + e.getMessage());
    }
    return null;
  }

}
