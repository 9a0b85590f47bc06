/*
 * Persists and routes the results of one connector phase through a data store, keying every item
 * by target phase and item id. On startup it replays items left from a previous run onto the
 * output queue. After that, add() turns each incoming result into an insert, update, delete or
 * no-op decision, guarded by a per-key lock, two bloom filters and a store-backed loading cache.
 * Decisions become ActiveItems on the itemsToPersist queue, which four scheduled saveItemUpdates
 * workers drain in batches into the store backend. Keys of saved FetchInputs go onto
 * processableFetchInputIds, from which four enqueueNewlySavedItemsForProcessing workers put the
 * inputs targeting this phase onto the output queue; a shared circuit breaker pauses the save
 * workers after store failures.
 */
package com.ixsadex.fusion.connector.datastore;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Striped;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitResult;
import com.ixsadex.fusion.connector.plugin.ext.state.AbstractStatefulService;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorStoreItem;
import com.ixsadex.fusion.connector.plugin.ext.store.StoreItemWrapper;

import io.grpc.Context;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jodah.failsafe.CircuitBreaker;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle hooks: startup launches the store workers and the loader, run waits until stop or a
 * loader failure, and shutdown stops the executors and closes the backend. Callers feed results
 * through add() and use awaitStarting() before relying on the output queue.
 */
public class DefaultPhaseRunner extends AbstractStatefulService<StartParams, Void, StopParams, Void> implements ConnectorDataStore.PhaseRunner {

    /**
     * Outcome of deciding what to do with one item. handleInsert and handleItemUpdate choose among
     * the INSERT, UPDATE_IN_PHASE, DELETE, DONE, DUPLICATE and NOOP values, and LOADED marks
     * entries filled from the store. saveItemUpdates writes the insert, update and DONE values as
     * store updates and DELETE as a delete; any other value is left out of the write batch.
     */
    static enum ProcessingStatus {
        INSERT_IN_PHASE,
        INSERT_OTHER_PHASE,
        NOOP,
        DUPLICATE,
        UPDATE_IN_PHASE,
        UPDATE_IN_OTHER_PHASE,
        DELETE,
        LOADED,
        DONE;
    }

    /**
     * Status-to-suffix table used by recordMetrics. NOOP, DUPLICATE and LOADED have no entry, so
     * recordMetrics logs a warning and falls back to the lowercased enum name; for example, NOOP
     * becomes "noop".
     */
    private static Map<ProcessingStatus, String> PROCESSING_STATUS_TO_METRIC_NAME = ImmutableMap.<ProcessingStatus, String>builder()
            .put(ProcessingStatus.INSERT_IN_PHASE, "new")
            .put(ProcessingStatus.INSERT_OTHER_PHASE, "new")
            .put(ProcessingStatus.UPDATE_IN_PHASE, "updated")
            .put(ProcessingStatus.UPDATE_IN_OTHER_PHASE, "updated")
            .put(ProcessingStatus.DELETE, "deleted")
            .put(ProcessingStatus.DONE, "updated")
            .build();

    private static final Logger logger = LoggerFactory.getLogger(DefaultPhaseRunner.class);

    /**
     * Upper bound on the number of items one saveItemUpdates run drains and writes in a single
     * storeBackend.update call.
     */
    private static final int STORE_PROCESSOR_BATCH_SIZE = 1000;
    /**
     * Seconds a drain may wait for the batch to fill. With 3 items queued, a run waits up to 5 s
     * for 997 more before writing the ones it has.
     */
    private static final int STORE_PROCESSOR_BATCH_PERIOD_SEC = 5;

    private final Phase phase;
    /**
     * Queue the downstream consumer reads FetchInputs from. The loader and onItemSaved block on
     * put when it is full.
     */
    private final BlockingQueue<InputItem> output;
    private final ConnectorJob job;
    private final MetricRegistry metricRegistry;
    /**
     * Shared by the loader, add() and both kinds of worker. saveItemUpdates records store write
     * failures on it and blocks while it is open.
     */
    private final CircuitBreaker circuitBreaker;
    private final ConnectorDataStore.StoreBackend storeBackend;
    /**
     * Counts operations in progress, not items: each add call, each drained save batch (twice
     * during its write) and each output batch. getUnprocessedCount adds it in so work in flight is
     * seen as unfinished.
     */
    private final AtomicLong unProcessedItems;

    /**
     * Counts results of a recognised type entering add, including results later found to need no
     * work.
     */
    private final AtomicLong receivedCount = new AtomicLong();
    /**
     * Counts the FetchInputs that onItemSaved has put on the output queue.
     */
    private final AtomicLong emittedCount = new AtomicLong();

    /**
     * Released by the loader after the first replayed item reaches the output, or when the loader
     * ends. This means awaitStarting does not wait for the whole replay.
     */
    private final CountDownLatch startingLatch = new CountDownLatch(1);
    /**
     * Epoch milliseconds of the last checkIn. It acts as a heartbeat refreshed by the loader, by
     * add() and by both kinds of worker.
     */
    private final AtomicLong lastCheckinTime = new AtomicLong();

    /* fetchInput id for storeItems that are new or updated. Subject to post-processing (enqueuing to output) */
    private final BlockingQueue<List<String>> processableFetchInputIds = Queues.newArrayBlockingQueue(100_000);
    /**
     * Counted down by stop(). run() returns once this latch and initialLoaderCompleted are both
     * released while the job still reports running.
     */
    private final CountDownLatch stoppingLatch = new CountDownLatch(1);
    /**
     * Released in the loader's finally block, whether the replay succeeded or threw.
     */
    private final CountDownLatch initialLoaderCompleted = new CountDownLatch(1);

    /**
     * Bounded hand-off from add() to the saveItemUpdates workers. With the default capacity of
     * 10,000, a full queue makes add() block on put, which holds producers back while the store
     * lags.
     */
    private final BlockingQueue<ActiveItem> itemsToPersist;
    /**
     * Lets only one of the four save workers drain at a time, so concurrent runs don't each take a
     * fraction of the queue. The other workers wait up to 5 s for the lock and then skip their
     * turn.
     */
    private final Lock drainItemsQueueLock = new ReentrantLock();

    /**
     * Runs the initial loader and its completion callback; shutdown() shuts it down.
     */
    private final ExecutorService newItemsExecutor;
    /**
     * Hosts the eight store workers and the cache statistics logger.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Set by the loader's completion callback when the replay fails. awaitStarting rethrows it,
     * and run() wraps it in a RuntimeException.
     */
    private AtomicReference<Throwable> initialLoaderFailure = new AtomicReference<>();

    /**
     * Used only by the single-key cache load. It allows two retries 5 ms apart, so one store
     * lookup is tried at most three times before the error reaches the caller.
     */
    private final static RetryPolicy cacheRetryPolicy = new RetryPolicy()
            .withMaxRetries(2)
            .withDelay(5, TimeUnit.MILLISECONDS);

