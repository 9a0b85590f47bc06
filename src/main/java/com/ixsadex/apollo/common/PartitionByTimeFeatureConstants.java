package com.ixsadex.apollo.common;

import java.util.Collections;
import java.util.Map;

/**
 * Interface fields are implicitly public static final, so the modifiers written here change
 * nothing.
 */
public interface PartitionByTimeFeatureConstants {
    public static final String API_PATH = "/partitionByTime";

    public static final String FEATURE_NAME = "partitionByTime";

    public static final String TS_FIELD_NAME = "timestampFieldName";
    public static final String TIME_PERIOD = "timePeriod";
    public static final String DATETIME_PATTERN = "dateTimePattern";
    public static final String TIMEZONE_ID = "timezoneId";

    // Params mapped to CreateRequest
    public static final String PARTITION_NUM_SHARDS = "numShards";
    public static final String PARTITION_REPLICATION_FACTOR = "replicationFactor";
    public static final String PARTITION_CONFIG_NAME = "configName";
    // Prefix used to name a partition
    public static final String PARTITION_NAME_PREFIX = "partitionNamePrefix";
    // Max number of allowed partitions to be considered 'active'
    public static final String MAX_ACTIVE_PARTITIONS = "maxActivePartitions";

    // Boolean flag indicating if we should delete expired partitions
    public static final String DELETE_EXPIRED = "deleteExpired";
    // Interval in minutes for how often this check should occur.
    // Applies to both the preemptive partition create & the partition expiration functionalities.
    public static final String SCHEDULE_INTERVAL_MINUTES = "scheduleIntervalMinutes";
    // Boolean flag indicating if partition creation should be done proactively (preemptively)
    public static final String PREEMPTIVE_CREATE_ENABLED = "preemptiveCreateEnabled";

    // Default values for some configurable properties
    public static final String DEFAULT_TS_FIELD_NAME = "timestamp_tdt";
    /**
     * The period is a count followed by a unit, so "1DAYS" means one day.
     */
    public static final String DEFAULT_TIME_PERIOD = "1DAYS";
    public static final String DEFAULT_TIMEZONE_ID = "UTC";
    /**
     * Year, month and day are joined by underscores instead of dashes or slashes.
     */
    public static final String DEFAULT_DATETIME_PATTERN = "yyyy_MM_dd";

    /**
     * Collections.EMPTY_MAP is raw and immutable. Any put on it throws
     * UnsupportedOperationException, so callers must copy it before adding params.
     */
    public static final Map<String, Object> DEFAULT_FEATURE_PARAMS = Collections.EMPTY_MAP;
}
