/*
 * Holds only the option key strings that callers pass to the "solr" data source. Nothing here
 * reads or validates them. Changing a string value changes the key every caller must use in its
 * options, while renaming a val only changes Scala references. Unlike the other keys,
 * ARBITRARY_PARAMS_STRING contains a dot.
 */
package com.ixsadex.spark.util

/**
 * Names of the options read by the "solr" data source (SolrRelation / SolrConf) and by the
 * loaders and writers built on it.
 */
object ConfigurationConstants {
  val SOLR_ZK_HOST_PARAM: String = "zkhost"
  val SOLR_COLLECTION_PARAM: String = "collection"
  val COLLECTION_ALIAS: String = "collection_alias"
  val SOLR_QUERY_PARAM: String = "query"
  val SOLR_FIELD_PARAM: String = "fields"
  val SOLR_FILTERS_PARAM: String = "filters"
  val SOLR_SORT_PARAM: String = "sort"
  val SOLR_ROWS_PARAM: String = "rows"
  val MAX_ROWS: String = "max_rows"
  val SOLR_SPLITS_PER_SHARD_PARAM: String = "splits_per_shard"
  val SOLR_STREAMING_EXPR: String = "expr"
  val SOLR_SQL_STMT: String = "sql"
  val REQUEST_HANDLER: String = "request_handler"
  val ARBITRARY_PARAMS_STRING: String = "solr.params"
  val FLATTEN_MULTIVALUED: String = "flatten_multivalued"
  val EXCLUDE_FIELDS: String = "exclude_fields"
  val COMMIT_WITHIN_MILLI_SECS: String = "commit_within"
  val BATCH_SIZE: String = "batch_size"
  val ACCUMULATOR_NAME: String = "acc_name"
  val SAMPLE_SEED: String = "sample_seed"
  val SAMPLE_PCT: String = "sample_pct"
  val SCHEMA: String = "schema"
  val PARTITION_BY: String = "partition_by"
  val TIME_PERIOD: String = "time_period"
  val DATETIME_PATTERN: String = "datetime_pattern"
  val TIMESTAMP_FIELD_NAME: String = "timestamp_field_name"
  val TIMEZONE_ID: String = "timezone_id"
  val MAX_ACTIVE_PARTITIONS: String = "max_active_partitions"
}
