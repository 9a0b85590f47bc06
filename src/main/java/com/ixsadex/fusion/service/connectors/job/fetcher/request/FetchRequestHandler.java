/*
 * Sends the request for one fetch phase to plugin streams, and builds the per-client request
 * message and response handler that AbstractFetchRequestHandler uses.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.request;

import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.FetchResponseHandler;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public interface FetchRequestHandler<T extends FetcherContext> {
  /**
   * Returns one plugin call per client reached; consumer receives items emitted while the
   * responses are handled.
   */
  List<PluginProtos.PluginCall> sendRequest(T context, Consumer<EmittedItem> consumer);

  /**
   * Called once per selected client, so the request can depend on that client.
   */
  PluginProtos.ApiCall buildRequest(
      ConnectorServerStreamObserver client,
      T context
  );

  /**
   * countDownLatch is shared by all clients of one sendRequest call; result belongs to this client
   * alone.
   */
  FetchResponseHandler buildResponseHandler(
      final FetcherController fetcherController,
      final T context,
      final Consumer<EmittedItem> consumer,
      final CountDownLatch countDownLatch,
      final AtomicReference<PluginProtos.PluginCall> result
      );
}
