/*
 * Caches sampled documents per data source so that repeated sample requests with the same data
 * source id, limit and wait time reuse one result instead of sampling again. The injected
 * CacheFactory supplies the Guava cache, clear() drops one entry, and get() either returns the
 * stored list or builds a DataSourceSampler and runs it on a miss.
 */
package com.ixsadex.resources.connectors;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.ImplementedBy;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorManager;
import com.ixsadex.connectors.ConnectorRegistry;
import com.ixsadex.connectors.DataSourceSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataSourceSampleCache {

  private static final Logger logger = LoggerFactory.getLogger(DataSourceSampleCache.class);

  /**
   * Decides, given the data source id, whether sampling should actually run when a cache miss
   * occurs.
   */
  public interface Callback extends Function<String, Boolean> {
  }

  public static class DefaultCacheFactory implements CacheFactory {
    @Override
    public Cache<String, List<PipelineDocument>> get() {
      // Holds at most 20 keys, and an entry expires 300 seconds after it was last read or written,
      // so frequent reads keep it alive.
      return CacheBuilder.newBuilder().maximumSize(MAX_CACHE_SIZE).expireAfterAccess(LIFETIME_SEC, TimeUnit.SECONDS).build();
    }
  }

  /**
   * Guice binds this to DefaultCacheFactory unless another binding is given, which lets a
   * different cache be injected.
   */
  @ImplementedBy(DefaultCacheFactory.class)
  public interface CacheFactory {
    public Cache<String, List<PipelineDocument>> get();
  }

  private final Cache<String, List<PipelineDocument>> cache;
  private final ConnectorManager manager;
  private final ConnectorRegistry registry;

  public final static int LIFETIME_SEC = 300;
  private final static int MAX_CACHE_SIZE = 20;

  @Inject
  public DataSourceSampleCache(ConnectorRegistry registry, ConnectorManager manager, CacheFactory cacheFactory) {
    this.manager = manager;
    this.registry = registry;
    this.cache = cacheFactory.get();
  }

  /**
   * The arguments must match those given to get(), including nulls, because they build the same
   * key.
   */
  public void clear(String dsId, @Nullable Integer limit, @Nullable Integer waitSec) {
    String cacheKey = mkKey(dsId, limit, waitSec);
    cache.invalidate(cacheKey);
  }

  /**
   * Nulls format as the text null, so dsId ds1 with limit 10 and no waitSec gives the key
   * ds1.10.null.
   */
  private String mkKey(String dsId, @Nullable Integer limit, @Nullable Integer waitSec) {
    return String.format("%s.%s.%s", dsId, limit, waitSec);
  }

  public List<PipelineDocument> get(
      final String dsId,
      final Callback callback,
      @Nullable final Integer limit,
      @Nullable final Integer waitSec) throws ExecutionException {

    String cacheKey = mkKey(dsId, limit, waitSec);

    logger.debug("DataSource [{}] sampling cache-key: {}", dsId, cacheKey);
    // On a miss Guava runs this loader and stores its result; a checked exception from it, such as
    // the unknown data source case, reaches the caller wrapped in ExecutionException and nothing
    // is stored.
    return cache.get(cacheKey, new Callable<List<PipelineDocument>>() {
      @Override
      public List<PipelineDocument> call() throws Exception {
        DataSource ds = manager.getDataSource(dsId);
        if (ds == null) {
          throw new Exception("Unknown datasource " + dsId);
        }
        DataSourceSampler sampler = new DataSourceSampler(manager, registry, ds);
        // The callback runs only on a miss, never when the list is already cached.
        boolean shouldDoSampling = callback.apply(ds.getId());
        if (shouldDoSampling) {
          logger.debug("Sampling DataSource [{}]", sampler.getId());
          return sampler.sample(limit, waitSec);
        } else {
          logger.debug("Sampling cache callback returned false, not fetching samples.");
          // This empty list is cached like any other result, so later calls with this key return
          // it until it expires or clear() removes it.
          return new ArrayList<>();
        }
      }
    });
  }
}
