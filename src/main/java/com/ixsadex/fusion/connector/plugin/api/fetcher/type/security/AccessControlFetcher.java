/*
 * Binds the generic Fetcher to five context classes for access control fetching. The start and
 * stop contexts only forward their arguments. The pre-fetch, fetch and post-fetch contexts each
 * also take a BiConsumer and hand every emitted item to it together with the context itself.
 * emitCandidate is a shortcut that wraps an id in an AccessControlCandidate with null metadata.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.NodeInfo;
import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;

import java.util.function.BiConsumer;

/**
 * A fetcher of the access control graph (users, groups and what they may see). Its contexts emit
 * access control items, deletes of them, and candidates to fetch next.
 */
public interface AccessControlFetcher extends Fetcher<
    AccessControlFetcher.StartContext,
    AccessControlFetcher.PreFetchContext,
    AccessControlFetcher.FetchContext,
    AccessControlFetcher.PostFetchContext,
    AccessControlFetcher.StopContext> {

  class StartContext extends FetcherContext.DefaultStartContext {
    public StartContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo, RequestInfo requestInfo) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
    }
  }

  class StopContext extends FetcherContext.DefaultStopContext {
    public StopContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo, RequestInfo requestInfo) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo);
    }
  }

  class PreFetchContext extends FetcherContext.DefaultPreFetchContext {
    /**
     * Whoever builds the context supplies this consumer and decides what happens to each emitted
     * item. It is final and set only in the constructor.
     */
    private final BiConsumer<EmittedItem, PreFetchContext> consumer;

    public PreFetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo,
                           RequestInfo requestInfo, Phase phase, BiConsumer<EmittedItem, PreFetchContext> consumer) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase);
      this.consumer = consumer;
    }

    public void emit(EmittedItem item) {
      // Passing this as well as the item lets one consumer serve many contexts and still tell
      // which stage emitted what.
      consumer.accept(item, this);
    }

    public void emitCandidate(String id) {
      // This context has no fetch input, so the candidate gets a null parent id.
      emit(new AccessControlCandidate(id, null, null));
    }
  }

  class PostFetchContext extends FetcherContext.DefaultPostFetchContext {
    /**
     * Same handoff as in the pre-fetch context. There is no emitCandidate here, so candidates are
     * built and passed to emit by hand.
     */
    private final BiConsumer<EmittedItem, PostFetchContext> consumer;

    public PostFetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo,
                            RequestInfo requestInfo, Phase phase, BiConsumer<EmittedItem, PostFetchContext> consumer) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase);
      this.consumer = consumer;
    }

    public void emit(EmittedItem item) {
      consumer.accept(item, this);
    }
  }

  class FetchContext extends FetcherContext.DefaultFetchContext {
    /**
     * The consumer's second argument is this fetch context, from which the receiver can read the
     * fetch input the item came from.
     */
    private final BiConsumer<EmittedItem, FetchContext> consumer;

    public FetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo,
                        RequestInfo requestInfo, Phase phase, FetchInput fetchInput,
                        BiConsumer<EmittedItem, FetchContext> consumer) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase, fetchInput);
      this.consumer = consumer;
    }

    public void emit(EmittedItem item) {
      consumer.accept(item, this);
    }

    /**
     * A node to fetch next, as a child of the input item.
     */
    public void emitCandidate(String id) {
      // The parent id is taken from the current fetch input. For example, while fetching group g1,
      // emitCandidate("u7") emits a candidate u7 with parent g1.
      emit(new AccessControlCandidate(id, getFetchInput().getId(), null));
    }
  }
}
