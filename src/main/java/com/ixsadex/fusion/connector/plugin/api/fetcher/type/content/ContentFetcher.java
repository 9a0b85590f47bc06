/*
 * Defines the five call contexts of a content fetcher as nested classes and binds them as the
 * Fetcher type parameters. The start and stop contexts only pass config, job run, node and request
 * info to their defaults. The pre-fetch, fetch and post-fetch contexts also hold the phase and a
 * consumer. Every emit call hands the item and the emitting context to that consumer. The fetch
 * context's helper methods build candidates, documents, content, skips, deletes and errors, most
 * of them keyed by the input item.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.NodeInfo;
import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * A fetcher of content (documents, files, records). Its contexts emit what it finds: candidates
 * to fetch next, documents or raw content of the input item, skips, deletes and errors.
 */
public interface ContentFetcher extends Fetcher<
    ContentFetcher.StartContext,
    ContentFetcher.PreFetchContext,
    ContentFetcher.FetchContext,
    ContentFetcher.PostFetchContext,
    ContentFetcher.StopContext> {

  /**
   * Adds no members to the default start context; only the constructor is passed through.
   */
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

  /**
   * Pre-fetch runs once per phase before fetching; it may emit candidates (e.g. the start items).
   */
  class PreFetchContext extends FetcherContext.DefaultPreFetchContext {
    /**
     * Receives each emitted item together with this context, so the receiver can tell which call
     * and phase produced it.
     */
    private final BiConsumer<EmittedItem, ContentFetcher.PreFetchContext> consumer;

    public PreFetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo,
                           RequestInfo requestInfo, Phase phase, BiConsumer<EmittedItem, ContentFetcher.PreFetchContext> consumer) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase);
      this.consumer = consumer;
    }

    public void emit(EmittedItem item) {
      consumer.accept(item, this);
    }

    public void emitCandidate(String id) {
      // Source and target phase are both the current phase and no parent id is set, so the
      // candidate is a root of that phase; getPhase must not be null here.
      emit(Candidate.builder(id).withSourcePhase(getPhase().getName()).withTargetPhase(getPhase().getName()).build());
    }
  }

  /**
   * Post-fetch runs once per phase after fetching.
   */
  class PostFetchContext extends FetcherContext.DefaultPostFetchContext {
    private final BiConsumer<EmittedItem, ContentFetcher.PostFetchContext> consumer;

    public PostFetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo,
                            RequestInfo requestInfo, Phase phase, BiConsumer<EmittedItem, ContentFetcher.PostFetchContext> consumer) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase);
      this.consumer = consumer;
    }

    public void emit(EmittedItem item) {
      consumer.accept(item, this);
    }
  }

  /**
   * Fetches one input item. Emitted documents, content, skips and deletes are about that item;
   * candidates become its children.
   */
  class FetchContext extends FetcherContext.DefaultFetchContext {
    private final BiConsumer<EmittedItem, ContentFetcher.FetchContext> consumer;

    public FetchContext(ConnectorConfig connectorConfig, JobRunInfo jobRunInfo, NodeInfo nodeInfo,
                        RequestInfo requestInfo, Phase phase, FetchInput fetchInput,
                        BiConsumer<EmittedItem, ContentFetcher.FetchContext> consumer) {
      super(connectorConfig, jobRunInfo, nodeInfo, requestInfo, phase, fetchInput);
      this.consumer = consumer;
    }

    public void emit(EmittedItem item) {
      consumer.accept(item, this);
    }

    public void emitCandidate(String id) {
      // A fetch context without a phase gives a candidate whose source and target phases are null,
      // instead of failing.
      String phase = getPhase() == null ? null : getPhase().getName();
      // The input's id becomes the parent id, which makes the new candidate a child of the item
      // being fetched; for example, fetching "folder1" and emitting "folder1/a" gives a candidate
      // with parent "folder1".
      emit(Candidate.builder(id)
          .withParentId(getFetchInput().getId())
          .withSourcePhase(phase)
          .withTargetPhase(phase)
          .build());
    }

    public void emitDocument(Map<String, Object> fields, Map<String, Object> metadata) {
      // Keeps the input's own id and reuses the input's parent id, so the document sits where the
      // input sits rather than under it.
      emit(Document.builder(getFetchInput().getId())
          .withParentId(getFetchInput().getParentId())
          .withFields(fields)
          .withMetadata(metadata)
          .build());
    }

    public void emitContent(Supplier<InputStream> inputStreamSupplier, Map<String, Object> fields, Map<String, Object> metadata) {
      emit(Content.builder(getFetchInput().getId(), inputStreamSupplier).withFields(fields).withMetadata(metadata).build());
    }

    public void emitSkip(Set<String> conditions) {
      emit(Skip.builder(getFetchInput().getId()).withConditions(conditions).build());
    }

    public void emitSkip(String id, Set<String> conditions, Map<String, Object> fields) {
      // Unlike the one-argument form, this skips an arbitrary id and can attach fields to it.
      emit(Skip.builder(id).withConditions(conditions).withFields(fields).build());
    }

    public void emitDelete(Set<String> conditions) {
      emit(Delete.builder(getFetchInput().getId()).withConditions(conditions).build());
    }

    public void emitError(String id, String error) {
      // Uses the given id, not the input's, so a fetch can report errors for other items.
      emit(Error.builder(id).withError(error).build());
    }
  }
}
