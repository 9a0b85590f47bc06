package com.ixsadex.spark.sql

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.types.DataType

/**
 * One aggregation pushed down to Solr: the SQL alias it must end up with, the temporary alias it
 * is computed under in Solr, the field it aggregates (none for count(1)), the Solr function text
 * (e.g. "avg(price)"), its result type and the Spark function it stands for.
 */
case class Agg(
    originalAlias: String,
    newAlias: String,
    field: Option[String],
    func: String,
    funcType: DataType,
    sparkFunc: String,
    isDistinct: Boolean = false) {
  /** The name an expression refers to this aggregation by (e.g. in HAVING). */
  def refStr: String = originalAlias
}

/**
 * The aggregations of a grouped query: grouping expressions, projected aliases (column or
 * date_format key to alias), the unique aggregations, duplicates (alias to the alias of the equal
 * aggregation kept) and whether the grouping is a date_format time series.
 */
case class Aggs(
    groupingExpressions: Seq[Expression],
    aliasMap: Map[String, String],
    aggs: Seq[Agg],
    duplicateAggs: Map[String, String],
    timeSeries: Boolean)

/** A Solr function projected through one of the solr_* UDFs, under an alias. */
case class SolrFunc(alias: String, func: String, dataType: DataType) {
  /** The entry for Solr's fl parameter. */
  def fl: String = s"$alias:$func"

  /** A sort clause on the function itself. */
  def sort(direction: org.apache.spark.sql.catalyst.expressions.SortDirection): String =
    s"$func ${direction.sql.toLowerCase(java.util.Locale.US)}"
}

/** A rand(seed) < pct filter, i.e. a random sample of pct of the rows. */
case class RandExpr(seed: Option[String], pct: String)

/** Group-by fields, filter, aggregations and sorts of one side of a domain-faceted join. */
case class JsonFacetAttributes(groupBy: Seq[String], filter: String, aggs: Seq[Agg], sortField: Seq[(String, String)])
