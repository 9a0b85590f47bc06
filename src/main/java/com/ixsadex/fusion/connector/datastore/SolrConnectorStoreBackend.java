/*
 * Keeps a connector's crawl state in a Solr collection named after the connector id, one document
 * per store item, converted to and from maps by ConnectorStoreItemMapper. Counts filtered by
 * phase, state, job and block choose how a phase starts: resolveQueryMode picks a mode, and
 * buildQueryConditions turns it into the filter for queryInitialItems. Writes are batched into a
 * single update request, and close commits them. The shared collectionAvailable flag turns later
 * writes into no-ops once a write fails and the collection is found to be gone.
 */
package com.ixsadex.fusion.connector.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RecrawlConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorStoreItem;
import com.ixsadex.fusion.connector.plugin.ext.store.StoreItemWrapper;
import com.ixsadex.fusion.service.FusionCollections;
import com.ixsadex.fusion.service.FusionSolrProxy;
import com.ixsadex.fusion.service.FusionSolrUpdateRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrConnectorStoreBackend implements ConnectorDataStore.StoreBackend {
  private static final Logger logger = LoggerFactory.getLogger(SolrConnectorStoreBackend.class);
  /**
   * removeAll compares keys to this list by reference, so only this exact instance triggers
   * deleteAll; another list holding "*" is treated as one ordinary key.
   */
  public static final List<String> ALL = Lists.newArrayList("*");
  private final ConnectorStoreItemMapper mapper;
  private final FusionCollections fusionCollections;
  private final String collectionName;
  // is this collection available for use?
  private final AtomicBoolean collectionAvailable;
  private final ConnectorConfig connectorConfig;
  private final FusionSolrProxy solr;

  public SolrConnectorStoreBackend(final ConnectorConfig connectorConfig, final FusionClient fc) {
    // The proxy is built from the same client that FusionCollections uses, so existence checks and
    // document calls go through one client.
    this(connectorConfig, fc, new FusionSolrProxy(fc));
  }

  @VisibleForTesting
  SolrConnectorStoreBackend(final ConnectorConfig connectorConfig, final FusionClient fc,
                            final FusionSolrProxy fusionSolrProxy) {
    this.connectorConfig = connectorConfig;
    // For example, connector id "web1" gives the collection "web1_job_state".
    this.collectionName = String.format("%s_job_state", connectorConfig.id());
    this.mapper = new ConnectorStoreItemMapper(connectorConfig);
    this.fusionCollections = new FusionCollections(fc);
    this.collectionAvailable = new AtomicBoolean(true);
    this.solr = fusionSolrProxy;
  }

  @Override
  public void create() {
    // Checking first makes create a no-op when the collection already exists.
    if (!fusionCollections.collectionExists(collectionName)) {
      fusionCollections.createCollection(collectionName);
    }
  }

  @Override
  public void clear() {
    // delete all docs, the collection itself remains
    if (fusionCollections.collectionExists(collectionName)) {
      try {
        solr.deleteAll(collectionName);
      } catch (final Exception e) {
        // The failure is logged with its cause and rethrown, so callers know the docs remain.
        logger.error("Unable to clear crawl db", e);
        // Unchecked exceptions are rethrown as they are; checked ones are wrapped.
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException("Unable to clear crawl db", e);
      }
    }
  }

  @Override
  public void destroy() {
    // only the docs are cleared; the collection itself is left in place
    clear();
  }

  @Override
  public boolean isNew(final Phase phase) {
    // Counts every document whose targetPhase_s equals the phase name; the phase is new only when
    // that count is exactly zero.
    return solr.getCount(collectionName, "*:*", String.format("targetPhase_s:%s", phase.getName())) == 0;
  }

  /**
   * The field query parser matches the whole value against one field, so phase names and ids are
   * not parsed as query syntax; the count covers FetchInput items of this phase outside the
   * previous block.
   */
  public long getIncompleteCount(final Phase phase, final ConnectorJob job) {
    final Instant start = Instant.now();

    // find fetch inputs of this phase that aren't from the previous block
    final long incompleteCount = solr.getCount(
        collectionName,
        "*:*",
        String.format("+({!field f=targetPhase_s}%s) +({!field f=state_s}%s) -({!field f=blockId_s}%s)",
            phase.getName(), FetchInput.class.getSimpleName(), job.getPreviousBlockId())
    );

    final Instant end = Instant.now();
    logger.info("last job item count: [{}], took: [{}]ms", incompleteCount, Duration.between(start, end).toMillis());
    return incompleteCount;
  }

  public long getCheckpointCount(final Phase phase) {
    final Instant start = Instant.now();
    final long checkpointCount = solr.getCount(
        collectionName,
        "*:*",
        String.format("+({!field f=state_s}%s) +({!field f=targetPhase_s}%s)",
            Checkpoint.class.getSimpleName(), phase.getName())
    );
    final Instant end = Instant.now();
    logger.info("checkpoint items from last job: [{}], took: [{}]ms", checkpointCount, Duration.between(start, end).toMillis());
    return checkpointCount;
  }

  /**
   * The proxy pages through the results, and each raw map is converted to a store item and passed
   * to the consumer one at a time.
   */
  private void query(final String query, final String fq, final Consumer<ConnectorStoreItem> consumer) {
    solr.doPageableQuery(
        collectionName,
        query,
        fq,
        m -> consumer.accept(mapper.fromMapDocument(m))
    );
  }

  @Override
  public void queryInitialItems(final Phase phase, final ConnectorJob job, ConnectorDataStore.PhaseRunner.FetchQueryMode queryMode, final Consumer<ConnectorStoreItem> consumer) {
    final List<String> conditions = buildQueryConditions(phase, job, queryMode);

    // Every condition starts with + or -, so joining them with spaces gives one filter of required
    // and prohibited clauses.
    query(
        "*:*",
        String.join(" ", conditions),
        consumer
    );
  }

  @Override
  public List<ConnectorStoreItem> queryUnprocessedItems(final List<String> ids) {
    return solr.getByIds(collectionName, ids)
        .stream()
        .map(mapper::fromMapDocument)
        .collect(Collectors.toList());
  }

  @Override
  public long getUnprocessedCount(final Phase phase, final ConnectorJob job) {
    final Instant start = Instant.now();
    // find anything from the current job, that isn't from the current block
    final String fq = String.join(
        " ",
        String.format("+({!field f=state_s}%s)", FetchInput.class.getSimpleName()),
        String.format("+({!field f=targetPhase_s}%s)", phase.getName()),
        String.format("+({!field f=jobId_s}%s)", job.getId()),
        String.format("-({!field f=blockId_s}%s)", job.getBlockId())
    );

    long unprocessedCount = solr.getCount(collectionName, "*:*", fq);

    final Instant end = Instant.now();
    logger.info(
        "last unprocessed items count: [{}], took: [{}]ms",
        unprocessedCount,
        Duration.between(start, end).toMillis()
    );

    return unprocessedCount;
  }

  @Override
  public ConnectorStoreItem getById(final String key) {
    try {
      // An absent id gives null, so only a failed read throws.
      final List<Map<String, Object>> docs = solr.getByIds(collectionName, Lists.newArrayList(key));
      return docs.isEmpty() ? null : mapper.fromMapDocument(docs.get(0));
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException("Problem while attempting to fetch document: " + key, e);
    }
  }

  @Override
  public ConnectorDataStore.PhaseRunner.FetchQueryMode resolveQueryMode(Phase phase, ConnectorJob job) {
    try {
      // Modes are checked in priority order: any incomplete item gives INCOMPLETE; otherwise
      // checkpoints are counted. For example, 0 incomplete and 5 checkpoints give CHECKPOINT, and
      // 0 and 0 give DEFAULT.
      long incompleteItems = getIncompleteCount(phase, job);
      ConnectorDataStore.PhaseRunner.FetchQueryMode queryMode;
      if (incompleteItems == 0) {
        long checkpointCount = getCheckpointCount(phase);

        if (checkpointCount == 0) {
          queryMode = ConnectorDataStore.PhaseRunner.FetchQueryMode.DEFAULT;
        } else {
          queryMode = ConnectorDataStore.PhaseRunner.FetchQueryMode.CHECKPOINT;
        }
      } else {
        queryMode = ConnectorDataStore.PhaseRunner.FetchQueryMode.INCOMPLETE;
      }
      return queryMode;
    } catch (Exception e) {
      // Failures from either count are logged, then rethrown unchanged if unchecked or wrapped if
      // checked.
      logger.error("Problem starting: ", e);
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    // Committing on close makes the batched updates visible to later searches.
    solr.commit(collectionName);
  }

  public void putAll(final Collection<ConnectorStoreItem> entries) {
    // Each item becomes an UPDATE wrapper keyed by its own id, so putAll gets the same
    // availability check and batching as update.
    update(
        entries
            .stream()
            .map((i) -> new StoreItemWrapper(i.id, StoreItemWrapper.STORE_ACTION.UPDATE, i))
            .collect(Collectors.toList())
    );
  }

  public void removeAll(final Collection<String> keys) {
    // Once the collection is marked unavailable, deletes return silently without contacting Solr.
    if (!collectionAvailable.get()) {
      logger.info("Aborting deleteAll because collection={} is no longer available.", collectionName);
      return;
    }

    try {
      if (keys == ALL) {
        solr.deleteAll(collectionName);
      } else {
        solr.delete(collectionName, keys.stream().map(String::valueOf).collect(Collectors.toList()));
      }
    } catch (final Exception e) {
      // check if the collection no longer exists, maybe it was not available from the start?
      if (fusionCollections.collectionExists(collectionName)) {
        // The collection still exists, so the failure is real: unchecked exceptions propagate
        // directly and others are wrapped.
        Throwables.propagateIfPossible(e);
        throw new RuntimeException(e);
      } else {
        // The collection is gone, so the error is swallowed and later writes are skipped.
        collectionAvailable.set(false);
        logger.info("Aborting deleteAll because collection={} is no longer available.", collectionName);
      }
    }
  }

  @Override
  public void update(Collection<StoreItemWrapper> items) {
    if (!collectionAvailable.get()) {
      logger.info("Aborting update because collection={} is no longer available.", collectionName);
      return;
    }

    try {
      final FusionSolrUpdateRequest updateRequest = new FusionSolrUpdateRequest();
      // Inside the lambda, return only ends handling of the current item, so the loop goes on.
      // DELETE items delete by id, UPDATE items with no store item are skipped, and any other
      // action is logged and ignored.
      items.stream().forEach(wrapper -> {
        logger.trace("Updating item: {} - {}", wrapper.getId(), wrapper.getAction());
        switch (wrapper.getAction()) {
          case DELETE:
            updateRequest.delete(wrapper.getId());
            return;
          case UPDATE:
            if (wrapper.getStoreItem() == null) {
              logger.warn("No ConnectorStoreItem provided to update, skipping item");
              return;
            }
            updateRequest.add(mapper.toMapDocument(wrapper.getId(), wrapper.getStoreItem()));
            return;
          default:
            logger.warn("Invalid action: [{}], for item: [{}]", wrapper.getAction(), wrapper.getId());
            return;
        }
      });

      // send update
      try {
        // The whole batch goes to Solr in one request.
        solr.update(collectionName, updateRequest);
      } catch (final Exception e) {
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException("Problem adding documents", e);
      }
    } catch (final Exception e) {
      // This also catches the wrapped send failure: it is rethrown if the collection exists, and
      // otherwise the backend is marked unavailable and the error only logged.
      if (fusionCollections.collectionExists(collectionName)) {
        throw e;
      } else {
        collectionAvailable.set(false);
        logger.error("Aborting update because collection={} is no longer available.", collectionName, e);
      }
    }
  }

  private List<String> buildQueryConditions(final Phase phase,
                                            final ConnectorJob job,
                                            final ConnectorDataStore.PhaseRunner.FetchQueryMode queryMode) {
    // defaults
    boolean fetchOnlyNewItems = false;
    // Without a RecrawlConfig, errored items are fetched again and items from earlier jobs are
    // included.
    boolean refetchErrors = true;

    final ConnectorPluginProperties props = connectorConfig.properties();
    if (props instanceof RecrawlConfig) {
      final RecrawlConfig.Properties recrawlProps = ((RecrawlConfig) props).recrawlProperties();
      fetchOnlyNewItems = recrawlProps.fetchOnlyNewItems();
      refetchErrors = recrawlProps.recrawlErrors();
    }

    // Every mode requires the phase to match.
    final List<String> conditions = Lists.newArrayList(
        String.format("+({!field f=targetPhase_s}%s)", phase.getName())
    );

    final List<String> types = Lists.newArrayList();
    // CHECKPOINT resumes from Skip and Checkpoint items, plus errors when enabled, leaving out
    // transient items. With refetchErrors true it adds "+({!terms
    // f=state_s}Skip,Checkpoint,Error)".
    if (queryMode.equals(ConnectorDataStore.PhaseRunner.FetchQueryMode.CHECKPOINT)) {
      types.addAll(Lists.newArrayList(Skip.class.getSimpleName(), Checkpoint.class.getSimpleName()));
      if (refetchErrors) {
        // Error is fully qualified because the simple name would otherwise resolve to
        // java.lang.Error.
        types.add(com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.class.getSimpleName());
      }
      final String typeConditions = String.join(",", types);
      conditions.add("+(" + String.format("{!terms f=state_s}%s", typeConditions) + ")");
      conditions.add("-({!field f=isTransient_b}true)");
    } else if (queryMode.equals(ConnectorDataStore.PhaseRunner.FetchQueryMode.INCOMPLETE)) {
      // INCOMPLETE takes only FetchInput items not in the previous block, the same set
      // getIncompleteCount counted, and does not exclude transient items.
      conditions.add(
          String.format("+({!field f=state_s}%s) -({!field f=blockId_s}%s)", FetchInput.class.getSimpleName(), job.getPreviousBlockId())
      );
    } else {
      // DEFAULT takes FetchInput, Document, Skip and AccessControlItem items, plus Error when
      // enabled, again leaving out transient ones.
      types.addAll(
          Lists.newArrayList(
              FetchInput.class.getSimpleName(),
              Document.class.getSimpleName(),
              Skip.class.getSimpleName(),
              AccessControlItem.class.getSimpleName())
      );

      if (refetchErrors) {
        types.add(com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.class.getSimpleName());
      }

      final String typeConditions = String.join(",", types);
      conditions.add("+(" + String.format("{!terms f=state_s}%s", typeConditions) + ")");
      conditions.add("-({!field f=isTransient_b}true)");
    }

    // Adds a required match on the current job id to whichever mode was chosen.
    if (fetchOnlyNewItems) {
      conditions.add(
          String.format("+({!field f=jobId_s}%s)", job.getId())
      );
    }

    logger.debug("query conditions: {}", conditions);
    return conditions;
  }

  @Override
  public void getTransientItemsToRemove(final long jobStartTime, final boolean purgeStrayItems, final Consumer<List<Map<String, Object>>> consumer) {
    final String fq;
    if (purgeStrayItems) {
      // Stray purge selects items last modified at or before the job start, because the range is
      // inclusive. For example, jobStartTime 1000 matches modifiedAt_l 1000 but not 1001.
      fq = String.format("+(%s:[* TO %s])", "modifiedAt_l", jobStartTime);
    } else {
      // Otherwise it selects transient items whose state is not FetchInput, Skip or Error.
      fq = String.format("+({!field f=%s}true) -({!terms f=%s}FetchInput,Skip,Error)", "isTransient_b", "state_s");
    }

    logger.debug("Get list of transient items to remove {}", fq);
    // This is necessary to ensure any updates that have been recently received are visible
    solr.commit(collectionName);

    // Matching documents are passed on as raw maps, one list per page, without conversion to store
    // items.
    solr.doPageableQueryList(collectionName, "*:*", fq, m -> consumer.accept(m));
  }
}
