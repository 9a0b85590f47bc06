package com.ixsadex.spark.sql

import com.ixsadex.spark.SolrConf
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.io.stream.expr.{StreamExpressionNamedParameter, StreamExpressionParser}
import org.apache.spark.sql.types.StringType
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The streaming expressions the push-down queries build, read back with Solr's own expression
 * parser (the relation and provider of CountDistinctPushdownQueryTest).
 */
class SolrPushdownQueryTest {

  @Test
  def queryWithAnEscapedQuoteStaysInsideQ(): Unit = {
    val relation = CountDistinctPushdownQueryTest.relation(Map.empty)
    val pushdown = new CountDistinctPushdownQuery(relation, Seq.empty, "author_s", StringType, "n")
    // size_s is 5" (an inch mark, escaped for Solr)
    val params = pushdown.buildStreamingSelectExpression(new CountDistinctPushdownQueryTest.Provider,
      new SolrConf(relation.parameters), "8.11.2", "books", relation.parameters, new SolrQuery("size_s:5\\\""), 10, false, false)
    val named = StreamExpressionParser.parse(params("expr")).getParameters.asScala.collect {
      case p: StreamExpressionNamedParameter => p.getName -> p.getParameter.toString
    }
    assertEquals(Seq("q", "fl", "rows"), named.map(_._1))
    assertEquals(Seq("*", "10"), named.drop(1).map(_._2))
  }
}
