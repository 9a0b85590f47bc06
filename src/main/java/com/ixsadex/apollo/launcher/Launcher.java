package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.util.List;

/**
 * Responsible for the launching of a Fusion component or service, via a particular method (e.g. jetty
 * launcher launches jetty).
 *
 * @param <T> LaunchConfig used for this particular Launcher
 */
public interface Launcher<T extends LaunchConfig> extends Configurable<T> {

    /**
     * Start up a new service and return the state of the launcher after startup
     *
     * @param serviceName
     * @param config
     * @return ServiceState
     */
    ServiceState launch(String serviceName, T config);

    /**
     * Generates a command which launch a service
     *
     * @param serviceName
     * @param config
     * @return the launch command
     */
    List<String> generateLaunchCommand(String serviceName, T config);


    /**
     * Adopt an existing Service of this LaunchConfig type and return its ServiceState
     *
     * @param serviceName
     * @param config
     * @return ServiceState
     */
    ServiceState adopt(String serviceName, T config);

    /**
     * Shut down a given service and return its status state
     *
     * @param serviceName
     * @param config
     * @return ServiceState
     */
    ServiceState stop(String serviceName, T config);

    /**
     * Get status for the given service
     *
     * @param serviceName
     * @param config
     * @return ServiceState
     */
    ServiceState status(String serviceName, T config);

    /**
     * LauncherRegistryImpl calls this on each launcher before getLaunchers returns it.
     */
    Launcher init(Application app);

    /**
     * ServiceState encapsulates Agent State and Pid for a particular service, along with an optional error message
     */
    public static class ServiceState {
        /**
         * Primitive int, so every state must supply some PID number.
         */
        int pid;
        String errorMessage;
        List<String> launchCommand;
        Agent.State state;

        /**
         * Leaves errorMessage null, and toString then omits it.
         */
        public ServiceState(int pid, Agent.State state, List<String> launchCommand) {
            this.pid = pid;
            this.state = state;
            this.launchCommand = launchCommand;
        }

        public ServiceState(int pid, Agent.State state, List<String> launchCommand, String errorMessage) {
            this.pid = pid;
            this.state = state;
            this.errorMessage = errorMessage;
            this.launchCommand = launchCommand;
        }

        public int getPid() {
            return pid;
        }

        public Agent.State getState() {
            return state;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public List<String> getLaunchCommand() {
            return launchCommand;
        }

        @Override
        public String toString() {
            // State must be non-null here. Output looks like "<STATE> {pid=42,
            // errorMessage='boom'}".
            StringBuilder sb = new StringBuilder(state.name());
            sb.append(" {").append("pid=").append(pid);
            if (errorMessage != null) {
                sb.append(", errorMessage='").append(errorMessage).append('\'');
            }
            sb.append('}');
            return sb.toString();
        }
    }
}
