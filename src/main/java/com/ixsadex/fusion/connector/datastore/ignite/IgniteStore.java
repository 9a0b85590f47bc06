/*
 * Wraps one Ignite cache of IgniteFetchItem entries, keyed by String, for a single connector
 * configuration and hands that cache to phase runners. The constructor gets the Ignite instance
 * and passes startUp and shutDown to the stateful base class. startUp calls create, which prepares
 * any external StoreBackend, then gets or creates the cache and loads its existing entries, then
 * counts items in the FetchInput or Document state into initialSize. newPhaseRunner shares
 * itemCache and the circuit breaker with each runner, so create must have run first. clear and
 * destroy drop the cache by name and also empty or destroy the external store when one is
 * configured.
 */
package com.ixsadex.fusion.connector.datastore.ignite;

import com.ixsadex.fusion.connector.datastore.ignite.model.IgniteFetchItem;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.state.AbstractStatefulService;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import net.jodah.failsafe.CircuitBreaker;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cache.store.CacheStore;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service/factory for Ignite caches and Phase runners
 */
public class IgniteStore extends AbstractStatefulService<StartParams, Void, StopParams, Void> implements ConnectorDataStore {

    private static final Logger logger = LogManager.getLogger(IgniteStore.class);
    private final ConnectorConfig connectorConfig;
    /**
     * Holds the count taken in startUp; it stays 0 until startUp runs, or if the count query
     * returns no rows.
     */
    private final AtomicLong initialSize;
    private final Ignite ignite;
    private final IgniteCacheConfigFactory cacheConfigFactory;
    /**
     * Not final: it is null until create runs and is replaced on every create call.
     */
    private IgniteCache<String, IgniteFetchItem> itemCache;
    /**
     * Passed unchanged to every IgnitePhaseRunner this store creates.
     */
    private final CircuitBreaker circuitBreaker;

