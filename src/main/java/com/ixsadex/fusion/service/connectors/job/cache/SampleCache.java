/*
 * Contract for a string-keyed cache that computes missing values through a callback and evicts
 * single entries; shared constants bound its size and lifetime.
 */
package com.ixsadex.fusion.service.connectors.job.cache;

import java.util.concurrent.ExecutionException;
import java.util.function.Function;

public interface SampleCache<T> {

  int LIFETIME_SEC = 300;

  int MAX_CACHE_SIZE = 20;

  T getCacheResults(String keyCache, Function<String, T> callback) throws ExecutionException;

  void clear(String keyCache);
}
