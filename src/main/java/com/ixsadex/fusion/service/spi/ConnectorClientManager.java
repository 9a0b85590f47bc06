/*
 * Contract for running connector clients: start takes a connector plugin module, an executor, a
 * primary gRPC channel, callbacks and a parsing provider, while stop is keyed by a connector id.
 */
package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.plugin.PluginModule;

import io.grpc.Channel;

import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface ConnectorClientManager {

    /**
     * The callbacks report either a failed connection with its cause or a successful connection,
     * per plugin module.
     */
    void start(ConnectorPluginModule connectorPluginModule, ExecutorService exec, Channel primaryChannel,
        BiConsumer<PluginModule, Throwable> onConnectionError, Consumer<PluginModule> onConnected,
            PluginParsingComponentProvider pluginParsingComponentProvider);

    void stop(String connectorId);

    boolean isRemote();

}
