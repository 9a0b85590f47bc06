/*
 * Builds and holds the shared pieces an agent process works with: launcher and supervisor
 * registries, a JSON object mapper, a remote and a local agent factory, a running-service cache,
 * an event bus and a ZooKeeper connection. The constructor fills these in a fixed order, because
 * reading the agent launch config from the base configuration goes through the object mapper, and
 * the node id derived from that launch config feeds the local agent factory. The event bus carries
 * a listener that turns a ShutdownEvent into closing the application, a five second pause and a
 * JVM exit with the event's code.
 */
package com.ixsadex.apollo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.agent.AgentFactory;
import com.ixsadex.apollo.agent.LocalAgentFactory;
import com.ixsadex.apollo.agent.NodeId;
import com.ixsadex.apollo.agent.RemoteAgentFactory;
import com.ixsadex.apollo.agent.ZookeeperConnection;
import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.agent.jackson.AgentObjectMapperFactory;
import com.ixsadex.apollo.config.ReloadableCompositeConfiguration;
import com.ixsadex.apollo.launcher.LauncherRegistry;
import com.ixsadex.apollo.launcher.LauncherRegistryImpl;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;
import com.ixsadex.apollo.supervisor.RunningServiceCache;
import com.ixsadex.apollo.supervisor.SupervisorRegistry;
import com.ixsadex.apollo.supervisor.SupervisorRegistryImpl;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.configuration.Configuration;
import org.apache.curator.shaded.com.google.common.base.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    private final ObjectMapper objectMapper;
    LauncherRegistry launcherRegistry;
    SupervisorRegistry supervisorRegistry;
    AgentFactory agentFactory;
    AgentFactory localAgentFactory;
    private final RunningServiceCache runningServiceCache;

    private final EventBus eventBus;
    private final ReloadableCompositeConfiguration baseConfiguration;
    private final AgentLaunchConfig agentLaunchConfig;
    private final ZookeeperConnection zookeeperConnection;
    private final boolean fromShell;

    protected Application(ReloadableCompositeConfiguration baseConfiguration, @Nullable AgentLaunchConfig agentLaunchConfig) {
        fromShell = (agentLaunchConfig == null); // if no config is passed in, this should be from the shell
        // The registry receives this instance before the fields below are assigned, so any of them
        // it reads now would still be null.
        this.launcherRegistry = new LauncherRegistryImpl(this);
        this.supervisorRegistry = new SupervisorRegistryImpl();
        // Must be assigned before the getServiceConfiguration call below, which reads the mapper
        // through getObjectMapper.
        this.objectMapper = new AgentObjectMapperFactory().getObjectMapper();

        if (agentLaunchConfig == null) {
            try {
                // Reads the "agent" section of the base configuration and maps it to an
                // AgentLaunchConfig.
                agentLaunchConfig = this.getServiceConfiguration(baseConfiguration, "agent", AgentLaunchConfig.class);
            } catch (IOException e) {
                // The constructor declares no checked exceptions, so the IOException is wrapped in
                // an unchecked one.
                throw new RuntimeException("Error while building agent configuration: ", e);
            }
        }
        this.agentLaunchConfig = agentLaunchConfig;
        this.agentFactory = new RemoteAgentFactory(this, baseConfiguration, agentLaunchConfig);

        String nodeId;
        try {
            // The node id is derived from the launch config and is handed only to the local
            // factory.
            nodeId = new NodeId(agentLaunchConfig).getId();
        } catch (IOException e) {
            // Rethrows the checked IOException wrapped in a RuntimeException, so construction
            // fails.
            throw Throwables.propagate(e);
        }

        this.localAgentFactory = new LocalAgentFactory(this, baseConfiguration, agentLaunchConfig, nodeId);
        this.runningServiceCache = new RunningServiceCache();
        this.eventBus = new EventBus();
        // ShutdownEvent instances posted to this bus are delivered to the listener's shutdown
        // method.
        this.eventBus.register(new ShutdownListener(this));
        this.baseConfiguration = baseConfiguration;
        this.zookeeperConnection = new ZookeeperConnection(agentLaunchConfig.getZkConnectionConfig());
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public LauncherRegistry getLauncherRegistry() {
        return launcherRegistry;
    }

    public SupervisorRegistry getSupervisorRegistry() {
        return supervisorRegistry;
    }

    public Configuration getBaseConfiguration() {
        return this.baseConfiguration;
    }

    public AgentLaunchConfig getAgentLaunchConfig() {
        return this.agentLaunchConfig;
    }

    public ZookeeperConnection getZookeeperConnection() {
        return zookeeperConnection;
    }

    /**
     * Delegates to ConfigUtil using this application's object mapper, so callers get the same
     * mapping settings as the constructor.
     */
    public <T> T getServiceConfiguration(Configuration config, String serviceName, Class<T> clazz) throws IOException {
        return ConfigUtil.getServiceConfiguration(this.getObjectMapper(), config, serviceName, clazz);
    }

    /**
     * With no launch config given, the constructor reads one from the "agent" section, and the
     * instance counts as started from the shell.
     */
    public static Application load(ReloadableCompositeConfiguration config) {
        Application application = new Application(config, null);
        return application;
    }

    public static Application load(ReloadableCompositeConfiguration config, AgentLaunchConfig agentLaunchConfig) {
        Application application = new Application(config, agentLaunchConfig);
        return application;
    }

    public AgentFactory getAgentFactory() {
        return agentFactory;
    }

    public RunningServiceCache getRunningServices() {
        return runningServiceCache;
    }

    @Override
    public void close() throws IOException {
        // may not need to do anything here
    }

    public AgentFactory getLocalAgentFactory() {
        return localAgentFactory;
    }

    /**
     * Bus subscriber that ends the process when a ShutdownEvent arrives.
     */
    private class ShutdownListener {
        private final Application main;

        public ShutdownListener(Application application) {
            this.main = application;
        }

        @Subscribe
        public void shutdown(ShutdownEvent request) {
            log.info("Shutting down: " + request.getMessage());
            try {
                main.close();
                // Waits 5000 ms between close and exit.
                Thread.sleep(5000);
                System.exit(request.getExitCode());
            } catch (Exception e) {
                log.error("Error while attempting an orderly shutdown: ", e);
                // Any failure, including an interrupted sleep, exits with 1 instead of the
                // requested code.
                System.exit(1);
            }
        }
    }

    /**
     * Immutable payload giving the shutdown reason for the log and the JVM exit code.
     */
    public static class ShutdownEvent {
        private final String message;
        private final int exitCode;

        public ShutdownEvent(String message, int exitCode) {
            this.message = message;
            this.exitCode = exitCode;
        }

        public String getMessage() {
            return message;
        }

        public int getExitCode() {
            return exitCode;
        }
    }
}