    @Inject
    public IgniteStore(
            ConnectorConfig connectorConfig,
            ConnectorIgniteNode connectorIgniteNode,
            IgniteCacheConfigFactory cacheConfigFactory,
            CircuitBreaker circuitBreaker) {

        // The service name is the simple class name, "IgniteStore".
        super(IgniteStore.class.getSimpleName(), IgniteStore::startUp, IgniteStore::shutDown);
        this.connectorConfig = connectorConfig;
        initialSize = new AtomicLong();
        this.circuitBreaker = circuitBreaker;

        // getIgniteInstance can throw ExecutionException and InterruptedException. Both are
        // rethrown unchecked, so the store cannot be built without a working Ignite instance.
        try {
            ignite = connectorIgniteNode.getIgniteInstance();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        this.cacheConfigFactory = cacheConfigFactory;
    }

    /**
     * create must come first because it assigns itemCache, which the count query reads.
     */
    private void startUp() {
        create();

        // populate the initial size of the job:
        final String countStmt = "SELECT COUNT(*) FROM IgniteFetchItem WHERE IgniteFetchItem.state = 'FetchInput' OR IgniteFetchItem.state = 'Document'";
        // SQL works on this cache only because getOrCreateItemsCache registered IgniteFetchItem as
        // an indexed type.
        final FieldsQueryCursor<List<?>> countResult = itemCache.query(new SqlFieldsQuery(countStmt));
        List<List<?>> result = countResult.getAll();
        if (!result.isEmpty()) {
            // COUNT(*) comes back as a Long in the first column of the single row. The isEmpty
            // guard leaves initialSize at 0 otherwise.
            initialSize.set((Long) result.get(0).get(0));
        }
    }

    /**
     * The connectorConfig parameter shadows the field, and it is the parameter that reaches the
     * runner.
     */
    @Override
    public PhaseRunner newPhaseRunner(ConnectorConfig connectorConfig, ConnectorJob job, Phase phase, BlockingQueue<InputItem> output) {
        return new IgnitePhaseRunner(output, phase, connectorConfig, job, itemCache, circuitBreaker);
    }

    private void shutDown() {
        itemCache.close();
    }

    public long getInitialSize() {
        return initialSize.get();
    }

    @Override
    public void destroy() {
        // Destroys the cache cluster-wide by its configured name, then builds a fresh
        // configuration to reach the external store.
        ignite.destroyCache(getItemCacheName());

        final CacheConfiguration<String, IgniteFetchItem> cacheConfig = getCacheConfig();

        // external store?
        if (cacheConfig.getCacheStoreFactory() != null) {
            final CacheStore<? super String, ? super IgniteFetchItem> adapter = cacheConfig.getCacheStoreFactory().create();
            // Only adapters that are StoreBackend get destroyed; any other CacheStore is left as
            // is.
            if (adapter instanceof StoreBackend) {
                logger.info("Deleting store for configuration: {}", connectorConfig.id());
                ((StoreBackend) adapter).destroy();
            }
        }
    }

    /**
     * Unlike destroy, this destroys the cache only if it exists, and it calls deleteAll on any
     * CacheStore, not only on a StoreBackend. Every exception is logged and swallowed, so callers
     * are never told about a failure.
     */
    @Override
    public void clear() {
        try {
            // remove from memory:
            final String cacheName = getItemCacheName();
            if (ignite.cacheNames().contains(cacheName)) {
                ignite.cache(cacheName).destroy();
            }

            // remove from the external store, if any:
            final CacheConfiguration<String, IgniteFetchItem> cacheConfig = getCacheConfig();
            if (cacheConfig.getCacheStoreFactory() != null) {
                ((CacheStore) cacheConfig.getCacheStoreFactory().create()).deleteAll(IgniteCacheConfigFactory.ALL);
            }
            logger.info("Connector store for {} cleared!", connectorConfig.id());
        } catch (Exception e) {
            logger.warn("Problem clearing the Connector store for {} : {}", connectorConfig.id(), e);
        }
    }

    /**
     * The external store is prepared before the cache is built, so the loadCache call in
     * getOrCreateItemsCache can read from it.
     */
    @Override
    public void create() {
        final CacheConfiguration<String, IgniteFetchItem> cacheConfig = getCacheConfig();

        // external store?
        if (cacheConfig.getCacheStoreFactory() != null) {
            final CacheStore<? super String, ? super IgniteFetchItem> adapter = cacheConfig.getCacheStoreFactory().create();

            if (adapter instanceof StoreBackend) {
                ((StoreBackend) adapter).create();
            }
        }

        // cache the resource:
        itemCache = getOrCreateItemsCache(ignite);
    }

    private String getItemCacheName() {
        return cacheConfigFactory.getCacheName(connectorConfig.id());
    }

    private IgniteCache<String, IgniteFetchItem> getOrCreateItemsCache(Ignite ignite) {
        try {
            // create the cached resource:
            final CacheConfiguration<String, IgniteFetchItem> itemCacheConfig = getCacheConfig();
            // Registering the indexed types is what makes the SQL count in startUp possible.
            itemCacheConfig.setIndexedTypes(String.class, IgniteFetchItem.class);

            ignite.addCacheConfiguration(itemCacheConfig);
            // Returns the existing cache if one with this name is already running; otherwise it
            // starts a new one from the configuration.
            final IgniteCache<String, IgniteFetchItem> cache = ignite.getOrCreateCache(itemCacheConfig);

            // load the existing objects:
            cache.loadCache((IgniteBiPredicate<String, IgniteFetchItem> & Serializable) (k, v) -> true);

            return cache;

        } catch (Exception e) {
            logger.error("Problem creating cache", e);
            // Any failure is logged and rethrown unchecked, so both create and startUp fail with
            // it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call returns a new configuration from the factory, always in PARTITIONED mode and keyed
     * by connectorConfig.id().
     */
    public CacheConfiguration<String, IgniteFetchItem> getCacheConfig() {
        return cacheConfigFactory.get(connectorConfig.id(), CacheMode.PARTITIONED);
    }
}
