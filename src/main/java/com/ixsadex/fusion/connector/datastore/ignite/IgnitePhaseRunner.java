/*
 * Stores connector fetch results for one phase in an Ignite cache keyed by item id, and feeds that
 * phase's pending FetchInputs into a blocking output queue. start() counts incomplete items and
 * checkpoints to pick a query mode, then builds a continuous query whose initial SQL selects the
 * stored items to re-fetch. run() opens that query under the circuit breaker, enqueues each
 * initial match, releases the starting latch, and then waits until stop(params) releases the
 * stopping latch. add() writes each emitted result through a serializable entry processor and
 * raises unProcessedItems for real changes, while the local listener emits newly created
 * FetchInputs and lowers that counter once per cache event.
 */
package com.ixsadex.fusion.connector.datastore.ignite;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.datastore.ignite.model.IgniteFetchItem;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RecrawlConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlCandidate;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.metrics.Metrics;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitResult;
import com.ixsadex.fusion.connector.plugin.ext.state.AbstractStatefulService;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.event.CacheEntryEvent;
import javax.cache.event.EventType;
import javax.cache.processor.MutableEntry;

import net.jodah.failsafe.CircuitBreaker;
import net.jodah.failsafe.Failsafe;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.apache.ignite.cache.query.ContinuousQuery;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cache.query.SqlQuery;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PhaseRunner backed by Apache Ignite.
 */
