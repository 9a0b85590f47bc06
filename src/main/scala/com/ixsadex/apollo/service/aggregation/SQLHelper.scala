/*
 * Builds Spark SQL text for aggregating user behaviour signals, such as session rollups, click
 * aggregations and user or query preferences keyed by pairs of columns. Small string members
 * supply shared fragments like the type filter, time decay, weighted sum and filter splitting, and
 * the builder methods interpolate them into two-stage queries. Those queries group rows per type
 * first and then sum across types. The generated SQL still holds placeholders such as
 * ${inputCollection}, ${signalTypes} and ${signalTypeWeights}, and prepareSql swaps only the
 * inputCollection ones for a real table name.
 */
package com.ixsadex.apollo.service.aggregation

import com.ixsadex.spark.catalog.SQLSupport

/**
 * Some helper functions for building the SQL used to aggregate user behavior signals.
 */
object SQLHelper {

  /**
   * Concatenation keeps a literal ${signalTypes} placeholder in the SQL, and prepareSql does not
   * replace it; the builders prefix it with an alias, giving s.type IN (${signalTypes}).
   */
  def typeWhereFilter: String = s"type IN (" + '$' + s"{signalTypes})"

  def typeWeightStr: String = s"click:1.0,cart:10.0,purchase:25.0"
  def typeWeightStrQuery: String = s"request:1.0,click:5.0,cart:10.0,purchase:25.0"

  /**
   * The $$ escape makes the result the literal text ${inputCollection} rather than an interpolated
   * value.
   */
  def inputCollectionVar = s"""$${inputCollection}"""

  /**
   * The Scala literal yields ' \\$ ' in SQL, which Spark unescapes to the regex " \$ ", so "a $ b"
   * splits into ["a","b"].
   */
  def splitFilters: String = "SPLIT(filters, ' \\\\$ ') AS filters_ss"
  def splitFiltersAggr: String = "SPLIT(filters_s, ' \\\\$ ') AS filters_ss"

  /**
   * The $$ yields a literal $, so the final text ends with '${signalTypeWeights}' as a quoted SQL
   * string placeholder.
   */
  def weightedSum: String = s"weighted_sum(typed_weight_d, type, '$$" + "{signalTypeWeights}')"

  def signalsFor(collection: String): String = collection+"_signals"
  /**
   * replaceAll takes a regex and strips every occurrence, so "products_signals" becomes
   * "products", inverting signalsFor.
   */
  def primaryFrom(signalsCollection: String): String = signalsCollection.replaceAll("_signals", "")

  /**
   * The embedded quotes make the interval a SQL string literal when spliced into typeTimeDecay.
   */
  def timeDecayInterval: String = "\"30 days\""
  def typeTimeDecay: String = s"time_decay(count_i, timestamp_tdt, $timeDecayInterval, ref_time, weight_d) AS typed_weight_d"

  /**
   * Groups non-session signals by session, skipping sessions that already have a 'session' row,
   * and keeps only sessions idle or open for at least the configured seconds.
   */
  def buildSessionRollupSQL(): String =
    s"""
       |WITH session_agg AS (
       |     SELECT COUNT(1) AS activity_count,
       |            MIN(timestamp_tdt) AS start,
       |            MAX(timestamp_tdt) AS end,
       |            timediff(MAX(timestamp_tdt), MIN(timestamp_tdt), "MINUTES") AS duration,
       |            'session' AS type,
       |            first(user_id) AS user,
       |            session_keywords(query) AS keywords,
       |            session
       |       FROM `$${inputCollection}`
       |      WHERE timestamp_tdt IS NOT NULL
       |        AND type != 'session'
       |        AND session IS NOT NULL
       |        AND session NOT IN (SELECT session FROM `$${inputCollection}` WHERE type = 'session' AND session IS NOT NULL)
       |   GROUP BY session
       |     HAVING timediff(current_timestamp(), MAX(timestamp_tdt), "SECONDS") >= $${elapsedSecsSinceLastActivity} OR timediff(current_timestamp(), MIN(timestamp_tdt), "SECONDS") >= $${elapsedSecsSinceSessionStart})
       | SELECT activity_count, start, end, duration, type, user, keywords, session FROM session_agg
     """.stripMargin

  // type(s) are grouped first, with time-decay applied
  // then, all weights are summed for the unique key
  def buildTypeGroupedTimeDecayAggrSQL(tableName: String, key1: String, key2: String): String = {
    // The inner query sums counts per key pair and type, and the outer query sums those counts and
    // applies weighted_sum across types; for example, key1 doc_id and key2 user_id yield columns
    // doc_id_s and user_id_s.
    s"""
    | WITH signal_type_groups AS (
    |    SELECT SUM(count_i) AS typed_aggr_count_i,
    |           $key1,
    |           $key2,
    |           type,
    |           $typeTimeDecay
    |      FROM $tableName
    |     WHERE $typeWhereFilter
    |  GROUP BY $key2, $key1, type
    | ) SELECT SUM(typed_aggr_count_i) AS aggr_count_i,
    |          $key1 AS ${key1}_s,
    |          $key2 AS ${key2}_s,
    |          $weightedSum AS weight_d
    |     FROM signal_type_groups
    | GROUP BY $key1, $key2
  """.stripMargin
  }