    /**
     * Maps an item key to its latest ActiveItem. A key the store does not have is cached as
     * Optional.empty and stays empty until add() or the loader replaces it, or until it is
     * evicted.
     */
    private final LoadingCache<String, Optional<ActiveItem>> processedItemsCache;
    /**
     * Per-key locks that serialise add() for one key. Keys are hashed onto 100,000 stripes, so two
     * different keys can share a lock and wait on each other.
     */
    private final Striped<Lock> itemsLock = Striped.lock(100_000);

    /* To reduce reads on the store, two bloom filters are checked before the cache.
       itemsBloomFilter tracks items marked as processed.
       inputBloomFilter tracks items queued for persistence. */
    private final BloomFilter<String> itemsBloomFilter;
    /**
     * Both filters only gain keys in this code. The code treats a negative answer as proof the key
     * was never put, and rechecks a positive answer against the cache.
     */
    private final BloomFilter<String> inputBloomFilter;
    /**
     * Resolved by the loader from the store backend before the initial query. It is null until
     * then and is exposed through getQueryMode.
     */
    private FetchQueryMode queryMode;

    /**
     * Unit held in the cache and the persistence queue. It carries the item key, the store record
     * (null for DELETE entries) and the status that decides how saveItemUpdates writes it.
     */
    static class ActiveItem {
        private final String key;
        volatile ConnectorStoreItem storeItem;
        volatile ProcessingStatus itemState;

        public ActiveItem(String key, ConnectorStoreItem storeItem, ProcessingStatus itemState) {
            this.key = key;
            this.storeItem = storeItem;
            this.itemState = itemState;
        }

        public String getKey() {
            return key;
        }

        public ConnectorStoreItem getStoreItem() {
            return storeItem;
        }

        public ProcessingStatus getProcessingState() {
            return itemState;
        }
    }

    /**
     * Production constructor. It builds both bloom filters with the same settings, a
     * stats-recording cache of at most 100,000 entries that loads from the store, and a
     * 10,000-slot persistence queue, then delegates to the full constructor.
     */
    public DefaultPhaseRunner(final BlockingQueue<InputItem> output,
                              final Phase phase,
                              final ConnectorConfig connectorConfig,
                              final ConnectorJob job,
                              final ConnectorDataStore.StoreBackend storeBackend,
                              final CircuitBreaker circuitBreaker,
                              final ExecutorService newItemsExecutor,
                              final ScheduledExecutorService scheduledExecutor) {

        this(output, phase, connectorConfig, job, storeBackend, circuitBreaker, newItemsExecutor, scheduledExecutor,
                BloomFilterFactory.expandingBloomFilter(10_000_000, 0.001), BloomFilterFactory.expandingBloomFilter(10_000_000, 0.001),
                CacheBuilder
                        .newBuilder().maximumSize(100_000)
                        .concurrencyLevel(20)
                        .recordStats().build(new CacheLoader<String, Optional<ActiveItem>>() {
                    // Bulk load used by getAll in enqueueNewlySavedItemsForProcessing. It fetches
                    // the requested keys in one query and re-keys each result with buildItemId
                    // from its FetchInput, so a record for FetchInput id x targeting phase p comes
                    // back under "p:x".
                    @Override
                    public Map<String, Optional<ActiveItem>> loadAll(final Iterable<? extends String> keys) throws Exception {
                        try {
                            List<ConnectorStoreItem> results = storeBackend.queryUnprocessedItems(Lists.newArrayList(keys));
                            return results.stream()
                                    .map(item -> (Optional.of(new ActiveItem(DefaultPhaseRunner.buildItemId(item.getFetchInput(), phase), item, ProcessingStatus.LOADED))))
                                    .collect(Collectors.toMap(k -> k.get().getKey(), v -> v));
                        } catch (Exception e) {
                            // Logged and rethrown; nothing is cached for these keys, and the
                            // getAll caller sees the failure.
                            logger.error("Error while attempting to load cache items", e);
                            throw e;
                        }
                    }

                    // Single-key load used by get and getUnchecked. A missing store record yields
                    // Optional.empty, which the cache keeps like any other value.
                    @Override
                    public Optional<ActiveItem> load(final String key) throws Exception {
                        try {
                            return Failsafe.with(cacheRetryPolicy)
                                    .get(() -> {
                                        final ConnectorStoreItem item = storeBackend.getById(key);
                                        if (item == null) {
                                            return (Optional.empty());
                                        }
                                        return (Optional.of(new ActiveItem(DefaultPhaseRunner.buildItemId(item.getFetchInput(), phase), item, ProcessingStatus.LOADED)));

                                    });

                        } catch (Exception e) {
                            // Reached only after the retry policy has given up; the error is
                            // logged and rethrown to the cache caller.
                            logger.error("Error when attempting to load document for cache key: " + key + "'", e);
                            throw e;
                        }
                    }
                })
                , new ArrayBlockingQueue(10000));
    }

    /**
     * Test seam that takes the filters, cache and queue directly. The production constructor
     * passes its own instances here.
     */
    @VisibleForTesting
    public DefaultPhaseRunner(final BlockingQueue<InputItem> output,
                              final Phase phase,
                              final ConnectorConfig connectorConfig,
                              final ConnectorJob job,
                              final ConnectorDataStore.StoreBackend storeBackend,
                              final CircuitBreaker circuitBreaker,
                              final ExecutorService newItemsExecutor,
                              final ScheduledExecutorService scheduledExecutor,
                              final BloomFilter<String> itemsBloomFilter,
                              final BloomFilter<String> inputBloomFilter,
                              final LoadingCache<String, Optional<ActiveItem>> processedItemsCache,
                              final BlockingQueue<ActiveItem> itemsToPersist) {

        // Registers the three lifecycle hooks with the base service, which calls them with this
        // instance.
        super(DefaultPhaseRunner.class.getSimpleName(),
                self -> ((DefaultPhaseRunner) self).startup(),
                self -> ((DefaultPhaseRunner) self).run(),
                self -> ((DefaultPhaseRunner) self).shutdown());

        this.metricRegistry = job.getMetricRegistry();
        this.output = output;
        this.phase = phase;
        this.job = job;
        this.storeBackend = storeBackend;
        this.unProcessedItems = new AtomicLong();
        this.circuitBreaker = circuitBreaker;
        this.newItemsExecutor = newItemsExecutor;
        this.scheduledExecutorService = scheduledExecutor;
        this.itemsBloomFilter = itemsBloomFilter;
        this.inputBloomFilter = inputBloomFilter;
        this.processedItemsCache = processedItemsCache;
        this.itemsToPersist = itemsToPersist;
    }

    /**
     * The workers start before the loader, so replayed items and new add() results are persisted
     * from the beginning. The loader runs asynchronously, and startup returns without waiting for
     * it.
     */
    private void startup() {

        startAsyncStoreProcessors();
        logger.info("Starting initial query");
        // The replay runs on newItemsExecutor under the circuit breaker. Nothing joins this
        // future, so its outcome is recorded only in the completion callback.
        CompletableFuture.runAsync(() -> Failsafe.with(circuitBreaker).get(this::enqueueItemsFromPreviousJobRun), newItemsExecutor)
                .whenCompleteAsync((voidResult, throwable) -> {
                    if (throwable == null) {
                        logger.info("Initial data loader finished successfully");
                    }
                    else {
                        // Stored so that awaitStarting and run() can surface the failure.
                        initialLoaderFailure.set(throwable);
                        logger.error("Initial data loader failed", throwable);
                    }
                }, newItemsExecutor);
    }

