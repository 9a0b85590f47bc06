/*
 * Runs the post-fetch step of a connector job against a plugin. It picks the plugin connection
 * that receives the call, builds the request proto for that connection, and supplies the handler
 * that processes the plugin's streamed replies. The superclass calls these three methods. The
 * latch, result holder and item consumer it passes in go unchanged to the response handler, which
 * fills the result and releases the latch when the final reply arrives.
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

public class PostFetchRequestHandler extends AbstractFetchRequestHandler<FetcherContext.PostFetchContext> {

    public PostFetchRequestHandler(
        ConnectorJob job,
        FetcherController fetcherController,
        ConnectorServerStreamObserverRegistry pluginListeners,
        ConnectorConfig connectorConfig,
        FetchResponseHandlerFactory responseHandlerFactory) {

        super(job, fetcherController, pluginListeners, connectorConfig, responseHandlerFactory);
    }

    /**
     * Only one connection is used: the first entry the registry returns for the connector's
     * configured type. The post-fetch request therefore goes to a single plugin node even when
     * several are registered for that type.
     */
    @Override
    public Stream<ConnectorServerStreamObserver> getClients(FetcherContext.PostFetchContext context) {
        return Stream.of(pluginListeners.getByType(connectorConfig.type()).get(0));
    }

    /**
     * The context is given the chosen client's node info before conversion, so the proto carries
     * the node info of the connection it will be sent over.
     */
    @Override
    public PluginProtos.ApiCall buildRequest(ConnectorServerStreamObserver client, FetcherContext.PostFetchContext context) {
        return ConfigConverter.toFetcherPostFetchRequestProto(
            context.withNodeInfo(client.getNodeInfo()));
    }

    @Override
    public FetchResponseHandler buildResponseHandler(
        FetcherController fetcherController,
        FetcherContext.PostFetchContext context,
        Consumer<EmittedItem> consumer,
        CountDownLatch latch,
        AtomicReference<PluginProtos.PluginCall> result) {
        // The post-fetch variant from the factory is required here, because only it recognises
        // post-fetch item and result messages.
        return responseHandlerFactory.createPostFetchResponseHandler(
            fetcherController, context, consumer, latch, result);
    }
}
