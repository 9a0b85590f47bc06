/*
 * Holds two Spark settings, executor memory and the task failure limit, as Governator-configured
 * string fields. Each field starts from its default in SparkConfigurationConstants and is bound to
 * the matching Spark property key. The ZooKeeper configuration component and metric registry go
 * straight to the base component.
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

@AutoBindSingleton
@Singleton
public class SparkConfiguration extends ConfigurationComponent {
  /**
   * Kept as a string in Spark's size notation; the default is 2g.
   */
  @Configuration(value = SparkConfigurationConstants.SPARK_EXECUTOR_MEMORY,
          documentation = "Amount of memory assigned to an executor")
  public String sparkExecutorMemory = SparkConfigurationConstants.DEFAULT_SPARK_EXECUTOR_MEMORY;

  @Configuration(value = SparkConfigurationConstants.SPARK_TASK_MAX_FAILURES,
          documentation = "Maximum number of tasks allowed to fail")
  public String maxTaskFailures = SparkConfigurationConstants.DEFAULT_SPARK_TASK_MAX_FAILURES;

  @Inject
  public SparkConfiguration(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
    super(curatorComponent, metricRegistry);
  }

}
