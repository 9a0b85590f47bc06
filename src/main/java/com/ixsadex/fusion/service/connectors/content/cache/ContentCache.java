package com.ixsadex.fusion.service.connectors.content.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Recent content results by key (a config id and the request), so the same request does not run
 * a sampling job again while its result is fresh. Entries expire ten minutes after they were made.
 */
public class ContentCache<T> {

  private final Cache<String, T> cache = CacheBuilder.newBuilder()
      .maximumSize(100)
      .expireAfterWrite(10, TimeUnit.MINUTES)
      .build();

  /**
   * The cached result of the key, computed by the loader (given the key) when there is none.
   */
  public T getCacheResults(String key, Function<String, T> loader) throws ExecutionException {
    return cache.get(key, () -> loader.apply(key));
  }

  public void clear(String key) {
    cache.invalidate(key);
  }
}
