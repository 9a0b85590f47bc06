/*
 * Creates the response handler for each fetch phase by joining the injected task manager,
 * connector config and metric registry with the per-request state the caller passes in. That state
 * is the fetcher controller, the phase context, the item consumer, the latch and the result
 * holder. In the request handlers shown, the latch is shared by all clients of one sendRequest
 * call, while each client gets its own result holder. Those values are handed through to the
 * handler unchanged.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.factory;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.DefaultFetchResponseHandler;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.FetchResponseHandler;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.PostFetchResponseHandler;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.PreFetchResponseHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.inject.Inject;

/**
 * Holds no per-request state, so one instance can serve any number of fetches.
 */
public class DefaultFetchResponseHandlerFactory implements FetchResponseHandlerFactory {
  private final TaskManager taskManager;
  private final ConnectorConfig connectorConfig;
  private final MetricRegistry metricRegistry;

  /**
   * Dependencies are shared by every handler this factory creates.
   */
  @Inject
  public DefaultFetchResponseHandlerFactory(
      final TaskManager taskManager,
      final ConnectorConfig connectorConfig,
      final MetricRegistry metricRegistry
  ) {
    this.taskManager = taskManager;
    this.connectorConfig = connectorConfig;
    this.metricRegistry = metricRegistry;
  }

  /**
   * The countDownLatch and result arguments come from the caller; the handler built here receives
   * them as they are.
   */
  @Override
  public FetchResponseHandler createPreFetchResponseHandler(final FetcherController fetcherController,
                                                            final FetcherContext.PreFetchContext context,
                                                            final Consumer<EmittedItem> consumer,
                                                            final CountDownLatch countDownLatch,
                                                            final AtomicReference<PluginProtos.PluginCall> result) {
    // The constructor takes the latch before the context, an order that differs from this method's
    // parameters, so check positions when adding arguments.
    return new PreFetchResponseHandler(
        fetcherController,
        taskManager,
        connectorConfig,
        metricRegistry,
        countDownLatch,
        context,
        consumer,
        result
    );
  }

  /**
   * Used by DefaultFetchRequestHandler.buildResponseHandler for main-phase fetches, once per
   * selected client.
   */
  @Override
  public FetchResponseHandler createFetchResponseHandler(final FetcherController fetcherController,
                                                         final FetcherContext.FetchContext context,
                                                         final Consumer<EmittedItem> consumer,
                                                         final CountDownLatch countDownLatch,
                                                         final AtomicReference<PluginProtos.PluginCall> result) {
    // Same argument order as the pre-fetch case: controller and injected services, then latch,
    // context, consumer and result.
    return new DefaultFetchResponseHandler(
        fetcherController,
        taskManager,
        connectorConfig,
        metricRegistry,
        countDownLatch,
        context,
        consumer,
        result
    );
  }

  /**
   * Post-fetch counterpart; it takes the same per-request state as the other two phases.
   */
  @Override
  public FetchResponseHandler createPostFetchResponseHandler(final FetcherController fetcherController,
                                                             final FetcherContext.PostFetchContext context,
                                                             final Consumer<EmittedItem> consumer,
                                                             final CountDownLatch countDownLatch,
                                                             final AtomicReference<PluginProtos.PluginCall> result) {
    // Only the handler class differs from the other two methods.
    return new PostFetchResponseHandler(
        fetcherController,
        taskManager,
        connectorConfig,
        metricRegistry,
        countDownLatch,
        context,
        consumer,
        result
    );
  }
}
