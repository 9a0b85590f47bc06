/*
 * Supplies a request handler for each fetch phase, each bound to the fetcher controller passed in.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.factory;

import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.service.connectors.job.fetcher.request.FetchRequestHandler;

/**
 * The generic type of each returned handler fixes which context type its sendRequest accepts.
 */
public interface FetchRequestHandlerFactory {
  FetchRequestHandler<FetcherContext.PreFetchContext> createPreFetchRequestHandler(FetcherController fetcherController);
  FetchRequestHandler<FetcherContext.FetchContext> createFetchRequestHandler(FetcherController fetcherController);
  FetchRequestHandler<FetcherContext.PostFetchContext> createPostFetchRequestHandler(FetcherController fetcherController);
}
