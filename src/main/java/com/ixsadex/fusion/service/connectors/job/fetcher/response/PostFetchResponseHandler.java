/*
 * Handles a plugin's replies to a post-fetch call. Each item reply is emitted to the consumer and
 * counted under a "post-fetch" metric. The closing reply is stored in the shared result before the
 * latch is released and true is returned. Any other message case throws, which handleResponse
 * turns into a released latch and a rethrown exception.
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

public class PostFetchResponseHandler extends AbstractFetchResponseHandler<FetcherContext.PostFetchContext> {

    private static final Logger logger = LoggerFactory.getLogger(PostFetchResponseHandler.class);

    public PostFetchResponseHandler(
        FetcherController fetcherController,
        TaskManager taskManager,
        ConnectorConfig connectorConfig,
        MetricRegistry metricRegistry,
        CountDownLatch latch,
        FetcherContext.PostFetchContext context,
        Consumer<EmittedItem> consumer,
        AtomicReference<PluginProtos.PluginCall> result) {
        super(fetcherController, taskManager, connectorConfig, metricRegistry, latch, context, consumer, result);
    }

    @Override
    public Boolean processResponse(PluginProtos.PluginCall pluginCall) {

        switch (pluginCall.getMessageCase()) {
            case POSTFETCHITEMRES: {
                pluginCall = normalizePluginCall(pluginCall, context.getPhase());
                final CommonProtos.FetchItem postFetchItem = pluginCall.getPostFetchItemRes().getItem();
                logger.debug("Received PostFetchItem response for phase: {} w/type: {}",
                        context.getPhase().getName(),
                        postFetchItem);

                // The counter name ends with the item's lower-cased message case, so a checkpoint
                // item increments "post-fetch.plugin-response.checkpoint".
                metricRegistry.counter("post-fetch.plugin-response." +
                        StringUtils.lowerCase(postFetchItem.getMessageCase().toString())).inc();
                consumer.accept(ConfigConverter.toEmittedItem(postFetchItem));
                // false tells the caller that more replies follow for this call.
                return false;
            }
            case POSTFETCHRES: {
                logger.debug("Received PostFetchResult response for phase: {}", context.getPhase().getName());
                // Storing the result before counting down means a thread released by the latch
                // already sees the final reply. This branch's counter is
                // "post-fetch.plugin-response.postfetchres".
                result.set(pluginCall);
                latch.countDown();
                metricRegistry.counter("post-fetch.plugin-response." +
                        StringUtils.lowerCase(pluginCall.getMessageCase().toString())).inc();
                return true;
            }
            // When reached through handleResponse, the reply here has an OK status. The exception
            // leaves through future.get, and handleResponse counts the latch down and rethrows it
            // wrapped.
            default:
                throw new RuntimeException(String.format("Unknown message type for post-fetch: %s",
                    pluginCall.getMessageCase()));
        }
    }
}
