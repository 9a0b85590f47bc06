/*
 * Stops services one by one in the reverse of the order ServiceUtil resolves them. Each stop goes
 * either through the agent process or, with --no-agent, through the local agent. Afterwards it
 * asks for the status of all services and, if every one is terminal, also stops the agent process.
 */
package com.ixsadex.apollo.shell.commands;

import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.agent.ServiceUtil;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.agent.model.StopRequest;
import com.ixsadex.apollo.agent.model.StopResponse;

import java.util.Collections;
import java.util.List;

import org.apache.karaf.shell.api.action.Option;

public abstract class AbstractStartStopCommand extends AbstractServiceCommand {

    @Option(name="-l", aliases = "--no-agent", description = "do not spawn an agent process to monitor this service", required = false, multiValued = false)
    protected boolean noAgent = false;

    protected void stopServices(List<String> serviceNames) {
        // True only when the sole argument is "all"; in that case the "is not running" message is
        // suppressed for services that are not found.
        boolean stopAll = serviceNames.contains("all") && serviceNames.size() == 1;

        List<String> servicesToStop = getServicesToStop(serviceNames);

        // Stop one service at a time, in reverse order.
        for(String service : servicesToStop) {
            // noAgent selects the local agent, because shouldRunInAgent is its negation and
            // getAgent(true) means local.
            StopResponse response = getAgent(!shouldRunInAgent()).stop(new StopRequest(Collections.singletonList(service)));

            // A null service list skips the logging, but the success check below still runs.
            if(response.getServices() != null) {
                if(response.getServices().isEmpty()) {
                    log.info("No service {} running", service);
                } else {
                    for(ServiceStatus serviceStatus : response.getServices()) {
                        if(serviceStatus.getState().equals(Agent.State.NOT_FOUND)) {
                            if(!stopAll) {
                                log.info(serviceStatus.getServiceName() + " is not running.");
                            }
                        } else {
                            log.info("Successfully stopped " + serviceStatus.getServiceName() + " (process ID " + serviceStatus.getPid() + ")");
                        }
                    }
                }
            }

            // The first failed stop aborts the loop, and the remaining services stay running; the
            // message names the whole requested list, not just this service.
            if(!response.isSuccessful()) {
                throw new RuntimeException("Error stopping " + serviceNames + ": " + response.getErrorMessage() + " (error code " + response.getErrorCode() + ")");
            }
        }

        StatusResponse response = getAgent(!shouldRunInAgent()).status(new StatusRequest(Collections.singletonList("all")));
        boolean allStopped = true;

        // Without a usable status the agent process is left alone.
        if(response.getServices() == null || !response.isSuccessful()) {
            return;
        }

        // Shut down the agent process upon exit if we stopped all services
        for(ServiceStatus serviceStatus : response.getServices()) {
            if(!serviceStatus.getState().isTerminal()) {
                allStopped = false;
                break;
            }
        }

        if(allStopped) {
            log.debug("All services stopped. Shutting down agent process.");
            // The shutdown request for "agent" always goes through the local agent factory,
            // whatever --no-agent says.
            getAgent(true).stop(new StopRequest(Collections.singletonList("agent")));
        }
    }

    private List<String> getServicesToStop(List<String> serviceNames) {
        List<String> sortedServices = ServiceUtil.getServices(serviceNames, configuration);
        // Reverses the list returned by getServices in place, so whatever started first is stopped
        // last.
        Collections.reverse(sortedServices);

        return sortedServices;
    }

    protected boolean shouldRunInAgent() {
        return !noAgent;
    }

}
