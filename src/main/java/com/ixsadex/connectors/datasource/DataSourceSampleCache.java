/*
 * Caches sampled pipeline documents per data source, so repeated sample requests with the same
 * arguments reuse one sampling run. The cache key joins the data source id, parser id, limit and
 * wait time. On a miss, get looks up the data source, builds a DataSourceSampler and samples, but
 * only if the caller's callback agrees. clear drops a single key built the same way.
 */
package com.ixsadex.connectors.datasource;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.ImplementedBy;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataSourceSampleCache {

  private static final Logger logger = LoggerFactory.getLogger(DataSourceSampleCache.class);

  private final Cache<String, List<PipelineDocument>> cache;
  private final ConnectorManagerController manager;
  private final ConfigurationComponent configurationComponent;

  public final static int LIFETIME_SEC = 300;
  private final static int MAX_CACHE_SIZE = 20;

  /**
   * Receives the data source id and returns whether sampling should go ahead on a cache miss.
   */
  public interface Callback extends Function<String, Boolean> {}

  /**
   * Lets injection supply the cache; the default holds at most 20 entries and drops an entry 300
   * seconds after its last access.
   */
  @ImplementedBy(DefaultCacheFactory.class)
  public interface CacheFactory {
    Cache<String, List<PipelineDocument>> get();
  }

  public static class DefaultCacheFactory implements CacheFactory {
    @Override
    public Cache<String, List<PipelineDocument>> get() {
      return CacheBuilder.newBuilder()
                         .maximumSize(MAX_CACHE_SIZE)
                         .expireAfterAccess(LIFETIME_SEC, TimeUnit.SECONDS)
                         .build();
    }
  }

  @Inject
  public DataSourceSampleCache(ConnectorManagerController manager, CacheFactory cacheFactory,
                               ConfigurationComponent configurationComponent) {
    this.manager = manager;
    this.cache = cacheFactory.get();
    this.configurationComponent = configurationComponent;
  }

  public void clear(String dsId, String parserId, @Nullable Integer limit, @Nullable Integer waitSec) {
    // Empty or null parserId is normalized to "" exactly as in get, so both methods build the same
    // key.
    String cacheKey = mkKey(dsId, StringUtils.defaultIfEmpty(parserId, ""), limit, waitSec);
    cache.invalidate(cacheKey);
  }

  private String mkKey(String dsId, String parserId, @Nullable Integer limit, @Nullable Integer waitSec) {
    // Nulls print as "null", e.g. dsId "web", parserId "p", limit 10, waitSec null gives
    // "web.p.10.null", a different key from limit 10 with waitSec 30.
    return String.format("%s.%s.%s.%s", dsId, parserId, limit, waitSec);
  }

  public List<PipelineDocument> get(String dsId, String parserId, Callback callback, @Nullable Integer limit,
                               @Nullable Integer waitSec) throws ExecutionException {

    final String parserKeyToUse = StringUtils.defaultIfEmpty(parserId, "");
    final String cacheKey = mkKey(dsId, parserKeyToUse, limit, waitSec);
    logger.debug("DataSource [{}] sampling cache-key: {}", dsId, cacheKey);
    // Guava runs this loader only when the key is absent and wraps a checked exception, such as an
    // unknown data source, in ExecutionException.
    return cache.get(cacheKey, () -> {
      Optional<DataSource> ds = manager.getDataSource(dsId);

      if (!ds.isPresent()) {
        throw new Exception("Unknown datasource " + dsId);
      }

      final DataSourceSampler sampler = new DataSourceSampler(manager, ds.get(), parserKeyToUse, configurationComponent);
      if (callback.apply(ds.get().getId())) {
        logger.debug("Sampling DataSource [{}]", sampler.getId());
        return sampler.sample(limit, waitSec);
      } else {
        logger.debug("Sampling cache callback returned false, not fetching samples.");
        // This empty list is still cached under the key, so later calls within the lifetime return
        // it without asking the callback again.
        return new ArrayList<>();
      }
    });
  }
}
