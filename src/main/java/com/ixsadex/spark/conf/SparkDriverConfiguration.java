/*
 * Adds driver-only Spark settings to the shared SparkConfiguration keys, using the same Supplier
 * fields whose initializers act as defaults for the keys named in their @Configuration
 * annotations. Because it extends SparkConfiguration, one instance exposes every shared key
 * alongside the driver-specific ones. SparkAvailableResources receives this class and reads from
 * it both an inherited field, the worker memory, and free-form keys through getString.
 */
package com.ixsadex.spark.conf;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import javax.inject.Inject;

@AutoBindSingleton
@Singleton
public class SparkDriverConfiguration extends SparkConfiguration {
  /**
   * The default ID is generated once, when the field is initialized, so each instance carries a
   * fresh short alphanumeric ID unless the key is set.
   */
  @Configuration(value = "fusion.spark.driver.id", documentation = "This Spark driver's unique ID")
  public Supplier<String> driverId = Suppliers.ofInstance(UUIDUtils.shortAlphanumeric());

  /**
   * Counted in seconds, so the default allows two minutes for startup.
   */
  @Configuration(value = "fusion.spark.driver.startTimeout", documentation = "The maximum time to wait for the driver to start up, in seconds")
  public Supplier<Integer> driverStartTimeout = Suppliers.ofInstance(120);

  @Configuration(value = "spark.task.maxFailures", documentation = "Maximum number of tasks allowed to fail")
  public Supplier<Integer> maxTaskFailures = Suppliers.ofInstance(10);

  /**
   * Both fractions are floats and, per their documentation, apply only in standalone mode.
   */
  @Configuration(value = "fusion.spark.cores.fraction", documentation = "Fraction of cores to assign to Spark executors. Only used in standalone mode")
  public Supplier<Float> coresFraction = Suppliers.ofInstance(0.8f);

  @Configuration(value = "fusion.spark.executor.memory.fraction", documentation = "Fraction of memory to assign to Spark executors. Only used in standalone mode")
  public Supplier<Float> memoryFraction = Suppliers.ofInstance(0.5f);

  /**
   * Expressed in megabytes as an integer, unlike the string memory sizes with unit suffixes.
   */
  @Configuration(value = "fusion.spark.executor.memory.min", documentation = "Minimum amount of memory to assign to Spark executors")
  public Supplier<Integer> minMemoryInMB = Suppliers.ofInstance(512);

  @Configuration(value = "fusion.spark.idleTime", documentation = "Idle time for Spark application before it is closed (in seconds)")
  public Supplier<Integer> idleTime = Suppliers.ofInstance(60);

  @Configuration(value = "spark.scheduler.mode", documentation = "Share resources between jobs within this context")
  public Supplier<String> sparkSchedulerMode = Suppliers.ofInstance("FAIR");

  @Configuration(value = "spark.eventLog.enabled", documentation = "Enable eventlog for re-constructing the job details after we close the context")
  public Supplier<Boolean> sparkEventLogEnabled = Suppliers.ofInstance(true);

  /**
   * Has effect only when spark.eventLog.enabled above is true.
   */
  @Configuration(value = "spark.eventLog.compress", documentation = "Whether to compress logged events, if spark.eventLog.enabled is true")
  public Supplier<Boolean> sparkEventlogCompress = Suppliers.ofInstance(true);

  @Configuration(value = "spark.logConf", documentation = "Log effective SparkConf, useful for debugging")
  public Supplier<Boolean> sparkLogConf = Suppliers.ofInstance(true);

  /**
   * The documentation text is split across two concatenated literals; the default keeps field
   * names case-insensitive.
   */
  @Configuration(value = "spark.sql.caseSensitive", documentation = "Whether SparkSession should be case sensitive to field names." +
          " Users should set this configuration to 'true' to work with case sensitive field names. See APOLLO-13288 ")
  public Supplier<Boolean> sparkSqlCaseSensitive = Suppliers.ofInstance(false);

  @Configuration(value = "spark.driver.parallelism", documentation = "Number of tasks to execute in parallel on the driver")
  public Supplier<Integer> parallelism = Suppliers.ofInstance(5);

  /**
   * Suppliers.ofInstance accepts null, so when the key is unset get() returns null and readers
   * must handle a missing JVM argument string.
   */
  @Configuration(value = "fusion.spark.driver.jvmArgs", documentation = "JVM options to pass to the Spark driver")
  public Supplier<String> driverJvmArgs = Suppliers.ofInstance(null);

  /**
   * Defaults to true, so by default the driver JVM is set up to exit when it runs out of memory.
   */
  @Configuration(value = "fusion.spark.driver.killOnOOM", documentation = "Whether the Spark Driver JVM shoudl be configured to die automatically if it runs out of memory")
  public Supplier<Boolean> killDriverOnOOM = Suppliers.ofInstance(true);

  @Inject
  public SparkDriverConfiguration(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
    super(curatorComponent, metricRegistry);
  }
}
