package com.ixsadex.spark.sql

import org.apache.spark.sql.types.DoubleType
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The aggregation push-down, built without a Solr cluster (the relation and provider of
 * CountDistinctPushdownQueryTest).
 */
class AggPushdownQueryTest {

  @Test
  def tableFiltersReachTheJsonFacetQuery(): Unit = {
    // SELECT AVG(price_d) FROM books, where the table has the option filters=type_s:book
    val relation = CountDistinctPushdownQueryTest.relation(Map("filters" -> "type_s:book"))
    val provider = new CountDistinctPushdownQueryTest.Provider
    val avg = Agg("avg_price", "agg0", Some("price_d"), "avg(price_d)", DoubleType, "avg")
    new AggPushdownQuery(null, Seq.empty, relation, Seq.empty, Seq.empty, Aggs(Seq.empty, Map.empty, Seq(avg), Map.empty, timeSeries = false))
      .pushdownToSolr(provider, Seq.empty)
    assertEquals(Seq("type_s:book"), Option(provider.facetQuery.getFilterQueries).toSeq.flatten)
  }
}
