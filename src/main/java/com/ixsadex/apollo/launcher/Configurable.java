package com.ixsadex.apollo.launcher;

/**
 * Abstraction for a Launcher that takes a config as input
 */
public interface Configurable<T> {

    /**
     * The config class for this launcher. LauncherRegistryImpl maps each type name to it.
     */
    Class<T> getConfigType();
}
