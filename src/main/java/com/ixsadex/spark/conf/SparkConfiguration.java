/*
 * Declares the Spark settings shared by the driver, master and worker configuration classes. Each
 * setting is a public Guava Supplier field that Governator's @Configuration annotation binds to
 * the key in its value attribute, and its Suppliers.ofInstance initializer is the default when
 * that key has no value. The constructor only hands its ZooKeeper configuration component and
 * metric registry to ConfigurationComponent. The subclasses add their own keys on top of these
 * fields.
 */
package com.ixsadex.spark.conf;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import javax.inject.Inject;

/**
 * Governator auto-binds this class and Guice scopes it as a singleton, so one instance is shared
 * per injector; each subclass repeats both annotations for itself.
 */
@AutoBindSingleton
@Singleton
public class SparkConfiguration extends ConfigurationComponent {
  @Configuration(value = "spark.dynamicAllocation.enabled", documentation = "Whether to use dynamic resource allocation, which scales the number of executors registered with this application up and down based on the workload")
  public Supplier<Boolean> sparkDynamicAllocEnabled = Suppliers.ofInstance(true);

  @Configuration(value = "spark.dynamicAllocation.initialExecutors", documentation = "Initial number of executors to run if dynamic allocation is enabled")
  public Supplier<Integer> sparkDynamicAllocInitialExecutors = Suppliers.ofInstance(1);

  /**
   * Kept as a string so the unit suffix travels with the number, as in the default of thirty
   * seconds.
   */
  @Configuration(value = "spark.dynamicAllocation.executorIdleTimeout", documentation = "How long an executor is allowed to idle before the Spark master can reclaim its resources.")
  public Supplier<String> sparkExecutorIdleTimeout = Suppliers.ofInstance("30s");

  @Configuration(value = "spark.shuffle.service.enabled", documentation = "Enables the external shuffle service")
  public Supplier<Boolean> sparkShuffleServiceEnabled = Suppliers.ofInstance(true);

  @Configuration(value = "spark.deploy.recoveryMode", documentation = "Recovery mode for Spark master HA")
  public Supplier<String> sparkDeployMode = Suppliers.ofInstance("ZOOKEEPER");

  @Configuration(value = "spark.ui.retainedJobs", documentation = "How many jobs the Spark UI and status APIs remember before garbage collecting")
  public Supplier<Integer> sparkUiRetainedJobs = Suppliers.ofInstance(100);

  /**
   * Both retention limits here default to 50, a quarter of the Spark default of 200 that their
   * documentation states.
   */
  @Configuration(value = "spark.deploy.retainedApplications", documentation = "The maximum number of completed applications to display. Spark default is 200")
  public Supplier<Integer> sparkDeployRetainedApps = Suppliers.ofInstance(50);

  @Configuration(value = "spark.deploy.retainedDrivers", documentation = "The maximum number of completed drivers to display. Spark default is 200")
  public Supplier<Integer> sparkDeployRetainedDrivers = Suppliers.ofInstance(50);

  /**
   * Memory sizes are strings with a unit suffix. SparkAvailableResources parses the worker memory
   * below with SparkUtil.memoryFromString in local mode when spark.executor.memory is unset or
   * blank.
   */
  @Configuration(value = "spark.driver.memory", documentation = "Amount of heap memory to assign to the Spark Driver that is spawned by Fusion")
  public Supplier<String> sparkDriverMemory = Suppliers.ofInstance("2g");

  @Configuration(value = "fusion.spark.worker.memory", documentation = "Total amount of memory to allow Spark applications to use on the machine. Equivalent to SPARK_WORKER_MEMORY in spark")
  public Supplier<String> sparkWorkerMemory = Suppliers.ofInstance("4g");

  /**
   * The three port settings here are strings, while the master and worker subclasses declare their
   * ports as Integer suppliers.
   */
  @Configuration(value = "spark.driver.port", documentation = "Port for the driver to listen on. This is used for communicating with the executors and the standalone Master. ")
  public Supplier<String> sparkDriverPort = Suppliers.ofInstance("8772");

  @Configuration(value = "spark.blockManager.port", documentation = "Port for all block managers to listen on. These exist on both the driver and the executors.")
  public Supplier<String> sparkBlockManagerPort = Suppliers.ofInstance("8788");

  @Configuration(value = "spark.shuffle.service.port", documentation = "Port on which the external shuffle service will run.")
  public Supplier<String> sparkShuffleServicePort = Suppliers.ofInstance("7337");

  @Inject
  public SparkConfiguration(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
    super(curatorComponent, metricRegistry);
  }
}
