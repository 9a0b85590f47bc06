/*
 * Applies a data asset's cache strategy to its Spark SQL table. The constructor calls run, which
 * schedules a periodic uncache task (TTL) and a periodic uncache-then-recache task (refresh) on a
 * daemon Timer. For solr-format assets with autoRefresh it also registers a listener with the
 * SolrIndexWatcher, and that listener recaches the table when the index changes. Dropping and
 * refreshing act only on a table that is already cached, so nothing here caches a table for the
 * first time. close cancels the timer and removes the listener.
 */
package com.ixsadex.spark.catalog;

import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.spark.SolrConf;
import com.ixsadex.spark.SolrRelation;
import com.ixsadex.spark.solr.SolrIndexListener;
import com.ixsadex.spark.solr.SolrIndexWatcher;
import com.ixsadex.spark.solr.WatcherQuery;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.spark.sql.SQLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class TableCachingStrategyImpl implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(TableCachingStrategyImpl.class);

  private final DataAsset dataAsset;
  private final SQLContext sqlContext;
  private final String defaultZkHost;
  /**
   * Daemon timer, so pending tasks do not keep the JVM alive; its single thread runs the TTL and
   * refresh tasks one after another.
   */
  private final Timer timer = new Timer(this.getClass().toString(), true);
  private final SolrIndexWatcher solrIndexWatcher;
  private SolrIndexListener solrIndexListener;

  public TableCachingStrategyImpl(DataAsset dataAsset, SQLContext sqlContext,
                                  SolrIndexWatcher solrIndexWatcher, String zkhost) {
    this.dataAsset = dataAsset;
    this.sqlContext = sqlContext;
    this.solrIndexWatcher = solrIndexWatcher;
    this.defaultZkHost = zkhost;
    run();
  }

  /**
   * Returns at once when the asset has no strategy, and each of the three mechanisms is enabled on
   * its own setting.
   */
  public void run() {
    DataAsset.CacheStrategy cacheStrategy = this.dataAsset.cacheStrategy;
    if (cacheStrategy == null)
      return;
    log.info("Cache strategy defined for table: {} is {}", dataAsset.name, cacheStrategy);

    // intervals are given in minutes
    if (cacheStrategy.timeToLive != null && cacheStrategy.timeToLive.intValue() > 0) {
      // Minutes are turned into milliseconds, so a timeToLive of 5 gives 300000; with an initial
      // delay of 0 the first run happens right away.
      Integer frequency = (cacheStrategy.timeToLive.intValue() * 60 * 1000);
      timer.schedule(getTimerTaskForTTL(), 0, frequency);
    }

    if (cacheStrategy.refreshFrequency != null && cacheStrategy.refreshFrequency.intValue() > 0) {
      Integer frequency = (cacheStrategy.refreshFrequency.intValue() * 60 * 1000);
      timer.schedule(getTimerTaskForRefresh(), 0, frequency);
    }

    // format is only read when autoRefresh is true, and it must then be non-null.
    if (cacheStrategy.autoRefresh != null && cacheStrategy.autoRefresh && this.dataAsset.format.equals("solr")) {
      solrIndexListener = new SolrIndexListener() {
        @Override
        public String id() {
          return UUID.randomUUID().toString();
        }

        @Override
        public void indexChanged(final long numDocs) {
          log.info("Index changed for table {}. Refreshing cache. New doc count {}",
              TableCachingStrategyImpl.this.dataAsset.name, numDocs);
          refreshCache();
        }
      };
      // The watcher query is built from the same asset options passed to SolrConf, and a zkhost
      // option overrides the default host given to the constructor.
      SolrQuery solrQuery = SolrRelation.buildQuery(new SolrConf(FusionCatalogRelation.toScalaMap(dataAsset.getOptionsMap())));
      String collection = dataAsset.getOptionsMap().get("collection");
      String zkhost = dataAsset.getOptionsMap().get("zkhost");
      if (zkhost == null) {
        zkhost = this.defaultZkHost;
      }
      WatcherQuery watcherQuery = new WatcherQuery(collection, zkhost, Option.apply(solrQuery), UUID.randomUUID().toString());
      solrIndexWatcher.addListener(watcherQuery, solrIndexListener);
    }
  }

  private TimerTask getTimerTaskForTTL() {
    return new TimerTask() {
      @Override
      public void run() {
        log.info("TTL expiry, dropping cache for table {}", dataAsset.name);
        dropCache();
      }
    };
  }

  private TimerTask getTimerTaskForRefresh() {
    return new TimerTask() {
      @Override
      public void run() {
        log.info("Refreshing cache for table {}", dataAsset.name);
        refreshCache();
      }
    };
  }

  private void dropCache() {
    if (this.sqlContext.isCached(this.dataAsset.name)) {
      this.sqlContext.uncacheTable(dataAsset.name);
    }
  }

  /**
   * Uncaching and then caching again drops the stale cached data; a table that is not currently
   * cached is left alone.
   */
  private void refreshCache() {
    if (this.sqlContext.isCached(dataAsset.name)) {
      this.sqlContext.uncacheTable(dataAsset.name);
      this.sqlContext.cacheTable(dataAsset.name);
    }
  }

  @Override
  public void close() throws Exception {
    // Cancelling stops all future timer runs, and the listener is removed only if run registered
    // one.
    timer.cancel();
    if (solrIndexListener != null) {
      solrIndexWatcher.removeListener(solrIndexListener);
    }
  }
}
