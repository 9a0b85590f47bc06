/*
 * Builds cache configurations whose updates are written behind, through a FusionStoreAdapter store
 * factory, to an external store. Reads are never pulled through from that store.
 */
package com.ixsadex.fusion.connector.datastore.ignite;

import com.ixsadex.fusion.connector.datastore.ignite.cache.FusionStoreAdapter;
import com.ixsadex.fusion.connector.datastore.ignite.model.IgniteFetchItem;

import javax.inject.Inject;

import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

public class SolrCacheConfigFactory implements IgniteCacheConfigFactory {

    @Inject
    public SolrCacheConfigFactory() {}

    @Override
    public CacheConfiguration<String, IgniteFetchItem> get(String name, CacheMode cacheMode) {
        // For configId "abc" the cache is named "abc_job_state", which IgniteStore also uses to
        // destroy the cache.
        final String cacheName = getCacheName(name);
        final CacheConfiguration<String, IgniteFetchItem> cacheConfig = new CacheConfiguration<>();
        cacheConfig.setName(cacheName);
        cacheConfig.setCacheMode(cacheMode);
        cacheConfig.setBackups(2);
        cacheConfig.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
        cacheConfig.setAtomicityMode(CacheAtomicityMode.ATOMIC);

        // write-behind to the external store:
        cacheConfig.setWriteBehindEnabled(true);
        // Buffered writes are flushed when 10240 entries are waiting or every 5000 ms, and sent in
        // batches of 1000.
        cacheConfig.setWriteBehindBatchSize(1000);
        cacheConfig.setWriteBehindFlushSize(10240);
        cacheConfig.setWriteBehindFlushFrequency(5000);

        // external store:
        cacheConfig.setCacheStoreFactory(new FusionStoreAdapter.FusionCacheStoreFactory(cacheName));
        // With read-through off, a cache miss does not query the store. Stored entries reach
        // memory only through the loadCache call in IgniteStore. Write-through must be on for the
        // write-behind settings to push updates.
        cacheConfig.setReadThrough(false);
        cacheConfig.setWriteThrough(true);

        return cacheConfig;
    }

    @Override
    public String getCacheName(String configId) {
        return String.format("%s_job_state", configId);
    }
}
