/*
 * Gathers the property keys read by AggregatorConfiguration, along with a few default values, as
 * static constants so the key strings are shared instead of retyped.
 */
package com.ixsadex.apollo.service.aggregation;

public class AggregatorConfigurationConstants {

    public static final String FUSION_PIPELINE_WRITER_SIZE = "fusion.pipeline.writer.size";
    public static final String AGGREGATOR_MAX_SPLIT_SIZE = "fusion.aggregator.maxSplitSize";
    public static final String AGGREGATOR_SPLIT_FIELD_NAME = "fusion.aggregator.splitFieldName";
    public static final String AGGREGATOR_SPLITS_PER_SHARD = "fusion.aggregator.splitsPerShard";
    public static final String OUTPUT_PARTITIONS = "outputPartitions";
    /**
     * A boxed Integer, used as the default for the splits-per-shard setting.
     */
    public static final Integer AGGREGATOR_SPLITS_PER_SHARD_DEFAULT = 4;
    public static final int DEFAULT_FUSION_PIPELINE_WRITER_SIZE = 500;

}
