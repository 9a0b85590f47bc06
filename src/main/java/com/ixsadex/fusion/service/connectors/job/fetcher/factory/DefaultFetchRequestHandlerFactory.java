/*
 * Builds the request handler for each of the three fetch phases: pre-fetch, main fetch and
 * post-fetch. Each handler gets the same job, stream registry, connector config and
 * response-handler factory, all captured once at injection, plus the fetcher controller given on
 * each call.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.factory;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.service.connectors.job.fetcher.request.DefaultFetchRequestHandler;
import com.ixsadex.fusion.service.connectors.job.fetcher.request.FetchRequestHandler;
import com.ixsadex.fusion.service.connectors.job.fetcher.request.PostFetchRequestHandler;
import com.ixsadex.fusion.service.connectors.job.fetcher.request.PreFetchRequestHandler;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import javax.inject.Inject;

public class DefaultFetchRequestHandlerFactory implements FetchRequestHandlerFactory {
  /**
   * Registry of plugin streams that the built handlers choose their clients from.
   */
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final ConnectorConfig connectorConfig;
  private final FetchResponseHandlerFactory responseHandlerFactory;
  private final ConnectorJob job;

  /**
   * Stores the injected collaborators unchanged, so every handler made by this factory shares one
   * job, config and response-handler factory.
   */
  @Inject
  public DefaultFetchRequestHandlerFactory(
      final ConnectorServerStreamObserverRegistry pluginListeners,
      final ConnectorConfig connectorConfig,
      final FetchResponseHandlerFactory responseHandlerFactory,
      final ConnectorJob job
  ) {
    this.pluginListeners = pluginListeners;
    this.connectorConfig = connectorConfig;
    this.responseHandlerFactory = responseHandlerFactory;
    this.job = job;
  }

  @Override
  public FetchRequestHandler<FetcherContext.PreFetchContext> createPreFetchRequestHandler(final FetcherController fetcherController) {
    // A new handler on each call; no handler is cached or reused between calls.
    return new PreFetchRequestHandler(
        job,
        fetcherController,
        pluginListeners,
        connectorConfig,
        responseHandlerFactory
    );
  }

  @Override
  public FetchRequestHandler<FetcherContext.FetchContext> createFetchRequestHandler(final FetcherController fetcherController) {
    // DefaultFetchRequestHandler reads the registry's streams in its constructor, so the streams
    // it can pick from are those registered when this method runs.
    return new DefaultFetchRequestHandler(
        job,
        fetcherController,
        pluginListeners,
        connectorConfig,
        responseHandlerFactory
    );
  }

  /**
   * Same arguments as the other two phases, so the three handlers differ only in their context
   * type and in their request and response handling.
   */
  @Override public FetchRequestHandler<FetcherContext.PostFetchContext> createPostFetchRequestHandler(final FetcherController fetcherController) {
    return new PostFetchRequestHandler(
        job,
        fetcherController,
        pluginListeners,
        connectorConfig,
        responseHandlerFactory
    );
  }
}
