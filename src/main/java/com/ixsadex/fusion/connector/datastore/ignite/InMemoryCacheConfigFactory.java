/*
 * Builds cache configurations with no cache store factory, so entries live only in Ignite memory
 * under a name of their own.
 */
package com.ixsadex.fusion.connector.datastore.ignite;

import com.ixsadex.fusion.connector.datastore.ignite.model.IgniteFetchItem;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

public class InMemoryCacheConfigFactory implements IgniteCacheConfigFactory {

    @Override
    public CacheConfiguration<String, IgniteFetchItem> get(String name, CacheMode cacheMode) {
        final CacheConfiguration<String, IgniteFetchItem> cacheConfig = new CacheConfiguration<>();
        // For configId "abc" the cache is named "abc_job_state_in_memory".
        cacheConfig.setName(getCacheName(name));
        cacheConfig.setCacheMode(cacheMode);
        // FULL_SYNC makes writes wait for every copy, here the primary plus 2 backups.
        cacheConfig.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);
        cacheConfig.setBackups(2);

        return cacheConfig;
    }

    @Override
    public String getCacheName(String configId) {
        return String.format("%s_job_state_in_memory", configId);
    }
}
