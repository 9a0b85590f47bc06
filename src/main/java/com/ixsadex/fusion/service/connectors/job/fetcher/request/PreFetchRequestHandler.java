/*
 * Runs the pre-fetch step of a connector job against a plugin. It chooses the plugin connection to
 * call, converts the pre-fetch context into the request proto, and obtains the matching response
 * handler from the factory. The superclass drives these methods in turn. It hands over the
 * consumer for emitted items, the latch and the result holder, and the pre-fetch response handler
 * sets the result and counts the latch down on the plugin's closing reply.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.request;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.FetchResponseHandlerFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.FetchResponseHandler;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class PreFetchRequestHandler extends AbstractFetchRequestHandler<FetcherContext.PreFetchContext> {

    public PreFetchRequestHandler(
            ConnectorJob job,
            FetcherController fetcherController,
            ConnectorServerStreamObserverRegistry pluginListeners,
            ConnectorConfig connectorConfig,
            FetchResponseHandlerFactory responseHandlerFactory) {

        super(job, fetcherController, pluginListeners, connectorConfig, responseHandlerFactory);
    }

    /**
     * Returns a one-element stream holding the first connection the registry lists for the
     * connector's type, so pre-fetch is sent to exactly one plugin node, whatever the number
     * registered.
     */
    @Override
    public Stream<ConnectorServerStreamObserver> getClients(FetcherContext.PreFetchContext context) {
        return Stream.of(pluginListeners.getByType(connectorConfig.type()).get(0));
    }

    /**
     * The context is copied with the selected client's node info attached before conversion, so
     * each request carries the node it is addressed through.
     */
    @Override
    public PluginProtos.ApiCall buildRequest(ConnectorServerStreamObserver client, FetcherContext.PreFetchContext context) {
        return ConfigConverter.toFetcherPreFetchRequestProto(
                context.withNodeInfo(client.getNodeInfo()));
    }

    @Override
    public FetchResponseHandler buildResponseHandler(
            FetcherController fetcherController,
            FetcherContext.PreFetchContext context,
            Consumer<EmittedItem> consumer,
            CountDownLatch latch,
            AtomicReference<PluginProtos.PluginCall> result) {
        // Pairs the pre-fetch request with the pre-fetch reply handler, which accepts only
        // pre-fetch item and pre-fetch result messages.
        return responseHandlerFactory.createPreFetchResponseHandler(
                fetcherController, context, consumer, latch, result);
    }
}
