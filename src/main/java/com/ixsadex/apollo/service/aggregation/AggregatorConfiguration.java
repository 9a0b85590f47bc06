/*
 * Holds the aggregation service's tunable settings as Governator-bound fields, each keyed by a
 * property name from AggregatorConfigurationConstants and falling back to a fixed default when no
 * value is configured. The constructor passes the ZooKeeper configuration component and the metric
 * registry to the ConfigurationComponent base class. Callers then read each setting through its
 * Supplier.
 */
package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import javax.inject.Inject;

@AutoBindSingleton
@Singleton
public class AggregatorConfiguration extends ConfigurationComponent {

    /**
     * Guice supplies both dependencies, and the singleton annotations make this one shared
     * instance for everyone who injects it.
     */
    @Inject
    public AggregatorConfiguration(ZooKeeperConfigurationComponent zkFactory, MetricRegistry metricRegistry) {
        super(zkFactory, metricRegistry);
    }

    /**
     * The default of 500 documents per batch matches DEFAULT_FUSION_PIPELINE_WRITER_SIZE, but it
     * is written here as its own literal.
     */
    @Configuration(value = AggregatorConfigurationConstants.FUSION_PIPELINE_WRITER_SIZE,
            documentation = "The number of documents to batch before posting to the index pipeline")
    public Supplier<Integer> fusionPipelineWriterSize = Suppliers.ofInstance(500);

    @Configuration(value = AggregatorConfigurationConstants.AGGREGATOR_MAX_SPLIT_SIZE,
            documentation = "Number of documents per each task in a Spark job")
    public Supplier<Long> aggregatorMaxSplitSize = Suppliers.ofInstance(100000L);

    @Configuration(value = AggregatorConfigurationConstants.AGGREGATOR_SPLIT_FIELD_NAME,
            documentation = "The field to use for intra shard splitting")
    public Supplier<String> aggregatorSplitFieldName = Suppliers.ofInstance("_version_");


    /**
     * Unlike the other settings, this default is taken from AggregatorConfigurationConstants
     * rather than written inline.
     */
    @Configuration(value = AggregatorConfigurationConstants.AGGREGATOR_SPLITS_PER_SHARD,
            documentation = "Controls the parallelism when reading job input data from Solr.")
    public Supplier<Integer> aggregatorSplitsPerShard = Suppliers.ofInstance(AggregatorConfigurationConstants.AGGREGATOR_SPLITS_PER_SHARD_DEFAULT);
}