  /**
   * Joins the table named by signalsFor(primary) to primary on doc_id = id, so a metadata column
   * such as brand can be aggregated per user_id or query.
   */
  def buildTypeGroupedTimeDecayMetadataAggrSQL(primary: String, metadataColumn: String, signalKey: String): String = {
    s"""
    |  WITH signal_type_groups AS (
    |      SELECT p.$metadataColumn AS $metadataColumn,
    |             SUM(s.count_i) AS typed_aggr_count_i,
    |             s.$signalKey AS $signalKey,
    |             s.type AS type,
    |             $typeTimeDecay
    |        FROM ${signalsFor(primary)} s
    |  INNER JOIN $primary p
    |          ON s.doc_id = p.id
    |       WHERE s.$typeWhereFilter
    |    GROUP BY p.$metadataColumn, s.$signalKey, s.type
    | ) SELECT SUM(typed_aggr_count_i) AS aggr_count_i,
    |          $metadataColumn,
    |          $signalKey AS ${signalKey}_s,
    |          $weightedSum AS weight_d
    |     FROM signal_type_groups
    | GROUP BY $metadataColumn, $signalKey
  """.stripMargin
  }

  def buildUserMetadataColumnAggregationSQL(primaryCollection: String, metadataColumn: String): String = {
    buildTypeGroupedTimeDecayMetadataAggrSQL(primaryCollection, metadataColumn, "user_id")
  }

  def buildQueryMetadataColumnAggregationSQL(primaryCollection: String, metadataColumn: String): String = {
    buildTypeGroupedTimeDecayMetadataAggrSQL(primaryCollection, metadataColumn, "query")
  }

  /**
   * Re-sums weight_d and aggr_count_i of rows that are already aggregated, and re-splits filters_s
   * for each query, doc and filter group.
   */
  def buildClickAggregationRollupSQL(aggrCollection: String): String = {
    s"""
       |   SELECT query_s,
       |          query_s as query_t,
       |          doc_id_s,
       |          filters_s,
       |          first(aggr_type_s) AS aggr_type_s,
       |          $splitFiltersAggr,
       |          SUM(weight_d) AS weight_d,
       |          SUM(aggr_count_i) AS aggr_count_i
       |     FROM $aggrCollection
       | GROUP BY query_s, doc_id_s, filters_s
     """.stripMargin
  }

  /**
   * The LEFT JOIN attaches filters from 'response' rows matched by fusion_query_id, and signals
   * without a match keep null filters but are still grouped.
   */
  def buildClickAggregationSQL(): String = {
    s"""
         | WITH sigs_with_filters AS (
         |   SELECT c.query as query,
         |          c.doc_id,
         |          q.filters_s as filters,
         |          c.type,
         |          c.ref_time,
         |          c.count_i,
         |          c.timestamp_tdt,
         |          c.weight_d
         |     FROM `$inputCollectionVar` c
         | LEFT JOIN (SELECT id, filters_s FROM `$inputCollectionVar` WHERE type='response') q ON q.id = c.fusion_query_id
         |    WHERE c.$typeWhereFilter
         | ), signal_type_groups AS (
         |     SELECT SUM(count_i) AS typed_aggr_count_i,
         |            query,
         |            doc_id,
         |            type,
         |            filters,
         |            $typeTimeDecay
         |       FROM sigs_with_filters
         |   GROUP BY doc_id, query, filters, type
         | ) SELECT SUM(typed_aggr_count_i) AS aggr_count_i,
         |          query AS query_s,
         |          query AS query_t,
         |          doc_id AS doc_id_s,
         |          filters AS filters_s,
         |          $splitFilters,
         |          $weightedSum AS weight_d
         |     FROM signal_type_groups
         | GROUP BY query, doc_id, filters
       """.stripMargin
  }

  def buildUserItemPreferencesSQL(tableName: String): String = {
    buildTypeGroupedTimeDecayAggrSQL(tableName, "doc_id", "user_id")
  }

  def buildUserQueryAggregationSQL(tableName: String): String = {
    buildTypeGroupedTimeDecayAggrSQL(tableName, "user_id", "query")
  }

  /**
   * Replaces every literal occurrence of the collection name, as well as both placeholder forms,
   * with inputTable before cleaning.
   */
  def prepareSql(inputCollection: String, inputTable: String, sql: String): String = {
    SQLSupport.cleanSQL(sql
      .replace(inputCollection, inputTable)
      .replace("${inputCollection}", inputTable)
      .replace("$inputCollection", inputTable))
  }

  def prepareSql(inputTable: String, sql: String): String = {
    SQLSupport.cleanSQL(sql.replace("${inputCollection}", inputTable).replace("$inputCollection", inputTable))
  }
}
