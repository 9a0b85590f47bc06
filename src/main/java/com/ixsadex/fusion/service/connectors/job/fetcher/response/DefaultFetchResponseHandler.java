/*
 * Handles the plugin's replies to a main fetch call for one fetch input. Each item reply is
 * normalized to the current phase, emitted to the consumer and counted in a metric. The closing
 * reply is stored as the result, and then the latch is released. Other replies either throw when
 * their status is OK or become Error items for the fetch input.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.response;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;

import io.grpc.Status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFetchResponseHandler extends AbstractFetchResponseHandler<FetcherContext.FetchContext> {

    private static final Logger logger = LoggerFactory.getLogger(DefaultFetchResponseHandler.class);

    public DefaultFetchResponseHandler(
            FetcherController fetcherController,
            TaskManager taskManager,
            ConnectorConfig connectorConfig,
            MetricRegistry metricRegistry,
            CountDownLatch latch,
            FetcherContext.FetchContext context,
            Consumer<EmittedItem> consumer,
            AtomicReference<PluginProtos.PluginCall> result) {
        super(fetcherController, taskManager, connectorConfig, metricRegistry, latch, context, consumer, result);
    }

    @Override
    public Boolean processResponse(PluginProtos.PluginCall pluginCall) {
        // Counter names end with the lower-cased message case. For example, a candidate item
        // increments "fetch.plugin-response.candidate" and the closing reply increments
        // "fetch.plugin-response.fetchres".
        switch (pluginCall.getMessageCase()) {
            case FETCHITEMRES: {
                pluginCall = normalizePluginCall(pluginCall, context.getPhase());
                logger.trace("Received FetchItem response: {}", context.getFetchInput().getId());
                // Taken after normalization, so the emitted item carries filled source and target
                // phases.
                final EmittedItem emittedItem = ConfigConverter.toEmittedItem(pluginCall.getFetchItemRes().getItem());
                consumer.accept(emittedItem);
                metricRegistry.counter("fetch.plugin-response." +
                        StringUtils.lowerCase(pluginCall.getFetchItemRes().getItem().getMessageCase().toString())).inc();
                return false;
            }
            case FETCHRES: {
                logger.debug("Fetch call done: {}", context.getFetchInput().getId());
                // The result is set before the latch counts down, so a thread released by the
                // latch finds it already filled.
                result.set(pluginCall);
                latch.countDown();
                metricRegistry.counter("fetch.plugin-response." +
                        StringUtils.lowerCase(pluginCall.getMessageCase().toString())).inc();
                return true;
            }
            default: {
                // With an OK status, an unrecognised message case is an error that ends handling.
                // With any other status, the failure becomes an Error item keyed by the fetch
                // input id, and false keeps the call open.
                if (Status.Code.OK.value() == pluginCall.getStatus().getCode()) {
                    throw new RuntimeException(String.format("Unknown message type for pre-fetch: %s",
                            pluginCall.getMessageCase()));
                }

                logger.warn("Non-Ok status for fetch-item {} -> received: {}",
                        context.getFetchInput().getId(),
                        pluginCall.getStatus());

                consumer.accept(Error.builder(context.getFetchInput().getId())
                        .withError(pluginCall.getStatus().getMessage())
                        .build());
                return false;
            }
        }
    }
}
