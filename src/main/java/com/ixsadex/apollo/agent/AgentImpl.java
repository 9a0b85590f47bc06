/*
 * Carries out launch, stop and status requests. It resolves the requested service names against
 * the configuration, maps each service's section to a LaunchConfig through the Application's
 * mapper, and hands it to the Launcher registered for that config's type. Each request first
 * reloads the base configuration, and launch can layer the request's property overrides on top.
 * Failures come back as responses carrying an ErrorCodes ordinal, the message and the statuses
 * gathered so far, not as thrown exceptions. Launch resolves every launcher before starting any
 * service, and stop walks the services in reverse order.
 */
package com.ixsadex.apollo.agent;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.model.LaunchRequest;
import com.ixsadex.apollo.agent.model.LaunchResponse;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.agent.model.StopRequest;
import com.ixsadex.apollo.agent.model.StopResponse;
import com.ixsadex.apollo.config.NonListeningCompositeConfiguration;
import com.ixsadex.apollo.config.ReloadableConfiguration;
import com.ixsadex.apollo.launcher.Exceptions;
import com.ixsadex.apollo.launcher.Launcher;
import com.ixsadex.apollo.launcher.LauncherRegistry;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.netflix.config.AggregatedConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentImpl implements Agent {
    private static final Logger log = LoggerFactory.getLogger(AgentImpl.class);

    /**
     * Responses carry the ordinal of these constants, so reordering or inserting one changes the
     * numeric codes callers receive.
     */
    public enum ErrorCodes {
        INVALID_CONNECT_STRING,
        ERROR_LOADING_CONFIGURATION,
        INVALID_PROPERTY,
        INVALID_SERVICE,
        INVALID_SERVICE_CONFIG,
        ERROR_STARTING_SERVICE,
        ERROR_STOPPING_SERVICE,
        ALREADY_RUNNING,
        INITIALIZATION_TIMEOUT
    }

    final LauncherRegistry launcherRegistry;
    final Application application;
    final AgentLaunchConfig agentLaunchConfig;
    
    private final String nodeId;

    /**
     * Reloaded in place at the start of every request, but only when it implements
     * ReloadableConfiguration.
     */
    private Configuration baseConfiguration;

    public AgentImpl(Application application, Configuration configuration, AgentLaunchConfig agentLaunchConfig, String nodeId) {
        this.launcherRegistry = application.getLauncherRegistry();
        this.application = application;
        this.agentLaunchConfig = agentLaunchConfig;
        this.baseConfiguration = configuration;
        this.nodeId = nodeId;
    }

    @Override
    public LaunchResponse launch(LaunchRequest request) {
        final Map<String, String> propertyOverrides = request.getPropertyOverrides();
        // Reloading comes before applying overrides, so the overrides sit on top of freshly
        // reloaded values.
        reloadConfiguration(baseConfiguration);
        final Configuration configuration;
        try {
            configuration = applyOverrides(getBaseConfiguration(), propertyOverrides);
        } catch (MalformedURLException e) {
            return new LaunchResponse(ErrorCodes.INVALID_CONNECT_STRING.ordinal(), e.getMessage(), null);
        } catch (Exception e) {
            return new LaunchResponse(ErrorCodes.ERROR_LOADING_CONFIGURATION.ordinal(), e.getMessage(), null);
        }

        List<String> serviceNames;
        try {
            // Unknown names raise ServiceNotFoundException. The returned order is the order in
            // which services are launched below.
            serviceNames = ServiceUtil.getServices(request.getServiceNames(), configuration);
        } catch (Exceptions.ServiceNotFoundException e){
            return new LaunchResponse(ErrorCodes.INVALID_SERVICE.ordinal(), e.getMessage(), null);
        }

        // Declared outside the try so that each error response returns the statuses of services
        // already handled.
        final List<ServiceStatus> results = new ArrayList<>(serviceNames.size());

        try {
            LauncherRegistry launcherRegistry = getLauncherRegistry();
            List<ToLaunch> launchers = new ArrayList<>(serviceNames.size());

            // First pass: every config is read and every launcher looked up before anything
            // starts. A launcher missing for one service ends the request as
            // ERROR_STARTING_SERVICE with an empty status list.
            for (String serviceName : serviceNames) {
                LaunchConfig launchConfig = getLaunchConfig(configuration, serviceName);

                validateLaunchConfig(launchConfig);

                Launcher<LaunchConfig> launcher = getLauncher(launcherRegistry, launchConfig, serviceName);

                launchers.add(new ToLaunch(serviceName, launcher, launchConfig));
            }

            // once configuration is read and there isn't a problem with any of the services start them in order
            for (ToLaunch toLaunch : launchers) {
                // Command-generation mode builds the launch command without running it and reports
                // STOPPED with pid -1.
                if (request.isGenerateCommand()) {
                    List<String> result = toLaunch.launcher.generateLaunchCommand(toLaunch.serviceName, toLaunch.configuration);
                    results.add(new ServiceStatus(toLaunch.serviceName, Agent.State.STOPPED, toLaunch.configuration, result, -1));
                } else {
                    // Services start one after another. If one fails, the rest are skipped, and
                    // this method leaves the ones already launched running.
                    Launcher.ServiceState result = toLaunch.launcher.launch(toLaunch.serviceName, toLaunch.configuration);
                    results.add(new ServiceStatus(toLaunch.serviceName, result.getState(), toLaunch.configuration, result.getLaunchCommand(), result.getPid()));
                }
            }
        } catch (IOException e) {
            log.info("Error launching services "+serviceNames+":", e);
            return new LaunchResponse(ErrorCodes.INVALID_SERVICE_CONFIG.ordinal(), e.getMessage(), results);
        } catch (Exceptions.ServiceAlreadyRunningException e) {
            log.info(e.getMessage());
            return new LaunchResponse(ErrorCodes.ALREADY_RUNNING.ordinal(), e.getMessage(), results);
        } catch (Throwable e) {
            log.info("Error launching services {}: {}", serviceNames, e.getMessage());
            return new LaunchResponse(ErrorCodes.ERROR_STARTING_SERVICE.ordinal(), e.getMessage(), results);
        }

        return new LaunchResponse(results);
    }

    /**
     * Other configuration types are used as they are after a warning, so edits to their sources
     * are not picked up.
     */
    private void reloadConfiguration(Configuration configuration) {
        if (configuration instanceof ReloadableConfiguration) {
            ((ReloadableConfiguration)configuration).reload();
        } else {
            log.warn("Could not reload configuration; it does not implement ReloadableConfiguration (it is a "
                    + configuration.getClass().getSimpleName() + " instead)");
        }
    }

    @Override
    public StopResponse stop(StopRequest request) {
        // reload the configuration before we do anything else
        reloadConfiguration(baseConfiguration);
        final Configuration configuration;
        try {
            configuration = getBaseConfiguration();
        } catch (Exception e) {
            return new StopResponse(ErrorCodes.ERROR_LOADING_CONFIGURATION.ordinal(), e.getMessage(), null);
        }
        // Passed into doStopServices so a mid-way failure still returns the statuses of services
        // already stopped.
        List<ServiceStatus> results = new ArrayList<>();

        List<String> serviceNames = request.getServiceNames();
        log.info("Processing request to stop {} services", serviceNames);

        try {
            doStopServices(serviceNames, configuration, results);
        } catch (Exceptions.ServiceNotFoundException e) {
            return new StopResponse(ErrorCodes.INVALID_SERVICE.ordinal(), e.getMessage(), results);
        } catch (IOException e) {
            return new StopResponse(ErrorCodes.INVALID_SERVICE_CONFIG.ordinal(), e.getMessage(), results);
        } catch (Exception e) {
            return new StopResponse(ErrorCodes.ERROR_STOPPING_SERVICE.ordinal(), e.getMessage(), results);
        }

        return new StopResponse(results);
    }

    /**
     * A null name list is passed straight to ServiceUtil.getServices, which decides which services
     * it covers. Each stopped service is appended to results as it finishes, and an exception
     * leaves the earlier entries in place.
     */
    protected void doStopServices(@Nullable List<String> serviceNames, Configuration configuration, List<ServiceStatus> results) throws IOException {
        LauncherRegistry launcherRegistry = application.getLauncherRegistry();
        // Collections.reverse below changes this list in place, so getServices has to return a
        // modifiable list.
        List<String> sortedServiceNames = ServiceUtil.getServices(serviceNames, configuration);
        Collections.reverse(sortedServiceNames); // stop in reverse order to launching
        for (String serviceName : sortedServiceNames) {
            LaunchConfig launchConfig = getLaunchConfig(configuration, serviceName);
            Launcher<LaunchConfig> launcher = getLauncher(launcherRegistry, launchConfig, serviceName);

            Launcher.ServiceState result = launcher.stop(serviceName, launchConfig);
            results.add(new ServiceStatus(serviceName, result.getState(), launchConfig, result.getLaunchCommand(), result.getPid()));
        }
    }

    @Override
    public StatusResponse status(StatusRequest request) {
        // reload the configuration before we do anything else
        reloadConfiguration(baseConfiguration);
        final Configuration configuration;
        try {
            configuration = getBaseConfiguration();
        } catch (Exception e) {
            return new StatusResponse(ErrorCodes.ERROR_LOADING_CONFIGURATION.ordinal(), e.getMessage(), null);
        }
        List<ServiceStatus> results = new ArrayList<>();

        try {
            // Unlike stop, status walks the services in forward order.
            List<String> serviceNames = ServiceUtil.getServices(request.getServiceNames(), configuration);
            LauncherRegistry launcherRegistry = application.getLauncherRegistry();
            for (String serviceName : serviceNames) {
                LaunchConfig launchConfig = getLaunchConfig(configuration, serviceName);
                Launcher<LaunchConfig> launcher = getLauncher(launcherRegistry, launchConfig, serviceName);

                Launcher.ServiceState result = launcher.status(serviceName, launchConfig);
                results.add(new ServiceStatus(serviceName, result.getState(), launchConfig, result.getLaunchCommand(), result.getPid()));
            }
        } catch (IOException e) {
            return new StatusResponse(ErrorCodes.INVALID_SERVICE_CONFIG.ordinal(), e.getMessage(), results);
        } catch (Exception e) {
            // Other failures here are reported with the ERROR_STARTING_SERVICE code.
            return new StatusResponse(ErrorCodes.ERROR_STARTING_SERVICE.ordinal(), e.getMessage(), results);
        }

        return new StatusResponse(results);
    }

    /**
     * Maps the service's configuration section to a LaunchConfig subtype. A JsonMappingException
     * whose message contains "contain type id" is taken to mean the service is not configured and
     * becomes ServiceNotFoundException. Every other mapping error is rethrown as an IOException.
     */
    protected LaunchConfig getLaunchConfig(Configuration config, String serviceName) throws IOException {
        LaunchConfig launchConfig;
        try {
            launchConfig = application.getServiceConfiguration(config, serviceName, LaunchConfig.class);
        } catch (JsonMappingException e) {
            if (e.getMessage().contains("contain type id")) {
                throw new Exceptions.ServiceNotFoundException(serviceName);
            }
            throw e;
        }
        return launchConfig;
    }

    /**
     * Chooses the launcher by the config's type string. A missing launcher raises
     * IllegalArgumentException naming both the service and the type.
     */
    protected Launcher<LaunchConfig> getLauncher(LauncherRegistry launcherMap, LaunchConfig launchConfig, String serviceName) {
        String type = launchConfig.getType();
        Optional<Launcher<LaunchConfig>> launcher = launcherMap.getLauncher(type);
        if (!launcher.isPresent()) {
            throw new IllegalArgumentException("Could not find a launcher for service '" + serviceName +
                    "' of type '" + type + "'. Aborting.");
        }
        return launcher.get();
    }

    protected Configuration getBaseConfiguration() {
        return baseConfiguration;
    }

    /**
     * Null or empty overrides return the base configuration object itself. Otherwise the override
     * map is added to a composite ahead of the base, so its keys are looked up before the base's
     * keys. The base must be an AbstractConfiguration, or the cast fails and launch reports
     * ERROR_LOADING_CONFIGURATION.
     */
    protected Configuration applyOverrides(Configuration baseConfiguration, Map<String, String> overrides)
            throws MalformedURLException {
        if (overrides != null && !overrides.isEmpty()) {
            MapConfiguration mapConfiguration = new MapConfiguration(overrides);
            // Keeps a value such as "a,b" as one string instead of splitting it on the comma into
            // a list.
            mapConfiguration.setDelimiterParsingDisabled(true);

            AggregatedConfiguration aggregatedConfiguration = new NonListeningCompositeConfiguration();
            aggregatedConfiguration.addConfiguration(mapConfiguration);
            aggregatedConfiguration.addConfiguration((AbstractConfiguration)baseConfiguration);
            return aggregatedConfiguration;
        }
        return baseConfiguration;
    }

    private void validateLaunchConfig(LaunchConfig launchConfig) {
        // TODO: Perform some validation
    }

    public LauncherRegistry getLauncherRegistry() {
        return launcherRegistry;
    }

    /**
     * Holds a resolved name, launcher and config between the resolving pass and the launching
     * pass.
     */
    private static class ToLaunch {
        final String serviceName;
        final Launcher<LaunchConfig> launcher;
        final LaunchConfig configuration;

        public ToLaunch(String serviceName, Launcher<LaunchConfig> launcher, LaunchConfig configuration) {
            this.serviceName = serviceName;
            this.launcher = launcher;
            this.configuration = configuration;
        }
    }
}