    /**
     * Replays the store's items for this phase and job onto the output queue. Each item is
     * registered in the cache and both bloom filters, so add() treats it as known. Returns null;
     * the type parameter exists only to fit Failsafe's get.
     */
    private <T> T enqueueItemsFromPreviousJobRun() {
        AtomicLong loadedFromStoreCount = new AtomicLong();
        try {
            // The backend calls this once per stored item while queryInitialItems runs.
            final Consumer<ConnectorStoreItem> handler = m -> {

                checkIn();
                // Set only when the cache had no entry and the loader below created one, which
                // separates first sightings from repeats during the replay.
                final AtomicBoolean created = new AtomicBoolean();
                final String itemKey = buildItemId(m.getFetchInput(), phase);
                try {
                    // skip if item has already been loaded
                    processedItemsCache.get(itemKey, () -> {
                        // Runs only when the key is absent. An entry already present, whether from
                        // add() or from an earlier record with the same key, leaves created false.
                        created.set(true);
                        return Optional.of(new ActiveItem(m.getId(), m, ProcessingStatus.LOADED));
                    });
                } catch (Exception e1) {
                    // A cache failure is logged and the item is skipped, because created stays
                    // false.
                    logger.warn("Failed to load item {}", m.getId());
                }
                if (created.get()) {
                    // Marked in both filters so later add() calls look the key up in the cache
                    // instead of treating it as brand new.
                    itemsBloomFilter.put(itemKey);
                    inputBloomFilter.put(itemKey);
                    final Timer.Context timerContext = metricRegistry.timer("output.item.put.time").time();
                    try {
                        // Blocks when the output queue is full, so the replay runs no faster than
                        // the consumer drains it.
                        output.put(m.getFetchInput());
                    } catch (InterruptedException e1) {
                        logger.trace("Interrupted exception", e1);
                        Thread.currentThread().interrupt();
                        // Rethrown unchecked after the interrupt flag is restored. This aborts the
                        // whole replay, and the finally block still releases both latches.
                        throw new RuntimeException(e1);
                    } finally {
                        timerContext.stop();
                    }
                    loadedFromStoreCount.incrementAndGet();
                    logger.trace("Enqueued {} -> {}", m.getState(), m.getFetchInput().getId());
                    // Releasing after the first enqueued item lets awaitStarting return early;
                    // later countDowns have no effect.
                    startingLatch.countDown();
                } else {
                    logger.info("Item already populated! Skipping: {}", itemKey);
                }
            };
            // The query mode must be resolved first, because the initial query receives it.
            this.queryMode = storeBackend.resolveQueryMode(phase, job);
            logger.info("Query mode: {}", queryMode);

            storeBackend.queryInitialItems(getPhase(), job, queryMode, handler);
            logger.info("Enqueued {} items from the db-store", loadedFromStoreCount);
        } catch (Exception e) {
            // The full stack trace is logged only at debug level; otherwise only the message is
            // logged.
            if (logger.isDebugEnabled()) {
                logger.error("Problem running initial query", e);
            } else {
                logger.error("Problem running initial query: {}", e.getMessage());
            }
            // Rethrown so that Failsafe and the completion callback in startup see the failure and
            // record it.
            throw e;
        } finally {
            logger.info("Counting-down starting latch");
            // Released on both success and failure, so awaitStarting and run() never keep waiting
            // on a loader that has ended.
            startingLatch.countDown();
            initialLoaderCompleted.countDown();
        }

        logger.info("Done running initialQuery");
        return null;
    }

    /**
     * Waits first for the base service, then up to the given time again for startingLatch. Any
     * failure, including the latch timeout or a recorded loader failure, is logged and rethrown
     * unchecked, with checked exceptions wrapped in RuntimeException.
     */
    @Override
    public void awaitStarting(final long time, final TimeUnit timeUnit) throws TimeoutException {
        logger.info("Waiting on initial data load");
        super.awaitStarting(time, timeUnit);
        try {
            if (!startingLatch.await(time, timeUnit)) {
                throw new TimeoutException("Startup took too long.");
            }
            // The callback that records the failure runs after the loader's finally block has
            // released the latch, so the failure is read after the latch wait. run() checks it
            // again later.
            if (initialLoaderFailure.get() != null) {
                throw initialLoaderFailure.get();
            }
        } catch (Throwable t) {
            logger.error("Startup failed", t);
            // Restores the interrupt flag before the interruption is converted to an unchecked
            // exception.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Throwables.throwIfUnchecked(t);
            throw new RuntimeException(t);
        }
        logger.info("Startup is running successfully");
    }


