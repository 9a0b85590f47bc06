package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.agent.jackson.DiscoverableRegistry;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.util.Map;
import java.util.Optional;

/**
 * Registry for handling service launcher types.
 */
public interface LauncherRegistry extends DiscoverableRegistry<LaunchConfig> {


    /**
     * Get a launcher for the given type, empty if one does not exist
     *
     * @param type the type of DiscoverableConfig to get a launcher for
     * @return the launcher, if any
     */
    Optional<Launcher<LaunchConfig>> getLauncher( String type);

    /**
     * A map of launch types to Launchers
     *
     * @return launchers by type
     */
    Map<String, Launcher<LaunchConfig>> getLaunchers();
}
