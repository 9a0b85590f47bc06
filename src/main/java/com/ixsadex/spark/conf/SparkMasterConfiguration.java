/*
 * Adds the settings that only the Spark master process needs to the shared SparkConfiguration
 * keys: its communication and web UI ports as integers, and the History Server's periodic
 * event-log cleanup. Each Supplier initializer is the default for the key in its annotation.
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
public class SparkMasterConfiguration extends SparkConfiguration {
    @Configuration(value = "fusion.spark.master.port", documentation = "Communication port for Spark master")
    public Supplier<Integer> sparkMasterPort = Suppliers.ofInstance(8766);

    @Configuration(value = "fusion.spark.master.webui.port", documentation = "Spark master web UI port")
    public Supplier<Integer> sparkMasterUIPort = Suppliers.ofInstance(8767);

    @Configuration(value = "spark.history.fs.cleaner.enabled", documentation = "Specifies whether the History Server should periodically clean up event logs from storage")
    public Supplier<Boolean> sparkHistoryFsCleanerEnabled = Suppliers.ofInstance(true);

    /**
     * Written as a duration string with a unit suffix, so by default the cleaner removes history
     * files older than one day.
     */
    @Configuration(value = "spark.history.fs.cleaner.maxAge", documentation = "Job history files older than this will be deleted when the history cleaner runs")
    public Supplier<String> sparkHistoryFSCleanerMaxAge = Suppliers.ofInstance("1d");

    /**
     * Only passes its dependencies up to SparkConfiguration.
     */
    @Inject
    public SparkMasterConfiguration(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
        super(curatorComponent, metricRegistry);
    }
}
