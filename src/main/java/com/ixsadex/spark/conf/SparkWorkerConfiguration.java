/*
 * Adds worker-process settings to the shared SparkConfiguration keys: integer communication and
 * web UI ports, work directory cleanup, the lost-worker timeout and UI retention. Each Supplier
 * initializer is the default used when its annotated key is unset.
 */
package com.ixsadex.spark.conf;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import javax.inject.Inject;

@AutoBindSingleton
@Singleton
public class SparkWorkerConfiguration extends SparkConfiguration {
    @Configuration(value = "fusion.spark.worker.port", documentation = "Communication port for Spark worker")
    public Supplier<Integer> sparkWorkerPort = Suppliers.ofInstance(8769);

    @Configuration(value = "fusion.spark.worker.webui.port", documentation = "Spark worker web UI port")
    public Supplier<Integer> sparkWorkerUIPort = Suppliers.ofInstance(8082);

    @Configuration(value = "spark.worker.cleanup.enabled", documentation = "Enable Spark work dir cleanup (Usually: ${FUSION_HOME}/var/api/work)")
    public Supplier<Boolean> sparkWorkerCleanupEnabled = Suppliers.ofInstance(true);

    /**
     * In seconds: 3600 times 2 is 7200, so application work directories are kept for two hours
     * instead of Spark's seven days.
     */
    @Configuration(value = "spark.worker.cleanup.appDataTtl", documentation = "The number of seconds to retain application work directories on each worker. Spark default is 7 days")
    public Supplier<Integer> sparkWorkerCleanupAppdataTtl = Suppliers.ofInstance(3600 * 2); // 2h

    /**
     * Half of Spark's sixty-second default, so a silent worker is declared lost after 30 seconds.
     */
    @Configuration(value = "spark.worker.timeout", documentation = "Consider the worker lost after this timeout in seconds. Spark default is 60 seconds")
    public Supplier<Integer> sparkWorkerTimeout = Suppliers.ofInstance(30);

    /**
     * Defaults to 50, half the Spark default of 100 quoted in the documentation.
     */
    @Configuration(value = "spark.worker.ui.retainedDrivers", documentation = "The maximum number of completed drivers to display. Spark default is 100")
    public Supplier<Integer> sparkWorkerUIRetainedDrivers = Suppliers.ofInstance(50);

    @Inject
    public SparkWorkerConfiguration(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
        super(curatorComponent, metricRegistry);
    }
}
