package com.ixsadex.fusion.connector.plugin.ext.controller;

import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.ext.state.StateManager;

import java.time.Instant;
import java.util.function.Consumer;

/**
 * Runs a connector's fetcher for a job: started and stopped with the job, it takes the pre-fetch,
 * fetch and post-fetch calls of each phase and hands the items the fetcher emits to the consumer.
 */
public interface FetcherController
    extends StateManager<FetcherContext.StartContext, StartResult, FetcherContext.StopContext, StopResult> {

  PreFetchResult preFetch(FetcherContext.PreFetchContext context, Consumer<EmittedItem> consumer);

  FetchResult fetch(FetcherContext.FetchContext context, Consumer<EmittedItem> consumer);

  PostFetchResult postFetch(FetcherContext.PostFetchContext context, Consumer<EmittedItem> consumer);

  /**
   * True while a pre-fetch or fetch call is in progress.
   */
  boolean isWorking();

  /**
   * The last time the fetcher showed progress.
   */
  Instant getLastCheckInTime();
}
