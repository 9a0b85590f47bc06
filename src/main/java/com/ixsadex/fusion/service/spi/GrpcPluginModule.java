package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.plugin.PluginModule;

import java.util.Collection;
import java.util.Collections;

import org.pf4j.PluginWrapper;

/**
 * Module for plugin that operates in gRPC mode.
 */
public abstract class GrpcPluginModule extends PluginModule {
    /**
     * Passes the pf4j wrapper straight to PluginModule.
     */
    public GrpcPluginModule(PluginWrapper wrapper) {
        super(wrapper);
    }

    /**
     * Create services which the plugin wishes to provide.
     * @return collection of {@link ServiceFactory} implementations that may be registered
     */
    public Collection<? extends ServiceFactory> loadServiceFactories() {
        // The default gives an immutable empty list, so a plugin that overrides neither method
        // contributes no services.
        return Collections.emptyList();
    }

    /**
     * Create service definition factories which the plugin wishes to provide.
     * @return collection of {@link ServiceDefinitionFactory} implementations; empty by default
     */
    public Collection<? extends ServiceDefinitionFactory> loadServiceDefinitionFactories() {
        return Collections.emptyList();
    }

}
