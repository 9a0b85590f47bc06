/*
 * Keeps debug-pipeline responses in an in-memory Guava cache keyed by string. A missing entry is
 * computed through a function the caller supplies, and single entries can be dropped on request.
 */
package com.ixsadex.fusion.service.connectors.job.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.inject.Inject;

public class DefaultSampleCache implements SampleCache<IndexPipelineClientResource.IndexPipelineDebugResponse> {

  private final Cache<String, IndexPipelineClientResource.IndexPipelineDebugResponse> cache;

  /**
   * Lets a prebuilt cache be injected, for example one with other limits or a fake clock.
   */
  @VisibleForTesting
  public DefaultSampleCache(Cache<String, IndexPipelineClientResource.IndexPipelineDebugResponse> cache) {
    this.cache = cache;
  }

  @Inject
  public DefaultSampleCache() {
    // Holds at most MAX_CACHE_SIZE (20) entries, and each one expires LIFETIME_SEC (300) seconds
    // after it was last read or written.
    this.cache =
      CacheBuilder
        .newBuilder()
          .maximumSize(MAX_CACHE_SIZE)
          .expireAfterAccess(LIFETIME_SEC, TimeUnit.SECONDS)
          .build();
  }

  @Override
  public IndexPipelineClientResource.IndexPipelineDebugResponse getCacheResults(String keyCache,
                                                                                Function<String, IndexPipelineClientResource.IndexPipelineDebugResponse>
                                                                                  callback) throws ExecutionException {
    // Guava runs the callback only on a miss, and concurrent callers for the same key wait for
    // that one load. Runtime exceptions from the callback come back as
    // UncheckedExecutionException, and a null result is never stored.
    return cache.get(keyCache, () -> callback.apply(keyCache));
  }

  @Override
  public void clear(String keyCache) {
    // Removes the entry so the next lookup recomputes it; an absent key is a no-op.
    cache.invalidate(keyCache);
  }
}