public class IgnitePhaseRunner extends
    AbstractStatefulService<StartParams, Void, StopParams, Void> implements ConnectorDataStore.PhaseRunner {

  private static final Logger logger = LogManager.getLogger(IgnitePhaseRunner.class);
  // ignite members
  private final IgniteCache<String, IgniteFetchItem> items;
  // The phase this runner handles
  private final Phase phase;
  // Output queue to send FetchInput objects into
  private final BlockingQueue<InputItem> output;
  private final ConnectorConfig connectorConfig;
  private final ConnectorJob job;
  private final Metrics metrics;
  // Fault tolerance
  private final CircuitBreaker circuitBreaker;
  /**
   * Built by setupContinousQuery during start() and opened in run(); it stays null until start()
   * has run.
   */
  private ContinuousQuery<String, IgniteFetchItem> continousQuery;
  /**
   * Kept so the private stop() can close it; it is null if run() never opened the query.
   */
  private QueryCursor<Cache.Entry<String, IgniteFetchItem>> initialQueryCursor;
  /**
   * Raised in add() for each insert, update or delete outcome, and lowered once for each event
   * handled by the local listener.
   */
  private final AtomicLong unProcessedItems;
  /**
   * Counts results of the accepted content types passed to add(), before the cache write is
   * attempted.
   */
  private final AtomicLong receivedCount = new AtomicLong();
  /**
   * Counts FetchInputs the local listener forwarded to the output queue.
   */
  private final AtomicLong emittedCount = new AtomicLong();
  /**
   * Released by the first item of the initial query, or in the finally block when that query ends
   * or fails, so awaitStarting cannot wait past the initial load.
   */
  private final CountDownLatch startingLatch = new CountDownLatch(1);
  /**
   * Epoch milliseconds of the latest activity, set by checkIn() from run(), add() and the
   * listener.
   */
  private final AtomicLong lastCheckinTime = new AtomicLong();

  public IgnitePhaseRunner(
      BlockingQueue<InputItem> output,
      Phase phase,
      ConnectorConfig connectorConfig,
      ConnectorJob job,
      IgniteCache<String, IgniteFetchItem> items,
      CircuitBreaker circuitBreaker) {
    // The superclass hands each callback the service instance, so every lambda casts it back to
    // reach the private start(), run() and stop() overloads.
    super(
        IgnitePhaseRunner.class.getSimpleName(),
        self -> ((IgnitePhaseRunner) self).start(),
        self -> ((IgnitePhaseRunner) self).run(),
        self -> ((IgnitePhaseRunner) self).stop()
    );
    this.metrics = job.getMetrics();

    this.output = output;
    this.phase = phase;

    this.connectorConfig = connectorConfig;
    this.job = job;

    this.items = items;
    this.unProcessedItems = new AtomicLong();
    this.circuitBreaker = circuitBreaker;
  }

  /**
   * Chosen once in start(); it decides which state or block filter the initial query adds.
   */
  enum FetchQueryMode {
    DEFAULT, // we need to fetch fetchInput, documents, and skipped items
    CHECKPOINT, // we need to fetch all skipped items, and checkpoints
    INCOMPLETE // we need to fetch all incompleted items (those whose block differs from the previous block)
  }

  public Phase getPhase() {
    return phase;
  }

  /**
   * Non-zero means writes made through add() whose cache events the listener has not yet handled.
   */
  public long getUnprocessedCount() {
    return unProcessedItems.get();
  }

  private void run() {
    logger.info("Starting initialQuery");
    Failsafe
        .with(circuitBreaker)
        .get(() -> {
          // Querying the cache with the continuous query both runs its initial SQL, whose results
          // this cursor iterates, and registers the local listener for later changes.
          initialQueryCursor = items.query(continousQuery);
          try {
            long loadedFromStoreCount = 0;
            for (Cache.Entry<String, IgniteFetchItem> cacheEntry : initialQueryCursor) {
              checkIn();
              // Spins on a non-blocking offer until the queue accepts the item, the service stops,
              // or the thread is interrupted.
              while (isRunning() && !Thread.currentThread().isInterrupted()) {
                if (output.offer(cacheEntry.getValue().fetchInput)) {
                  break;
                }
              }
              loadedFromStoreCount++;
              logger.trace("Enqueued {} -> {}", cacheEntry.getValue().state,
                  cacheEntry.getValue().fetchInput.getId());
              // Only the first count-down has an effect, because the latch starts at one; waiters
              // are released as soon as data begins to flow.
              startingLatch.countDown();
            }
            logger.info("Enqueued {} items from the db-store", loadedFromStoreCount);
          } catch (Exception ex) {
            logger.warn("Problem running initial query", ex);
            // Rethrowing lets Failsafe record the failure against the circuit breaker.
            throw new RuntimeException(ex);
          } finally {
            // Also releases the latch when the query returns nothing or throws, so awaitStarting
            // does not wait for its full timeout.
            startingLatch.countDown();
          }
          logger.info("Done running initialQuery");
          return null;
        });
    try {
      // Keeps the run callback alive, with the continuous query registered, until stop(params)
      // counts this latch down.
      stoppingLatch.await();
    } catch (InterruptedException e) {
      logger.debug("stoppingLatch interrupted");
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Example: with 0 incomplete items and 3 stored checkpoints the mode is CHECKPOINT; with 5
   * incomplete items the checkpoint count is not queried at all and the mode is INCOMPLETE.
   */
  private void start() {
    FetchQueryMode queryMode;
    // incomplete items take precedence, then checkpoints, otherwise the default mode
    long incompleteItems = getIncompleteItems();
    if (incompleteItems == 0) {
      long checkpointCount = getCheckpointCount();
      if (checkpointCount == 0) {
        queryMode = FetchQueryMode.DEFAULT;
      } else {
        queryMode = FetchQueryMode.CHECKPOINT;
      }
    } else {
      queryMode = FetchQueryMode.INCOMPLETE;
    }
    // setup the continuous query
    setupContinousQuery(queryMode);
  }

  /**
   * Throws TimeoutException if the initial query has neither produced an item nor finished within
   * the given time; on interrupt it restores the flag and rethrows unchecked.
   */
  public void awaitStarting(long time, TimeUnit timeUnit) throws TimeoutException {
    try {
      if (!startingLatch.await(time, timeUnit)) {
        throw new TimeoutException();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  /**
   * Released only by stop(params); run() blocks on it after the initial load.
   */
  CountDownLatch stoppingLatch = new CountDownLatch(1);

  @Override
  public void stop(StopParams params) {
    // Counting down before the superclass stop lets run() return instead of staying blocked.
    stoppingLatch.countDown();
    super.stop(params);
  }

  private void stop() {
    if (initialQueryCursor != null) {
      // Closing an Ignite continuous-query cursor also deregisters its listener, so no further
      // cache events reach this runner.
      initialQueryCursor.close();
      logger.debug("initialQueryCursor closed");
    }
  }

  /**
   * Entry point for processed results: the checks and captured values below are all taken before
   * the cache write, and only writes that change the store raise unProcessedItems.
   */
  public void add(EmitResult result) {
    final Identifiable item = result.getFinalValue();

    // ACL candidates are not stored; only their FetchInput is forwarded to the output queue
    if (item instanceof AccessControlCandidate) {
      // The candidate itself is never stored; the first FetchInput among the result's items is
      // queued with add(), which throws if the queue has no free capacity.
      final Optional<Identifiable> candidateInput = result.getResults().stream()
          .filter(r -> r instanceof FetchInput)
          .findFirst();
      if (candidateInput.isPresent()) {
        output.add((FetchInput) candidateInput.get());
      }
      return;
    } else if (!(item instanceof FetchInput)
        && !(item instanceof Document)
        && !(item instanceof com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error)
        && !(item instanceof Skip)
        && !(item instanceof Delete)
        && !(item instanceof Checkpoint)
        && !(item instanceof FetchResult)) {
      // Any other result type is ignored and counts toward neither receivedCount nor
      // unProcessedItems.
      return;
    }
    receivedCount.incrementAndGet();
    logger.debug("Received result");

    // These values are copied into final locals because the entry processor below is serialized
    // and run by Ignite on the node that owns the key, not on this instance.
    final String jobId = job.getId();
    final String itemId = item.getId();
    final String typeName = item.getClass().getSimpleName();
    final String blockId = job.getBlockId();

    // The id is the cache key, so a null or empty id cannot be stored and fails the call.
    if (Strings.isNullOrEmpty(itemId)) {
      logger.warn("Item ID must not be null: {}", item);
      throw new RuntimeException("Item ID must not be null: " + item);
    }
    if (item instanceof FetchInput) {
      if (Strings.isNullOrEmpty(((FetchInput) item).getTargetPhase())) {
        throw new RuntimeException("FetchInputs must have a valid targetPhase");
      }
    }

    final String phaseName = phase.getName();
    // The gRPC context is captured here so Logging.call can restore it on the thread that runs the
    // entry processor.
    final io.grpc.Context ctx = io.grpc.Context.current();

    final InvokeResult invokeResult = Failsafe
        .with(circuitBreaker)
        .get(() -> {
            try {
              // The intersection cast makes the lambda Serializable, which Ignite needs in order
              // to ship it to the key's owner.
              return items.invoke(itemId, (CacheEntryProcessor<String, IgniteFetchItem, InvokeResult> & Serializable)
                  (final MutableEntry<String, IgniteFetchItem> entry, final Object... args) -> {
                    try {
                      return Logging.call(
                          ctx,
                          () -> {
                            try {
                              checkIn();
                              // this only for logging, we attach more information to the log message.
                              final String msg;
                              if (item instanceof com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error) {
                                msg = String.format("%s: '%s' -> [%s]", typeName.toUpperCase(),
                                    ((com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error) item)
                                        .getError(), itemId);
                              } else if (item instanceof Skip) {
                                msg = String.format("%s: %s -> [%s]", typeName.toUpperCase(),
                                    ((Skip) item).getConditions(), itemId);
                              } else {
                                msg = String.format("%s -> [%s]", typeName.toUpperCase(), itemId);
                              }
                              // An existing entry goes through the update rules; a missing one is
                              // inserted, except for the two types filtered out below.
                              if (entry.exists()) {
                                logger.info("update: {}", msg);
                                return handleItemUpdate(phaseName, item, jobId, itemId, typeName, entry,
                                    blockId);
                              } else {
                                //creating a new document item but never received a fetchInput should be ignored
                                if (item instanceof Document) {
                                  return InvokeResult.NOOP;
                                }
                                //creating a new transient item should be ignored
                                if (item instanceof FetchResult) {
                                  return InvokeResult.NOOP;
                                }
                                logger.info("insert: {}", msg);
                                return handleInsert(phaseName, item, jobId, itemId, entry, blockId);
                              }
                            } catch (Exception ex) {
                              logger.error(
                                  String.format("Problem updating item cache for item: %s", itemId),
                                  ex);
                              throw new RuntimeException(ex);
                            }
                          }
                      );
                    } catch (Exception e) {
                      throw new RuntimeException(e);
                    }
                  });
            } catch (IllegalStateException e) {
              // An IllegalStateException from invoke drops this result as NOOP instead of failing
              // the caller.
              logger.debug("Can not execute item, discarding: [{},{}]", itemId, typeName);
              return InvokeResult.NOOP;
            }
        });
    // Example: an insert or delete adds 1 to the count; a repeated Document from the same job
    // returns DUPLICATE and leaves it unchanged.
    if (!invokeResult.equals(InvokeResult.NOOP) && !invokeResult.equals(InvokeResult.DUPLICATE)) {
      long count = unProcessedItems.incrementAndGet();
      logger.debug("incrementing the unProcessedItems: item-id = {} and count = {}", itemId, count);
    }
  }

  /**
   * Labels for metric names and log states; any event type not listed here maps to null.
   */
  private static Map<EventType, String> cacheEventTypes = com.google.common.collect.ImmutableMap
      .<EventType, String>builder()
      .put(EventType.CREATED, "new")
      .put(EventType.UPDATED, "updated")
      .put(EventType.REMOVED, "deleted")
      .build();

  public long getLastCheckinTime() {
    return lastCheckinTime.get();
  }

  private void checkIn() {
    lastCheckinTime.set(Instant.now().toEpochMilli());
  }

  /**
   * Example in DEFAULT mode with recrawlErrors on and fetchOnlyNewItems off: the args are [phase,
   * FetchInput, Document, Skip, Error] and the WHERE clause is (targetPhase = ?) AND (state = ? OR
   * state = ? OR state = ? OR state = ?). Stored states are class simple names, which is why the
   * types are bound as simple names.
   */
  private void setupContinousQuery(FetchQueryMode fetchQueryMode) {
    // read the recrawl settings, if the connector provides them
    boolean fetchOnlyNewItems = false;
    // When the connector's properties are not a RecrawlConfig, errors are re-fetched and items
    // from any job qualify.
    boolean refetchErrors = true; // by default refetch errors is true
    final ConnectorPluginProperties props = connectorConfig.properties();
    if (props instanceof RecrawlConfig) {
      final RecrawlConfig.Properties recrawlProps = ((RecrawlConfig) props).recrawlProperties();
      fetchOnlyNewItems = recrawlProps.fetchOnlyNewItems();
      refetchErrors = recrawlProps.recrawlErrors();
    }

    // query args
    final List<Object> queryArgs = Lists.newArrayList();
    // query conditions
    final List<String> conditions = Lists.newArrayList("(IgniteFetchItem.targetPhase = ?)");
    // add the initial value
    queryArgs.add(phase.getName());

    // state sql
    final List<String> types = Lists.newArrayList();
    if (fetchQueryMode.equals(FetchQueryMode.CHECKPOINT)) {
      types.addAll(Lists.newArrayList(Skip.class.getSimpleName(), Checkpoint.class.getSimpleName()));
      if (refetchErrors) {
        types.add(com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.class.getSimpleName());
      }

      // One placeholder per type; queryArgs.addAll binds the type names in the same order.
      String typeConditions = types.stream().map(type -> "IgniteFetchItem.state = ?")
          .collect(Collectors.joining(" OR "));
      conditions.add("(" + typeConditions + ")");
      queryArgs.addAll(types);
    } else if (fetchQueryMode.equals(FetchQueryMode.INCOMPLETE)) {
      // Matches every state whose block differs from the previous job's block, with no state
      // filter.
      conditions.add("(IgniteFetchItem.blockId != ?)");
      queryArgs.add(job.getPreviousBlockId());
    }
    else {
      types.addAll(Lists.newArrayList(FetchInput.class.getSimpleName(), Document.class.getSimpleName(), Skip.class.getSimpleName()));
      if (refetchErrors) {
        types.add(com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.class
            .getSimpleName());
      }

      String typeConditions = types.stream().map(type -> "IgniteFetchItem.state = ?")
          .collect(Collectors.joining(" OR "));
      conditions.add("(" + typeConditions + ")");
      queryArgs.addAll(types);
    }

    // only items from the current job
    if (fetchOnlyNewItems) {
      // curr-job-id needs to match
      conditions.add("(IgniteFetchItem.jobId = ?)");
      // Added last, so this argument lines up with the final placeholder of the joined conditions.
      queryArgs.add(job.getId());
    }
    // build the conditions
    final StringJoiner conditionsJoiner = new StringJoiner(" AND ");
    conditions.forEach(conditionsJoiner::add);
    final String sql = "SELECT * FROM IgniteFetchItem WHERE " + conditionsJoiner.toString()
        + " ORDER BY RAND()";
    logger.debug("initialQuery: {}", sql);
    logger.debug("initialQueryArgs: {}", queryArgs);
    final SqlQuery<String, IgniteFetchItem> initialQuery = new SqlQuery<>(IgniteFetchItem.class,
        sql);
    // Argument order must follow placeholder order: the phase first, then the mode's values, then
    // the job id if present.
    initialQuery.setArgs(queryArgs.toArray());

    final ContinuousQuery<String, IgniteFetchItem> qry = new ContinuousQuery<>();
    initialQuery.setDistributedJoins(
        false); // no distributed joins, the data is expected to be colocated
    qry.setInitialQuery(initialQuery);

    // The context is captured so each listener batch logs under the same gRPC context as start().
    final io.grpc.Context ctx = io.grpc.Context.current();
    final Consumer<Iterable<CacheEntryEvent<? extends String, ? extends IgniteFetchItem>>> localChangeHandler =
        evts -> Failsafe
            .with(circuitBreaker)
            .run(() ->
                Logging.run(ctx, () -> {
                  for (CacheEntryEvent<? extends String, ? extends IgniteFetchItem> e : evts) {
                    try {
                      checkIn();
                      // stats of the message that are incoming from local node
                      final String metricSuffix;
                      // The metric suffix is the skip or fail label plus the item's conditions,
                      // and otherwise the event type label such as "new".
                      if (e.getValue() != null && e.getValue().state
                          .equals(Skip.class.getSimpleName())) {
                        metricSuffix = "skip" + e.getValue().getSkipConditions();
                      } else if (e.getValue() != null && e.getValue().state
                          .equals(com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.class
                              .getSimpleName())) {
                        metricSuffix = "fail" + e.getValue().getErrorConditions();
                      } else {
                        metricSuffix = cacheEventTypes.get(e.getEventType());
                      }
                      Logging.run(
                          Logging.with("state", metricSuffix, "item", e.getKey()),
                          () -> logger.debug("Item received")
                      );

                      logger.debug("Emitting message from DB: {} -> {} -> {}",
                          e.getEventType(),
                          e.getValue() == null ? null : e.getValue().state,
                          e.getKey()
                      );

                      // A null value only counts a removal under "store.deleted"; nothing is
                      // emitted for it.
                      if (e.getValue() == null) {
                        logger.debug("Got a null cache item for [{}]", e.getKey());
                        if (e.getEventType().equals(EventType.REMOVED)) {
                          metrics.counterInc("store." + cacheEventTypes.get(e.getEventType()));
                        }
                        continue;
                      }

                      logger.debug("Item state change: {} -> {} -> {}",
                          e.getEventType(),
                          e.getValue() == null ? null : e.getValue().state,
                          e.getKey()
                      );

                      // Only creations and updates are counted and considered for emission; other
                      // event types stop here.
                      if (!e.getEventType().equals(EventType.CREATED)
                          && !e.getEventType().equals(EventType.UPDATED)) {
                        continue;
                      }

                      metrics.counterInc("store." + metricSuffix);

                      final String state = e.getValue().state;
                      final FetchInput fetchInput = e.getValue().fetchInput;

                      // A FetchInput is emitted only when it is first created; updates to an entry
                      // in the FetchInput state are not emitted again.
                      boolean isValidEmittableType = FetchInput.class.getSimpleName()
                          .equals(state) && !e.getEventType().equals(EventType.UPDATED);

                      if (fetchInput == null) {
                        continue;
                      }

                      final boolean itemIsInCurrentPhase = this.phase.getName()
                          .equals(fetchInput.getTargetPhase());

                      logger.debug(
                          "Local callback result - FetchInput = {}, Phase={}, State={}",
                          fetchInput,
                          phase.getName(),
                          state
                      );
                      // Items targeting another phase are only logged; another runner handles
                      // them.
                      if (itemIsInCurrentPhase && isValidEmittableType) {
                        // retry with a short timeout so this stops once the service is no longer running
                        while (isRunning()) {
                          // The short timed offer lets the loop notice isRunning() turning false
                          // instead of blocking indefinitely.
                          if (output.offer(fetchInput, 5, TimeUnit.MILLISECONDS)) {
                            break;// break from the while loop
                          }
                        }
                        metrics.counterInc("store.emit");
                        emittedCount.incrementAndGet();
                      } else {
                        logger.debug("Non-FetchInput / in-fetcherDescriptor CREATED message: {}",
                            e.getValue());
                      }
                    } catch (Exception e1) {
                      logger.error("Error while handling local event", e1);
                    } finally {
                      checkIn();
                      // The finally block also runs for every continue above, so each event lowers
                      // the counter exactly once.
                      long count = unProcessedItems.decrementAndGet();
                      logger.debug("fetcherDescriptor {} - decrementing unProcessedItems={}", phase.getName(), count);
                    }
                  }
                })
            );

    // Wraps the handler as the query's local listener, which runs on this node for matching cache
    // changes.
    qry.setLocalListener(new CacheEntryListener<>(localChangeHandler));
    this.continousQuery = qry;
  }


  /**
   * add() treats NOOP and DUPLICATE as no change; every other value raises unProcessedItems.
   */
  enum InvokeResult {
    INSERT_IN_PHASE,
    INSERT_OTHER_PHASE,
    NOOP,
    DUPLICATE,
    UPDATE_IN_PHASE,
    UPDATE_IN_OTHER_PHASE,
    DELETE
  }

  /**
   * Runs inside the entry processor for a missing key: a Skip is never stored, and any other item
   * becomes a new entry whose state comes from updateState. Only a FetchInput aimed at another
   * phase yields INSERT_OTHER_PHASE.
   */
  public static InvokeResult handleInsert(String currentPhase, Identifiable item, String jobId,
      String itemId, MutableEntry<String, IgniteFetchItem> entry, String blockId) {
    IgniteFetchItem igniteFetchItem = new IgniteFetchItem(itemId, jobId);
    if (item instanceof Skip) {
      return InvokeResult.NOOP;
    }
    igniteFetchItem.updateState(item);
    if (igniteFetchItem.isTransient) {
      logger.debug("transient item: [{}]", itemId);
    }
    entry.setValue(igniteFetchItem);

    if (item instanceof FetchInput) {
      if (currentPhase.equals(((FetchInput) item).getTargetPhase())) {
        return InvokeResult.INSERT_IN_PHASE;
      } else {
        return InvokeResult.INSERT_OTHER_PHASE;
      }
    } else {
      return InvokeResult.INSERT_IN_PHASE;
    }

  }

  /**
   * Runs inside the entry processor for an existing key, with checks applied in order. Example: a
   * stored Document from job A plus an incoming Document from job A gives DUPLICATE; the same
   * Document from job B copies the entry under job B and updates its state.
   */
  public static InvokeResult handleItemUpdate(String currentPhase, Identifiable item, String jobId,
      String itemId, String typeName, MutableEntry<String, IgniteFetchItem> entry, String blockId) {
    IgniteFetchItem entryValue = entry.getValue();

    // item type + job id in the store, are the same as current incoming message
    // ignore the update by returning the duplicate result.
    if (jobId.equals(entry.getValue().getJobId()) && typeName.equals(entry.getValue().state)) {
      logger.debug("Not adding item to cache - same jobId and type");
      return InvokeResult.DUPLICATE;
    }

    // Document(s), Error(s), Skip(s), Transient(s), will be deleted by a Delete item
    if (item instanceof Delete) {
      // Delete removes the entry whatever state it held, once the duplicate check has passed.
      entry.remove();
      return InvokeResult.DELETE;
    }

    boolean incomingItemIsAFetchInput = item instanceof FetchInput;
    if (incomingItemIsAFetchInput) {
      // A FetchInput for a key that already exists leaves the stored entry untouched.
      return InvokeResult.NOOP;
    }

    // recreating a new item from the stored cache-entry
    IgniteFetchItem igniteFetchItem = new IgniteFetchItem(entry.getValue(), jobId);
    if (item instanceof Skip) {
      // A Skip stamps the current block, so the item stops counting as incomplete relative to the
      // previous block.
      igniteFetchItem.blockId = blockId;
    }
    if (item instanceof FetchResult) {
      // Transient entries are removed once their FetchResult arrives, rather than being updated.
      if (entry.getValue().isTransient) {
        logger.debug("removing transient item: [{}]", itemId);
        entry.remove();
        return InvokeResult.DELETE;
      }
      // For non-transient entries the stored state is kept and the current block stamped before
      // updateState applies the result.
      igniteFetchItem.state = entry.getValue().state;
      igniteFetchItem.blockId = blockId;
    }
    igniteFetchItem.updateState(item);
    entry.setValue(igniteFetchItem);
    return InvokeResult.UPDATE_IN_PHASE;
  }

  /**
   * Counts this phase's items whose block differs from the previous job's block; start() picks
   * INCOMPLETE mode whenever this count is non-zero.
   */
  private long getIncompleteItems() {
    // @formatter:off
    SqlFieldsQuery incompleteItemQuery = new SqlFieldsQuery("SELECT COUNT(*) FROM IgniteFetchItem WHERE (IgniteFetchItem.targetPhase = ?) AND (IgniteFetchItem.blockId != ?)");
    // @formatter:on
    incompleteItemQuery.setArgs(phase.getName(), job.getPreviousBlockId());
    logger.info("Query for incomplete items: [{}]", incompleteItemQuery);
    Instant start = Instant.now();
    FieldsQueryCursor<List<?>> countResult = items.query(new SqlFieldsQuery(incompleteItemQuery));
    Instant end = Instant.now();
    List<List<?>> result = countResult.getAll();
    long incompleteCount = 0;
    if (!result.isEmpty()) {
      // COUNT(*) comes back as a long in the first cell of the first row; an empty result leaves
      // the count at 0.
      incompleteCount = (long) result.get(0).get(0);
    }
    logger.info("incomplete items: [{}], took: [{}]ms", incompleteCount,
        Duration.between(start, end).toMillis());
    return incompleteCount;
  }

  /**
   * Counts this phase's stored Checkpoint items, which start() consults only when no incomplete
   * items exist.
   */
  private long getCheckpointCount() {
    // @formatter:off
    SqlFieldsQuery modeQuery = new SqlFieldsQuery("SELECT COUNT(*) FROM IgniteFetchItem WHERE (IgniteFetchItem.state  = ?) AND (IgniteFetchItem.targetPhase = ?)");
    // @formatter:on
    modeQuery.setArgs(Checkpoint.class.getSimpleName(), phase.getName());
    Instant start = Instant.now();
    FieldsQueryCursor<List<?>> countResult = items.query(new SqlFieldsQuery(modeQuery));
    Instant end = Instant.now();
    List<List<?>> result = countResult.getAll();
    long checkpointCount = 0;
    if (!result.isEmpty()) {
      // As above, the single COUNT cell is cast to long, and an empty result means no checkpoints.
      checkpointCount = (long) result.get(0).get(0);
    }
    logger.info("checkpoint items: [{}], took: [{}]ms", checkpointCount,
        Duration.between(start, end).toMillis());
    return checkpointCount;
  }
}
