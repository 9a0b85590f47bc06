/*
 * Implements ConnectorDataStore on top of a JCache cache named connector-data-store, which holds
 * Message values keyed by string. The constructor reuses that cache from the default caching
 * provider when it is present and otherwise builds it. It also hands setup and teardown to the
 * AbstractStatefulService base as the start and stop hooks.
 */
package com.ixsadex.fusion.connector.plugin.api.store;

import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.message.Message;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.state.AbstractStatefulService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.spi.CachingProvider;
import javax.inject.Inject;

public class TransientDataStore extends AbstractStatefulService implements ConnectorDataStore {

    private final Cache<String, Message> cache;
    private Cache<String, ITEM_STATES> itemStates;
    /**
     * Concurrent map from item state to a per-state message cache; it starts empty.
     */
    ConcurrentMap<ITEM_STATES, Cache<String, Message>> itemCaches = Maps.newConcurrentMap();

    @Inject
    public TransientDataStore() {

        // The hooks receive the service as self and cast it back, since this cannot be referenced
        // in arguments to super.
        super(TransientDataStore.class.getSimpleName(), self -> ((TransientDataStore)self).setup(), self -> ((TransientDataStore)self).teardown());

        final String name = "connector-data-store";
        // Caching.getCache looks the cache up in the default provider's default manager and
        // returns null when it does not exist yet.
        final Cache<String, Message> c = Caching.getCache("connector-data-store", String.class, Message.class);
        if (c == null) {

            CachingProvider cachingProvider = Caching.getCachingProvider();

            System.out.println(cachingProvider.getDefaultProperties());

            CacheManager mgr = cachingProvider.getCacheManager();

            MutableConfiguration<String, Message> config = new MutableConfiguration<String, Message>();
            config.setTypes(String.class, Message.class);
            // Store-by-value makes the cache keep copies of entries rather than the caller's
            // objects.
            config.setStoreByValue(true);

            // Any cache of that name in this manager is removed first, so the following lookup
            // finds none and createCache builds a fresh one with this config.
            mgr.destroyCache("connector-data-store");
            cache = ( mgr.getCache("connector-data-store") == null ? mgr.createCache("connector-data-store", config) : mgr.getCache("connector-data-store"));
        } else {
            cache = c;
        }
    }

    private void setup() {


    }

    private void teardown() {

    }

    @Override
    public long getInitialSize() {
        return 0;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void create() {

    }





    @Override
    public PhaseRunner newPhaseRunner(ConnectorConfig connectorConfig, ConnectorJob job, Phase phase, BlockingQueue<Message> output) {
        return null;
    }
}
