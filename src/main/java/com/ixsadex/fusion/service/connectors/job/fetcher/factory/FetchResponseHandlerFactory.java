/*
 * Supplies a response handler for each fetch phase. The request handler passes in the latch shared
 * by its clients, the client's result holder and the consumer for emitted items.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.factory;

import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.FetchResponseHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The three methods take the same parameters, except for the context type of their phase.
 */
public interface FetchResponseHandlerFactory {
  /**
   * Pre-fetch phase; result is the holder that the returned handler is given for this one client's
   * reply.
   */
  FetchResponseHandler createPreFetchResponseHandler(
      FetcherController fetcherController,
      FetcherContext.PreFetchContext context,
      Consumer<EmittedItem> consumer,
      CountDownLatch countDownLatch,
      AtomicReference<PluginProtos.PluginCall> result
  );

  /**
   * Main fetch phase; countDownLatch is the one counting every client of the current sendRequest
   * call.
   */
  FetchResponseHandler createFetchResponseHandler(
      FetcherController fetcherController,
      FetcherContext.FetchContext context,
      Consumer<EmittedItem> consumer,
      CountDownLatch countDownLatch,
      AtomicReference<PluginProtos.PluginCall> result
  );

  /**
   * Post-fetch phase, with the same shared-latch and per-client result arrangement.
   */
  FetchResponseHandler createPostFetchResponseHandler(
      FetcherController fetcherController,
      FetcherContext.PostFetchContext context,
      Consumer<EmittedItem> consumer,
      CountDownLatch countDownLatch,
      AtomicReference<PluginProtos.PluginCall> result
  );
}
