/*
 * Handles a plugin's replies to a pre-fetch call. Each item reply is normalized so that empty
 * source and target phases take the current phase's name, then it is counted and emitted to the
 * consumer. The closing reply is stored in the shared result, the latch is counted down, and true
 * is returned. Any other message case throws, and handleResponse turns that into a released latch
 * and a rethrown exception.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.response;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreFetchResponseHandler extends AbstractFetchResponseHandler<FetcherContext.PreFetchContext> {

    private static final Logger logger = LoggerFactory.getLogger(PreFetchResponseHandler.class);

    public PreFetchResponseHandler(
            FetcherController fetcherController,
            TaskManager taskManager,
            ConnectorConfig connectorConfig,
            MetricRegistry metricRegistry,
            CountDownLatch latch,
            FetcherContext.PreFetchContext context,
            Consumer<EmittedItem> consumer,
            AtomicReference<PluginProtos.PluginCall> result) {
        super(fetcherController, taskManager, connectorConfig, metricRegistry, latch, context, consumer, result);
    }

    @Override
    public Boolean processResponse(PluginProtos.PluginCall pluginCall) {
        switch (pluginCall.getMessageCase()) {
            case PREFETCHITEMRES: {
                // Normalization applies here because pre-fetch item replies are one of the two
                // cases the base rewrites.
                pluginCall = normalizePluginCall(pluginCall, context.getPhase());
                final CommonProtos.FetchItem preFetchItem = pluginCall.getPreFetchItemRes().getItem();
                logger.debug("Received PreFetchItem response for phase: {} w/type: {}",
                    context.getPhase().getName(),
                    preFetchItem);

                // For example, a candidate item increments "pre-fetch.plugin-response.candidate";
                // the name ends with the lower-cased item case.
                metricRegistry.counter("pre-fetch.plugin-response." +
                        StringUtils.lowerCase(preFetchItem.getMessageCase().toString())).inc();
                consumer.accept(ConfigConverter.toEmittedItem(preFetchItem));
                // false keeps handling open for further replies to the same call.
                return false;
            }
            case PREFETCHRES: {
                logger.debug("Received PreFetchResult response for phase: {}", context.getPhase().getName());
                // The result is set before the countdown, so whoever wakes from the latch can read
                // the final reply straight away. This branch counts under
                // "pre-fetch.plugin-response.prefetchres".
                result.set(pluginCall);
                latch.countDown();
                metricRegistry.counter("pre-fetch.plugin-response." +
                        StringUtils.lowerCase(pluginCall.getMessageCase().toString())).inc();
                return true;
            }
            default:
                // Replies of other kinds end handling. The exception reaches handleResponse
                // through future.get, and there the latch is counted down before it is rethrown
                // wrapped.
                throw new RuntimeException(String.format("Unknown message type for pre-fetch: %s",
                    pluginCall.getMessageCase()));
        }
    }
}
