package com.ixsadex.spark.client;

import com.google.common.base.Supplier;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;

/**
 * Use this abstract class for all clients where there is a reasonable degree of latency between the execution,
 * and the actual startup of Spark and/or the job.
 */
abstract class AbstractLaunchingSparkClient extends AbstractSparkClient {
  /**
   * The thread-count supplier is passed on unread; the parent constructor reads it once, so later
   * changes to its value are not seen.
   */
  public AbstractLaunchingSparkClient(DefaultExecutorComponent executorComponent, SparkDriverConfiguration sparkDriverConfiguration, CuratorComponent curatorComponent, SparkMasterLocator sparkMasterLocator, Supplier<Integer> threadCount) {
    super(executorComponent, sparkDriverConfiguration, curatorComponent, sparkMasterLocator, threadCount);
  }
}