    /**
     * Keeps the service's run phase alive. It returns once the loader has finished and stop() has
     * been called while the job still reports running. A recorded loader failure ends it with an
     * exception, and isStopping ends the loop otherwise.
     */
    private void run() {
        try {
            do {
                // Each pass waits up to one second on each latch, so one pass can take two
                // seconds.
                if (initialLoaderCompleted.await(1, TimeUnit.SECONDS) && stoppingLatch.await(1, TimeUnit.SECONDS)
                        && job.isRunning()) {
                    return;
                }
                if (initialLoaderFailure.get() != null) {
                    // Stop the run when the initial data loader failed.
                    throw new RuntimeException("initial loader failed", initialLoaderFailure.get());
                }
            } while (!isStopping());
        } catch (InterruptedException e) {
            // An interruption ends run() quietly, with the interrupt flag restored.
            logger.debug("stoppingLatch interrupted");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the base service first, then releases stoppingLatch so run() can return on its next
     * pass.
     */
    @Override
    public void stop(final StopParams params) {
        logger.info("stopping phase runner");
        super.stop(params);
        stoppingLatch.countDown();
        logger.info("phase runner is stopped");
    }

    /**
     * Drops any results still waiting in itemsToPersist without writing them. It then gives each
     * executor up to five seconds to finish before closing the store backend.
     */
    private void shutdown() {
        logger.info("phase runner shutting down");
        itemsToPersist.clear();
        MoreExecutors.shutdownAndAwaitTermination(newItemsExecutor, 5, TimeUnit.SECONDS);
        MoreExecutors.shutdownAndAwaitTermination(scheduledExecutorService, 5, TimeUnit.SECONDS);
        storeBackend.close();
        logger.info("phase runner is shutdown");
    }

    public Phase getPhase() {
        return phase;
    }

    /**
     * Sum of four backlogs: queued results not yet written, the store's own unprocessed count for
     * this phase and job, operations in flight, and batches of saved keys not yet emitted. Each
     * processableFetchInputIds entry is a whole batch and counts once, however many keys it holds.
     */
    public long getUnprocessedCount() {
        return itemsToPersist.size() + storeBackend.getUnprocessedCount(phase, job) + unProcessedItems.get() + processableFetchInputIds.size();
    }

    private void startAsyncStoreProcessors() {
        // Four workers each for persisting item updates and for enqueueing saved items to the output.
        IntStream.range(0, 4).forEach(i -> {
            // Fixed-rate scheduling with a 1 ms period keeps each worker polling almost
            // continuously. Runs of the same task never overlap, and a run that throws cancels
            // that worker's later runs.
            scheduledExecutorService.scheduleAtFixedRate(
                    this::saveItemUpdates, 0, 1, TimeUnit.MILLISECONDS);
            scheduledExecutorService.scheduleAtFixedRate(
                    this::enqueueNewlySavedItemsForProcessing, 0, 1, TimeUnit.MILLISECONDS);
        });

        // Logs cache hit and load statistics every minute, starting after five seconds; this
        // relies on recordStats being enabled in the production cache.
        scheduledExecutorService.scheduleAtFixedRate(
                () -> logger.info("Cache information: {}", processedItemsCache.stats().toString()), 5, 60, TimeUnit.SECONDS
        );
    }

    /**
     * Output worker: it takes one batch of saved keys, resolves them through the cache
     * (bulk-loading misses from the store), keeps the records whose state is still FetchInput and
     * hands each to onItemSaved. Exceptions are logged and swallowed so the scheduled task keeps
     * running.
     */
    private void enqueueNewlySavedItemsForProcessing() {
        try {
            Failsafe.with(circuitBreaker).run(() -> {
                // Waits up to one second for a batch, then returns so the scheduler can run the
                // worker again.
                List<String> batch = processableFetchInputIds.poll(1_000, TimeUnit.MILLISECONDS);
                if (batch == null) {
                    return;
                }

                List<ConnectorStoreItem> values;
                // Keys cached as Optional.empty map to null and are dropped. Records whose state
                // has moved past FetchInput since the batch was queued are dropped as well.
                values = processedItemsCache.getAll(batch).values()
                        .stream()
                        .map(v -> v.map(ActiveItem::getStoreItem).orElse(null))
                        .filter(Objects::nonNull)
                        .filter(i -> i.getState().equals(FetchInput.class.getSimpleName()))
                        .collect(Collectors.toList());

                if (values.isEmpty()) {
                    return;
                }
                // Counts the batch as one in-flight operation while its items are emitted.
                unProcessedItems.getAndIncrement();
                try {
                    values.forEach(item -> Logging.run(Context.current(), () -> {
                        Stopwatch stopwatch = Stopwatch.createStarted();
                        logger.trace("Sending saved item to be processed: {}/{}", item.getState(), item.getId());
                        onItemSaved(item);

                        logIfSlow(stopwatch.elapsed(TimeUnit.MILLISECONDS),
                                "Sent saved item to be processed: {}/{} took {} ms",
                                item.getState(),
                                item.getId(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    }));
                } finally {
                    unProcessedItems.getAndDecrement();
                }
            });
        } catch (Exception e) {
            logger.error("Problem while querying batch", e);

        }
    }

    /**
     * Save worker: it drains up to 1,000 queued results under drainItemsQueueLock and writes them
     * in one update call. It then queues the keys of new or updated FetchInputs for the output
     * workers and records metrics. A store failure is recorded on the circuit breaker, and if the
     * breaker opens, the worker blocks until it closes.
     */
    private void saveItemUpdates() {
        // Avoids taking the lock or allocating a batch when nothing is queued.
        if (itemsToPersist.isEmpty()) {
            return;
        }
        final List<ActiveItem> drainedActiveItems;

        // Sized for the expected batch: 240 queued items give a capacity of 240, and 5,000 give
        // 1,000.
        drainedActiveItems = new ArrayList<>(Math.min(itemsToPersist.size(), STORE_PROCESSOR_BATCH_SIZE));
        // Balanced by the outermost finally, including the early returns below.
        unProcessedItems.getAndIncrement();
        try {
            // If another worker holds the drain lock for more than five seconds, this run gives up
            // and the next scheduled run tries again.
            if (!drainItemsQueueLock.tryLock(5, TimeUnit.SECONDS)) {
                return;
            }
            int numDrained;
            try {
                Stopwatch drainWatch = Stopwatch.createStarted();
                // Returns after 1,000 items or five seconds, whichever comes first, without
                // reacting to interrupts. The lock stays held for that whole wait.
                numDrained = Queues.drainUninterruptibly(itemsToPersist, drainedActiveItems, STORE_PROCESSOR_BATCH_SIZE, STORE_PROCESSOR_BATCH_PERIOD_SEC, TimeUnit.SECONDS);
                // Another worker can take the items between the isEmpty check and the drain, so an
                // empty drain is possible.
                if (numDrained == 0) {
                    return;
                }
                logger.trace("Draining {} items from queue took {} ms", numDrained, drainWatch.elapsed(TimeUnit.MILLISECONDS));
            } finally {
                drainItemsQueueLock.unlock();
            }
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                // A second count covers the write phase and is released by the matching finally
                // below.
                unProcessedItems.getAndIncrement();
                checkIn();

                logger.info("Processing batch of {} new/updated/deleted items", numDrained);
                try (
                        Timer.Context updateTimerContext = metricRegistry.timer("crawldb.batch.update.time").time()
                ) {
                    List<String> batch = Lists.newArrayList();
                    // Builds one wrapper per item: an UPDATE carrying the store record for the
                    // insert, update and DONE states, a DELETE by key for DELETE, and nothing for
                    // any other state.
                    storeBackend.update(drainedActiveItems.stream()
                            .map(activeItem -> {
                                switch (activeItem.getProcessingState()) {
                                    case INSERT_IN_PHASE:
                                    case INSERT_OTHER_PHASE:
                                    case UPDATE_IN_PHASE:
                                    case UPDATE_IN_OTHER_PHASE:
                                    case DONE:
                                        // The return value is fixed before the finally runs, so
                                        // the finally only records the key. The DELETE case below
                                        // is not reached for these states.
                                        try {
                                            ConnectorStoreItem storeItem = activeItem.getStoreItem();
                                            return new StoreItemWrapper(activeItem.getKey(), StoreItemWrapper.STORE_ACTION.UPDATE, storeItem);
                                        } finally {
                                            // Only inserts and updates whose record is in
                                            // FetchInput state go to the output workers. A DONE
                                            // item, such as an input completed by its FetchResult,
                                            // is written but not emitted again.
                                            boolean notDone = activeItem.getProcessingState() != ProcessingStatus.DONE;
                                            boolean isFetchInput = activeItem.getStoreItem().getState().equals(FetchInput.class.getSimpleName());
                                            if (notDone && isFetchInput) {
                                                batch.add(activeItem.getKey());
                                            }
                                        }
                                    case DELETE:
                                        return new StoreItemWrapper(activeItem.getKey(), StoreItemWrapper.STORE_ACTION.DELETE);
                                    default:
                                        return null;
                                }
                            }).filter(Objects::nonNull).collect(Collectors.toList()));

                    // Queue the ids of new or updated FetchInputs so they get enqueued to the output.
                    if (!batch.isEmpty()) {
                        Timer.Context timerContext = metricRegistry.timer("crawldb.batch.put.time").time();
                        try {
                            // Blocks when 100,000 batches are already waiting, holding this worker
                            // until the output workers catch up.
                            processableFetchInputIds.put(batch);
                        } finally {
                            timerContext.stop();
                        }
                    }
                } finally {
                    // The timing log and metrics run even when the update throws, so every drained
                    // item is counted whether or not the write succeeded.
                    logIfSlow(stopwatch.elapsed(TimeUnit.MILLISECONDS),
                            "{} items persisted. took {} ms",
                            drainedActiveItems.size(),
                            stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    // Reset so that the second timing covers only metrics recording.
                    stopwatch.reset().start();

                    drainedActiveItems.forEach(this::recordMetrics);
                    logIfSlow(stopwatch.elapsed(TimeUnit.MILLISECONDS), "Recording metrics for {} items took {} ms",
                            drainedActiveItems.size(),
                            stopwatch.elapsed(TimeUnit.MILLISECONDS));
                }
            } finally {
                unProcessedItems.decrementAndGet();
            }

        } catch (RejectedExecutionException e) {
            // A rejection while the service is running is rethrown, which ends this worker's
            // scheduled runs. After stop, it is only logged.
            if (isRunning()) {
                logger.error("Task rejected", e);
                throw e;
            } else {
                logger.warn("Task rejected (phase runner is no longer running)");
            }
        } catch (Exception e) {
            // Any other failure is logged and reported to the circuit breaker.
            logger.error("Error while attempting write to db store", e);
            circuitBreaker.recordFailure(e);
            // Each save worker that fails while the breaker is open parks here until the breaker's
            // onClose callback releases it.
            if (circuitBreaker.isOpen()) {
                final CountDownLatch hold = new CountDownLatch(1);
                circuitBreaker.onClose(hold::countDown);
                try {
                    hold.await();
                } catch (InterruptedException e1) {
                    // An interruption while parked is rethrown unchecked, which ends this worker's
                    // scheduled runs.
                    throw new RuntimeException(e1);
                }
            }
        } finally {
            unProcessedItems.getAndDecrement();
        }
    }

    /**
     * Turns one persisted item into metrics and debug logs. Skip and Error records map to "skip"
     * and "fail", and other cases use the status table. Only DELETE and the in-phase insert and
     * update statuses increment counters: a Skip record inserted in this phase adds to
     * crawldb.skip, while INSERT_OTHER_PHASE adds nothing.
     */
    private void recordMetrics(ActiveItem entry) {
        try {
            final ConnectorStoreItem value = entry.getStoreItem(); // may be null for DELETE
            String key = entry.getKey();
            ProcessingStatus eventType = entry.getProcessingState();

            String metricSuffix;
            if (value != null && value.state.equals(Skip.class.getSimpleName())) {
                metricSuffix = "skip";
            } else if (value != null && value.state.equals(Error.class.getSimpleName())) {
                metricSuffix = "fail";
            } else {
                String mappedMetricName = PROCESSING_STATUS_TO_METRIC_NAME.get(eventType);
                if (mappedMetricName == null) {
                    logger.warn("Metric name mapping for {} not found", eventType.toString());
                    mappedMetricName = eventType.toString().toLowerCase();
                }
                // mappedMetricName already holds either the mapped name or the fallback, so this
                // lookup yields the same value.
                metricSuffix = PROCESSING_STATUS_TO_METRIC_NAME.getOrDefault(eventType, mappedMetricName);
            }

            Context context = Logging.with("state", metricSuffix, "item", key);
            Logging.run(context, () -> logger.debug("Item received"));
            logger.debug("Emitting message from store: {} -> {} -> {}", eventType, value == null ? null : value.state, key);

            // DELETE entries carry no record, so they are counted before the null check below.
            if (eventType.equals(ProcessingStatus.DELETE)) {
                metricRegistry.counter("crawldb.deleted").inc();
            } else {
                if (value == null) {
                    logger.debug("Got a null cache item for [{}]", key);
                    return;
                }
                logger.debug("Item state change: {} -> {} -> {}", eventType, value.state, key);
                if (eventType.equals(ProcessingStatus.INSERT_IN_PHASE) || eventType.equals(ProcessingStatus.UPDATE_IN_PHASE)) {

                    metricRegistry.counter("crawldb." + metricSuffix).inc();

                    String state = value.state;
                    FetchInput fetchInput = value.fetchInput;
                    logger.debug("Local callback result - FetchInput = {}, Phase={}, State={}", fetchInput, phase.getName(), state);
                }
            }
        } catch (Exception e) {
            logger.error("Error while processing item", e);
            Throwables.throwIfUnchecked(e);
            throw e;
        }
    }

    /**
     * Puts a saved record's FetchInput on the output queue when its target phase is this phase,
     * and counts the emit; records for other phases are only logged. It blocks on a full output
     * queue, and an interrupt there is rethrown unchecked with the flag restored.
     */
    private void onItemSaved(final ConnectorStoreItem value) {
        Stopwatch stopwatch = Stopwatch.createStarted();


        try {

            checkIn();
            String state = value.state;
            FetchInput fetchInput = value.fetchInput;

            // A record whose FetchInput targets "parse" is emitted only by the runner whose phase
            // is named "parse".
            boolean itemIsInCurrentPhase = phase.getName().equals(fetchInput.getTargetPhase());
            logger.debug("Local callback result - FetchInput = {}, Phase={}, State={}", fetchInput, phase.getName(), state);
            if (itemIsInCurrentPhase) {
                final Timer.Context timerContext = metricRegistry.timer("output.item.put.time").time();
                try {
                    output.put(fetchInput);
                } finally {
                    timerContext.stop();
                }
                metricRegistry.counter("crawldb.emit").inc();
                emittedCount.incrementAndGet();
            } else {
                logger.debug("Non-FetchInput: {}", value);
            }
        } catch (InterruptedException e) {
            logger.error("Interrupted while processing item", e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);

        } catch (Exception e) {
            logger.error("Error while processing item", e);
            Throwables.throwIfUnchecked(e);
            throw e;
        } finally {
            // Refreshes the heartbeat again, because the put above may have blocked for a long
            // time.
            checkIn();
            long count = unProcessedItems.get();
            logger.debug("Pending items for phase {} = {}", phase.getName(), count);
        }

        logIfSlow(stopwatch.elapsed(TimeUnit.MILLISECONDS), "handleStoreProcessedItems() took {} ms",
                stopwatch.elapsed(TimeUnit.MILLISECONDS));

    }

    /**
     * Builds the cache and lock key "prefix:id". A FetchInput uses its own target phase as the
     * prefix, and any other item uses the runner's phase. A FetchInput with id 42 targeting "p2"
     * therefore gets "p2:42", even when phase "p1" handles it.
     */
    static String buildItemId(Identifiable item, Phase phase) {
        logger.debug("building id for item/phase: {} / {}", item.getId(), phase.getName());
        String phaseNamePrefix;
        if (item instanceof FetchInput) {
            phaseNamePrefix = ((FetchInput) item).getTargetPhase();
        } else {
            phaseNamePrefix = phase.getName();
        }
        return String.format("%s:%s", phaseNamePrefix, item.getId());
    }

    /**
     * Record states after which an item needs no further work within the job that wrote them.
     * add() updates such a record only for a different job.
     */
    private static HashSet<String> TERMINAL_STATES = Sets.newHashSet(Skip.class.getSimpleName(), Error.class.getSimpleName());

    /**
     * Result types that are dropped without locking when their key has never been seen. They are
     * matched by simple class name, so a subclass with another name is not bypassed.
     */
    private static final Set<String> BYPASSABLE_DETACHED_TYPES = Sets.newHashSet(Document.class.getSimpleName(), AccessControlItem.class.getSimpleName(), FetchResult.class.getSimpleName());

    /**
     * True for a bypassable type whose key is in neither filter. When a filter answers yes, it is
     * true only if the cache, loading from the store, has no record for the key.
     */
    private boolean isBypassableDetachedItem(final Identifiable item, final String itemKey) {
        if (BYPASSABLE_DETACHED_TYPES.contains(item.getClass().getSimpleName())) {
            // A completely new item never existed before, so there is no point in checking the cache.
            // The bloom filters may give a false positive, so the cache is checked as well.
            if (itemsBloomFilter.doesNotContain(itemKey) && inputBloomFilter.doesNotContain(itemKey)) {
                return true;
            }

            // getUnchecked loads a missing key from the store and caches the answer, including an
            // empty one.
            final Optional<ActiveItem> cachedItem = processedItemsCache.getUnchecked(itemKey);
            return !cachedItem.isPresent();
        }
        return false;
    }

    /**
     * Entry point for every result the phase emits. After validation it builds the item key and
     * drops bypassable items. Under the key's lock it then rejects duplicates already processed,
     * decides insert, update or no-op from the cached record and, when there is a record to write,
     * queues it and updates the cache and filters.
     */
    public void add(final EmitResult result) {

        long start = System.currentTimeMillis();
        // A null result or final value fails fast with an IllegalStateException from
        // Preconditions.
        Preconditions.checkState(result != null, "%s can't be null", EmitResult.class.getSimpleName());
        Preconditions.checkState(result.getFinalValue() != null, "%s.finalValue can't be null", EmitResult.class.getSimpleName());
        FetchInput fetchInput = result.getFetchInput();
        Identifiable item = result.getFinalValue();

        if (fetchInput != null)
            logger.debug("add EmitResult: fetchInput.id={} -> type={} -> {}", fetchInput.getId(), item.getClass().getSimpleName(), item.getId());

        // Items without an id are dropped before counting, because no key can be built for them.
        if (Strings.isNullOrEmpty(item.getId())) {
            logger.warn("Received item with an empty result Id, ignoring. input.id={}, result.id={}", fetchInput == null ? null : fetchInput.getId(), item.getId());
            return;
        }
        // Balanced by the finally at the end of the method, including the early returns.
        unProcessedItems.incrementAndGet();

        try {
            // Results of any other type change nothing except the in-flight count.
            if (item instanceof FetchInput || item instanceof Document || item instanceof Error || item instanceof Skip || item instanceof Delete || item instanceof Checkpoint || item instanceof FetchResult || item instanceof AccessControlItem) {
                receivedCount.incrementAndGet();
                logger.debug("Received result");
                final String jobId = job.getId();
                final String phaseName = phase.getName();
                final String itemKey = buildItemId(item, phase);
                final String typeName = item.getClass().getSimpleName();

                // Checked before locking, so results for unseen documents cost no lock and no
                // store write.
                if (isBypassableDetachedItem(item, itemKey)) {
                    logger.debug("Received an item that requires no processing: type={}, key={}", typeName, itemKey);
                    return;
                }

                final String blockId = job.getBlockId();
                if (Strings.isNullOrEmpty(itemKey)) {
                    logger.warn("Item ID must not be null: {}", item);
                    throw new RuntimeException("Item ID must not be null: " + item);
                }

                // A FetchInput must name its target phase, because both its key and its routing
                // depend on it.
                if (item instanceof FetchInput && Strings.isNullOrEmpty(((FetchInput) item).getTargetPhase())) {
                    throw new RuntimeException("FetchInputs must have a valid targetPhase");
                }
                final Context ctx = Context.current();
                // Runs under the shared circuit breaker, so failures here are counted together
                // with store write failures.
                Failsafe.with(circuitBreaker).run(() -> {
                    Lock lock = itemsLock.get(itemKey);
                    boolean locked = false;
                    try {
                        // Retries every ten seconds while the service runs. If the service stops
                        // first, the item is dropped unprocessed.
                        while (!(locked = lock.tryLock(10L, TimeUnit.SECONDS)) && isRunning()) {
                            metricRegistry.counter("processor.item.key.lock.retry").inc();
                            logger.warn("Waiting on key lock");
                        }
                        if (!locked) {
                            return;
                        }
                        checkIn();

                        // itemsBloomFilter holds keys marked processed: replayed items, Documents,
                        // FetchResults and terminal duplicates. Only those keys pay for a cache
                        // lookup here.
                        final boolean maybeAlreadyProcessed = itemsBloomFilter.mightContain(itemKey);
                        if (maybeAlreadyProcessed) {
                            logger.debug("itemKey might have already been processed: {}", itemKey);
                            final Optional<ActiveItem> optionalItem = processedItemsCache.get(itemKey);

                            // A record already written in this job and block is treated as a
                            // duplicate, unless the incoming result is a Delete, which passes this
                            // check.
                            if (optionalItem.isPresent()
                                    && isProcessed(optionalItem.get())
                                    && !typeName.equals(Delete.class.getSimpleName())) {
                                logger.info("This item has already been processed: id={} type={} item.state={}", itemKey, typeName, optionalItem.get().getStoreItem().getState());
                                metricRegistry.counter("crawldb.input.duplicate").inc();
                                return;
                            }
                        } else {
                            logger.debug("itemKey is a completely new item: {}", itemKey);

                        }

                        // Decides what to do with the item while the lock is held; Logging.call
                        // runs the decision with the context captured before the circuit breaker
                        // call.
                        final ItemProcessingInstruction res = Logging.call(ctx, () -> {
                            try {
                                checkIn();
                                String msg = "";
                                boolean warning = false;
                                if (item instanceof Error) {
                                    msg = String.format("%s: '%s' -> [%s]", typeName.toUpperCase(), ((Error) item).getError(), itemKey);
                                    warning = true;
                                } else if (item instanceof Skip) {
                                    msg = String.format("%s: %s -> [%s]", typeName.toUpperCase(), ((Skip) item).getConditions(), itemKey);
                                } else {
                                    msg = String.format("%s -> [%s]", typeName.toUpperCase(), itemKey);
                                }

                                // To eliminate unnecessary reads on the DB, check if the item is cached. Also, because the loading cache is
                                // running, if the itemKey is missing an element, the DB will be queried to fill in the gap.
                                final Optional<ActiveItem> cachedItem = inputBloomFilter.mightContain(itemKey) ? processedItemsCache.get(itemKey) : Optional.empty();
                                // A record from a previous job, or one in a non-terminal state, is
                                // updated. A terminal record written by this job is left as it is:
                                // an Error saved by this job turns a repeated Error into a NOOP.
                                if (cachedItem.isPresent()) {
                                    ActiveItem v = cachedItem.get();
                                    if (v.getStoreItem() != null && (!TERMINAL_STATES.contains(v.getStoreItem().state) || !jobId.equals(v.getStoreItem().getJobId()))) {
                                        logger.debug("update: {}", msg);
                                        return (handleItemUpdate(item, jobId, itemKey, typeName, v, blockId));
                                    }
                                    // Either item type is terminal and current job finished processing them
                                    // Or a previous job finished them, no update is necessary.
                                    if (warning) logger.warn("item already processed: {}", itemKey);
                                    else logger.debug("item already processed: {}", itemKey);
                                    return (new ItemProcessingInstruction(ProcessingStatus.NOOP));
                                }
                                // An unseen FetchResult throws here, and the catch below wraps the
                                // exception in a RuntimeException.
                                if (item instanceof FetchResult) {
                                    // A FetchResult without a known FetchInput can not be processed.
                                    throw new IllegalStateException("Received FetchResult but no FetchInput for " + itemKey);
                                } else if (item instanceof Document || item instanceof AccessControlItem) {
                                    // If a document or an access control item not previously seen, don't write it to the DB.
                                    logger.debug("NOOP: {}", msg);
                                    return (new ItemProcessingInstruction(ProcessingStatus.NOOP));
                                }

                                logger.debug("insert: {}", msg);

                                // The remaining unseen types (FetchInput, Skip, Error, Delete and
                                // Checkpoint) are inserted.
                                return handleInsert(phaseName, item, jobId, itemKey, blockId);
                            } catch (Exception e) {
                                logger.error(String.format("Problem updating item cache for item: %s", itemKey), e);
                                throw new RuntimeException(e);
                            }
                        });


                        // NOOP and DUPLICATE instructions carry no record, so nothing is persisted
                        // for them.
                        if (res.item == null) {
                            logger.info("res.item is null for item={}", itemKey);
                        }
                        if (res.item == null) {
                            return;
                        }


                        // Documents and FetchResults are marked processed in itemsBloomFilter, so
                        // a later copy goes through the duplicate check above.
                        if (item instanceof FetchResult || item instanceof Document) {
                            logger.info("Marking item as processed: itemKey={} type={} state={}", new Object[]{itemKey, typeName, res.item.getState()});
                            final ActiveItem finalResult = new ActiveItem(itemKey, res.item, res.processingStatus);
                            // Blocks when the persistence queue is full.
                            itemsToPersist.put(finalResult);
                            processedItemsCache.put(itemKey, Optional.of(finalResult));
                            itemsBloomFilter.put(itemKey);
                        } else {
                            // A terminal record flagged DUPLICATE is only marked as processed;
                            // nothing is written for it.
                            if (TERMINAL_STATES.contains(res.item.state) && ProcessingStatus.DUPLICATE.equals(res.processingStatus)) {
                                itemsBloomFilter.put(itemKey);
                                return;
                            }

                            ActiveItem finalResult;
                            // DELETE entries are queued without a record, and saveItemUpdates
                            // deletes them by key.
                            if (ProcessingStatus.DELETE.equals(res.processingStatus)) {
                                finalResult = new ActiveItem(itemKey, null, ProcessingStatus.DELETE);
                            } else {
                                finalResult = new ActiveItem(itemKey, res.item, res.processingStatus);
                                if (finalResult.getStoreItem().targetPhase == null) {
                                    logger.warn("Missing targetPhase!");
                                }
                            }
                            final Timer.Context timerContext = metricRegistry.timer("crawldb.item.put.time").time();
                            try {
                                String storeItemState = finalResult.getStoreItem() == null ? "unknown" : finalResult.getStoreItem().getState();
                                logger.debug("Adding item id={} type={} state={} to persistence output queue", itemKey, typeName, storeItemState);
                                Stopwatch stopwatch = Stopwatch.createStarted();
                                itemsToPersist.put(finalResult);
                                logIfSlow(stopwatch.elapsed(TimeUnit.MILLISECONDS), "Queue put took {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                            } finally {
                                timerContext.stop();
                            }
                            // The cache is updated after queueing, so readers see the new record
                            // before the store has it. inputBloomFilter then sends later results
                            // for this key to the cache.
                            processedItemsCache.put(itemKey, Optional.of(finalResult));
                            inputBloomFilter.put(itemKey);
                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException that reaches this level drops the item with a
                        // debug log instead of failing the caller.
                        logger.debug("Can not execute item, discarding: [{},{}]", itemKey, typeName);
                    } finally {
                        if (locked) {
                            lock.unlock();
                        }
                    }
                });
            }
        } finally {
            unProcessedItems.decrementAndGet();
        }

        logIfSlow(System.currentTimeMillis() - start, "Add took {} ms to complete", System.currentTimeMillis() - start);
    }

    /**
     * Epoch milliseconds of the latest checkIn, or zero until the first one.
     */
    public long getLastCheckinTime() {
        return lastCheckinTime.get();
    }

    /**
     * Delegates entirely to the store backend, passing the same arguments.
     */
    public void deleteTransientItems(long jobStartTime, boolean purgeStrayItems, final Consumer<List<Map<String, Object>>> batchRunner) {
        storeBackend.getTransientItemsToRemove(jobStartTime, purgeStrayItems, batchRunner);
    }

    private void checkIn() {
        lastCheckinTime.set(Instant.now().toEpochMilli());
    }

    /**
     * Decision returned by handleInsert and handleItemUpdate. item is null for the one-argument
     * constructor, which is used for NOOP and DUPLICATE, and add() treats that as nothing to
     * persist.
     */
    static class ItemProcessingInstruction {
        ProcessingStatus processingStatus;
        ConnectorStoreItem item;

        public ItemProcessingInstruction(final ProcessingStatus processingStatus, final ConnectorStoreItem item) {
            this.processingStatus = processingStatus;
            this.item = item;
        }

        public ItemProcessingInstruction(final ProcessingStatus processingStatus) {
            this.processingStatus = processingStatus;
        }
    }

    /**
     * Builds the record for a key not seen before. A FetchInput becomes INSERT_IN_PHASE or
     * INSERT_OTHER_PHASE depending on its target phase, and Skip and Error get a new record
     * carrying a FetchInput for the current phase. Delete becomes DELETE, Checkpoint an in-phase
     * insert, and any other type an in-phase insert with a warning.
     */
    private static ItemProcessingInstruction handleInsert(String currentPhase,
                                                          Identifiable item,
                                                          String jobId,
                                                          String itemId,
                                                          String blockId) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        ConnectorStoreItem connectorStoreItem = new ConnectorStoreItem(itemId, jobId);
        // The record's contents come from ConnectorStoreItem.updateState. Every return below
        // reuses this record except for Skip and Error.
        connectorStoreItem.updateState(item);
        if (connectorStoreItem.isTransient) {
            logger.debug("transient item: [{}]", itemId);
        }

        if (item instanceof FetchInput) {
            if (currentPhase.equals(((FetchInput) item).getTargetPhase())) {
                logger.trace("handleInsert() for {}:{} took {} ms", item.getClass().getSimpleName(), item.getId(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return new ItemProcessingInstruction(ProcessingStatus.INSERT_IN_PHASE, connectorStoreItem);
            } else {
                logger.trace("handleInsert() for {}:{} took {} ms", item.getClass().getSimpleName(), item.getId(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return new ItemProcessingInstruction(ProcessingStatus.INSERT_OTHER_PHASE, connectorStoreItem);
            }
        }
        // A FetchInput that points back at the current phase as both source and target, so Skip
        // and Error records can be stored with an input like other items.
        FetchInput.Builder fetchInputBuilder = FetchInput.builder(item.getId())
                .withSourcePhase(currentPhase)
                .withTargetPhase(currentPhase)
                .withMetadata(Collections.emptyMap())
                .withIsTransient(false);
        List<String> errorConditions = Collections.emptyList();
        List<String> skipConditions = Collections.emptyList();

        // Dispatches on the simple class name, which must match the string literals below.
        switch (item.getClass().getSimpleName()) {
            case "Skip":
                fetchInputBuilder.withFields((((Skip) item).getFields()));
                skipConditions = Lists.newArrayList(((Skip) item).getConditions());
                break;
            case "Error":
                errorConditions = Lists.newArrayList(((Error) item).getError());
                break;
            case "Delete":
                return new ItemProcessingInstruction(ProcessingStatus.DELETE, connectorStoreItem);
            case "Checkpoint":
                logger.trace("handleInsert() for {}:{} took {} ms", item.getClass().getSimpleName(), item.getId(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return new ItemProcessingInstruction(ProcessingStatus.INSERT_IN_PHASE, connectorStoreItem);
            default:
                logger.warn("Unexpected item type: [{}], item: [{}]", item.getClass().getSimpleName(), itemId);
                return new ItemProcessingInstruction(ProcessingStatus.INSERT_IN_PHASE, connectorStoreItem);
        }

        // Skip and Error records are rebuilt with the job, block, state and conditions, replacing
        // the first record.
        connectorStoreItem = ConnectorStoreItem.builder(itemId)
                .withJobId(jobId)
                .withBlockId(blockId)
                .withState(item.getClass().getSimpleName())
                .withTargetPhase(currentPhase)
                .withIsTransient(false)
                .withFetchInput(fetchInputBuilder.build())
                .withErrorConditions(errorConditions)
                .withSkipConditions(skipConditions)
                .build();
        connectorStoreItem.updateState(item);
        logger.trace("handleInsert() for {}:{} took {} ms", item.getClass().getSimpleName(), item.getId(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return new ItemProcessingInstruction(ProcessingStatus.INSERT_IN_PHASE, connectorStoreItem);
    }

    /**
     * Builds the record for a known key. An item of the same type from the same job is a DUPLICATE
     * unless it is a Checkpoint: a second Document for a key stored as Document by this job
     * returns DUPLICATE. Delete becomes DELETE, FetchInput NOOP and FetchResult DONE; the other
     * types become UPDATE_IN_PHASE on a copy of the stored record.
     */
    private static ItemProcessingInstruction handleItemUpdate(Identifiable item,
                                                              String jobId,
                                                              String itemId,
                                                              String typeName,
                                                              ActiveItem entry,
                                                              String blockId) {
        if (!(Checkpoint.class.getSimpleName().equals(typeName)) && jobId.equals(entry.getStoreItem().getJobId()) && typeName.equals(entry.getStoreItem().state)) {
            logger.debug("Not adding item={} of type={} to cache - same jobId and type", item.getId(), item.getClass().getSimpleName());
            return new ItemProcessingInstruction(ProcessingStatus.DUPLICATE);
        }
        if (item instanceof Delete) {

            // The copy takes this job's id, and its state is set to Delete.
            ConnectorStoreItem connectorStoreItem = new ConnectorStoreItem(entry.getStoreItem(), jobId);
            connectorStoreItem.state = item.getClass().getSimpleName();
            return new ItemProcessingInstruction(ProcessingStatus.DELETE, connectorStoreItem);
        }

        final boolean incomingItemIsAFetchInput = (item instanceof FetchInput);
        // A FetchInput for a known key changes nothing, so the record already stored for it
        // stands.
        if (incomingItemIsAFetchInput) {
            return new ItemProcessingInstruction(ProcessingStatus.NOOP);
        }

        ConnectorStoreItem connectorStoreItem = new ConnectorStoreItem(entry.getStoreItem(), jobId);
        if (item instanceof Skip || item instanceof Error) {
            // Skip and Error items take the current block id.
            connectorStoreItem.blockId = blockId;
        } else if (item instanceof Document) {
            connectorStoreItem.state = Document.class.getSimpleName();
        } else if (item instanceof FetchResult) {
            connectorStoreItem.state = entry.getStoreItem().state;
            connectorStoreItem.blockId = blockId;
            // A transient record still in FetchInput state moves to the FetchResult state. A
            // non-transient record keeps its stored state.
            if (connectorStoreItem.isTransient && FetchInput.class.getSimpleName().equals(connectorStoreItem.state)) {
                connectorStoreItem.state = item.getClass().getSimpleName();
            }
            connectorStoreItem.updateState(item);
            return new ItemProcessingInstruction(ProcessingStatus.DONE, connectorStoreItem);
        }
        if (connectorStoreItem.targetPhase == null) {
            logger.warn("Null targetPhase!");
        }
        connectorStoreItem.updateState(item);
        return new ItemProcessingInstruction(ProcessingStatus.UPDATE_IN_PHASE, connectorStoreItem);
    }

    /**
     * True only for a record written by the current job and stamped with the job's current block
     * id. A missing record or a missing block id counts as not processed.
     */
    private boolean isProcessed(final ActiveItem activeItem) {
        ConnectorStoreItem storeItem = activeItem.getStoreItem();
        if (storeItem == null) {
            return false;
        }

        String blockId = storeItem.getBlockId();
        if (blockId == null) {
            return false;
        }

        boolean hasCurrentJobId = job.getId().equals(storeItem.getJobId());
        if (!hasCurrentJobId) { // belongs to different job
            return false;
        }
        return blockId.equals(job.getBlockId());
    }


    /**
     * Picks the log level from the elapsed milliseconds: above 5,000 it logs at warn, above 1,000
     * at info, above 100 at debug, and otherwise at trace. For example, 1,500 ms logs at info.
     */
    private void logIfSlow(long time, String message, Object... arg) {
        if (time > 5_000) {
            logger.warn(message, arg);
        } else if (time > 1_000) {
            logger.info(message, arg);
        } else if (time > 100) {
            logger.debug(message, arg);
        } else {
            logger.trace(message, arg);
        }
    }

    /**
     * Null until the initial loader has resolved the mode.
     */
    public FetchQueryMode getQueryMode() {
        return queryMode;
    }
}
