/*
 * Declares the SQL engine's tunable settings as Governator-bound Supplier fields on top of
 * SparkConfiguration. Each initial Suppliers.ofInstance value is the default that applies when the
 * named property is not set, and callers read values through get().
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.spark.conf.SparkConfiguration;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import javax.inject.Inject;

/**
 * Bound once for the whole injector, so every consumer shares the same configuration instance.
 */
@AutoBindSingleton
@Singleton
public class SparkThriftServerConfiguration extends SparkConfiguration {

  @Configuration("fusion.sql.realm")
  public Supplier<String> sparkSQLFusionRealm = Suppliers.ofInstance("native");

  /**
   * Kept as a size string, for example 1g; it is not parsed here.
   */
  @Configuration("fusion.sql.memory")
  public Supplier<String> sparkSQLMemory = Suppliers.ofInstance("1g");

  @Configuration("fusion.sql.executor.cores")
  public Supplier<Integer> sparkExecutorCores = Suppliers.ofInstance(1);

  @Configuration("fusion.sql.cores")
  public Supplier<Integer> sparkSqlCores = Suppliers.ofInstance(1);

  @Configuration("fusion.sql.driver.uiport")
  public Supplier<String> sqlDriverUiPort = Suppliers.ofInstance("4050");

  /**
   * An integer threshold that defaults to 10000; the long-valued thresholds below use L literals,
   * for example 30000000L, to match their Supplier<Long> types.
   */
  @Configuration("fusion.sql.max.no.limit.threshold")
  public Supplier<Integer> sqlMaxNoLimitThreShold = Suppliers.ofInstance(10000);

  @Configuration("fusion.sql.bucket_size_limit.threshold")
  public Supplier<Long> sqlBucketSizeLimitThreshold = Suppliers.ofInstance(30000000L);

  /**
   * The boolean flags default to false for dynamic allocation and to true for the local-mode UI.
   */
  @Configuration("fusion.sql.dynamicAllocationEnabled")
  public Supplier<Boolean> sqlDynamicAllocationEnabled = Suppliers.ofInstance(false);

  @Configuration("fusion.sql.enable.local.mode.ui")
  public Supplier<Boolean> sqlEnableLocalModeUI = Suppliers.ofInstance(true);

  @Configuration("fusion.sql.max_scan_rows")
  public Supplier<Long> sqlMaxScanRows = Suppliers.ofInstance(2000000L);

  @Configuration("fusion.sql.join_sample_threshold")
  public Supplier<Integer> sqlSampleJoinThreshold = Suppliers.ofInstance(20000);

  @Configuration("fusion.sql.max.cache.rows")
  public Supplier<Long> sqlMaxCacheRows = Suppliers.ofInstance(5000000L);

  /**
   * The ZooKeeper configuration component and the metric registry are passed straight to
   * SparkConfiguration.
   */
  @Inject
  public SparkThriftServerConfiguration(ZooKeeperConfigurationComponent zkFactory, MetricRegistry metricRegistry) {
    super(zkFactory, metricRegistry);
  }

}
