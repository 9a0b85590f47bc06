/*
 * Contract for building string-keyed Ignite cache configurations of fetch items from a name and a
 * cache mode.
 */
package com.ixsadex.fusion.connector.datastore.ignite;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.datastore.ignite.model.IgniteFetchItem;

import java.util.List;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;

public interface IgniteCacheConfigFactory {

    /**
     * One-element list holding only the string "*".
     */
    List<String> ALL = Lists.newArrayList("*");

    CacheConfiguration<String, IgniteFetchItem> get(String cacheName, CacheMode cacheMode);

    String getCacheName(String name);
}
