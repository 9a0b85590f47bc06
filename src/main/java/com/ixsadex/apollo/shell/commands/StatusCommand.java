/*
 * Reports the status of services from the shell and turns their states into the process exit code.
 * Names are resolved through ServiceUtil, and the agent, or a local one when none is running, is
 * asked for their status. Each service is logged as one line. The exit code comes from the first
 * state in a fixed priority order that both occurs and has a configured code. An unsuccessful
 * response then sets the internal error code and throws.
 */
package com.ixsadex.apollo.shell.commands;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.agent.ServiceUtil;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.shell.ShellMain;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;

@Command(scope = "service", name = "status", description = "Gets the status of a service.")
public class StatusCommand extends AbstractServiceCommand {

  @Option(name = "--failed-code", description = "Return a specified error code if any of the services has failed")
  protected Integer failedCode;

  @Option(name = "--not-running-code", description = "Return a specified error code if any of the services is not running")
  protected Integer notRunningCode;

  @Option(name = "--stopped-code", description = "Return a specified error code if any of the services is stopped")
  protected Integer stoppedCode;

  @Option(name = "--starting-code", description = "Return a specified error code if any of the services is starting")
  protected Integer startingCode;

  @Option(name = "--stopping-code", description = "Return a specified error code if any of the services is stopping")
  protected Integer stoppingCode;

  @Option(name = "--internal-error-code", description = "Return a specified error code in case of internal/system error (default is 5)")
  protected int errorCode = 5;

  /**
   * Priority order for choosing the exit code: FAILED first, then NOT_FOUND, STOPPED, STOPPING and
   * STARTING.
   */
  private static final Agent.State[] STATES = new Agent.State[]{
      Agent.State.FAILED, Agent.State.NOT_FOUND, Agent.State.STOPPED, Agent.State.STOPPING, Agent.State.STARTING};


  @Override
  public Object doExecute() throws Exception {

    if (serviceNames != null && !serviceNames.isEmpty()) status(serviceNames);
    else status(Collections.<String>emptyList());

    return null;
  }

  protected void status(List<String> serviceNames) {
    List<String> services = ServiceUtil.getServices(serviceNames, configuration);
    // The agent is queried locally when no agent process is running.
    StatusResponse response = getAgent(!isAgentRunning()).status(new StatusRequest(services));
    Map<Agent.State, Integer> exitCodes = exitCodes();
    if (response.getServices() != null) {
      // Log results
      for (ServiceStatus serviceStatus : response.getServices())
        log.info(getMessage(serviceStatus));

      // Set the exit code based on the service states, using the first state in STATES if it is available to set the exit code
      final Multimap<Agent.State, ServiceStatus> servicesPerState = Multimaps.index(response.getServices(), input -> input.getState());
      // Example: with services FAILED and STOPPED and only --stopped-code 3 given, FAILED has no
      // code, so the loop moves on and sets 3; adding --failed-code 1 makes it set 1 instead.
      for (Agent.State state : STATES) {
        if (servicesPerState.containsKey(state)) {
          Integer exitCode = exitCodes.get(state);
          if (exitCode != null) {
            ShellMain.setExitCode(exitCode);
            break;
          }
        }
      }
    }

    // This check runs after the per-state codes, so an unsuccessful response replaces any code set
    // above with errorCode (5 by default), after logging whatever services came back.
    if (!response.isSuccessful()) {
      ShellMain.setExitCode(errorCode);
      throw new RuntimeException("Error reporting status: " + response.getErrorMessage()
          + " (error code " + response.getErrorCode() + ")");
    }
  }

  /**
   * Options that were not given stay null in the map, and the selection loop skips those states.
   */
  private Map<Agent.State, Integer> exitCodes() {
    Map<Agent.State, Integer> stateToStatus = new HashMap<>();
    stateToStatus.put(Agent.State.FAILED, failedCode);
    stateToStatus.put(Agent.State.NOT_FOUND, notRunningCode);
    stateToStatus.put(Agent.State.STOPPED, stoppedCode);
    stateToStatus.put(Agent.State.STARTING, startingCode);
    stateToStatus.put(Agent.State.STOPPING, stoppingCode);
    return stateToStatus;
  }

  private String getMessage(ServiceStatus serviceStatus) {
    StringBuilder sb = new StringBuilder();
    sb.append(serviceStatus.getServiceName()).append(" is ").append(getStatus(serviceStatus));

    // Port and process ID are shown only for non-terminal states other than NOT_FOUND, and the
    // process ID only when it is positive.
    if (!serviceStatus.getState().isTerminal() && !serviceStatus.getState().equals(Agent.State.NOT_FOUND)) {
      sb.append(" on port ").append(serviceStatus.getConfig().getPort());
      if (serviceStatus.getPid() > 0) sb.append(" (process ID ").append(serviceStatus.getPid()).append(")");
    }

    return sb.toString();
  }

  private String getStatus(ServiceStatus serviceStatus) {
    // NOT_FOUND reads as "not running"; other states print their enum name in lower case, so
    // STOPPING becomes "stopping".
    if (serviceStatus.getState().equals(Agent.State.NOT_FOUND)) return "not running";
    else return serviceStatus.getState().name().toLowerCase();
  }
}
