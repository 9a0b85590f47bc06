/*
 * Finds launchers through ServiceLoader and keys them by their @LauncherType value. getLaunchers
 * and getLauncher initialise each launcher with the application, which the no-argument constructor
 * leaves null. getConfigTypes skips initialisation, so it also works without an application.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherRegistryImpl implements LauncherRegistry {
    private static final Logger log = LoggerFactory.getLogger(LauncherRegistryImpl.class);

    final Application application;

    public LauncherRegistryImpl(Application application) {
        this.application = application;
    }

    /**
     * An instance built this way supports getConfigTypes; getLaunchers and getLauncher throw
     * IllegalStateException as soon as an annotated launcher is found.
     */
    public LauncherRegistryImpl() {
        this.application = null;
    }


    @Override
    public Optional<Launcher<LaunchConfig>> getLauncher(String name) {
        // Rescans and reinitialises all launchers on each call; an unknown name gives an empty
        // Optional.
        return Optional.ofNullable(getLaunchers().get(name));
    }

    @Override
    public Map<String, Launcher<LaunchConfig>> getLaunchers() {
        return getLaunchersInternal(true);
    }

    private Map<String, Launcher<LaunchConfig>> getLaunchersInternal(boolean init) {
        // A new ServiceLoader on each call means fresh launcher instances every time.
        ServiceLoader<Launcher> loader = ServiceLoader.load(Launcher.class);
        Map<String, Launcher<LaunchConfig>> map = new HashMap<>();
        for (Launcher<LaunchConfig> launcher : loader) {
            LauncherType annotation = launcher.getClass().getAnnotation(LauncherType.class);
            if (annotation != null) {
                if (init) {
                    // Checked inside the loop, so with no annotated launchers an empty map is
                    // returned without throwing.
                    if (application == null) {
                        throw new IllegalStateException("LauncherRegistry initialized without an Application; cannot initialize launchers");
                    }
                    launcher.init(application);
                }
                // HashMap.put means two launchers with the same type value leave only the last one
                // found.
                map.put(annotation.value(), launcher);
            } else {
                log.error(Launcher.class.getSimpleName() + " '" + launcher + "' doesn't have a @" +
                        LauncherType.class.getSimpleName() + " annotation. This is non-terminal, but it could " +
                        "suggest a corrupt installation or bad plugin.");
            }
        }
        return map;
    }

    @Override
    public Map<String, Class<? extends LaunchConfig>> getConfigTypes() {
        // Launchers are not initialised here; only their config classes are read.
        Map<String, Launcher<LaunchConfig>> launchers = getLaunchersInternal(false);
        Map<String, Class<? extends LaunchConfig>> retMap = new HashMap<>();
        for (Map.Entry<String, Launcher<LaunchConfig>> entry : launchers.entrySet()) {
            retMap.put(entry.getKey(), entry.getValue().getConfigType());
        }
        return retMap;
    }

}
