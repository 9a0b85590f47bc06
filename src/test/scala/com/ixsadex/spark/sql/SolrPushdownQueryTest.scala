/*
 * Builds Solr query text from the count-distinct push-down, using the relation and recording
 * provider of CountDistinctPushdownQueryTest, so no cluster is needed. One test parses the built
 * streaming expression back with Solr's StreamExpressionParser and checks its named parameters, so
 * a quote inside the query must not break the expression's quoting. The other feeds an OR
 * predicate with a timestamp range to predicateToSolrQuery. It checks that the range stays in the
 * query text and is not moved into a filter query or a start date.
 */
package com.ixsadex.spark.sql

import com.ixsadex.spark.SolrConf
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.io.stream.expr.{StreamExpressionNamedParameter, StreamExpressionParser}
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, EqualTo, GreaterThanOrEqual, Literal, Or}
import org.apache.spark.sql.types.{StringType, TimestampType}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The streaming expressions the push-down queries build, read back with Solr's own expression
 * parser (the relation and provider of CountDistinctPushdownQueryTest).
 */
class SolrPushdownQueryTest {

  @Test
  def queryWithAnEscapedQuoteStaysInsideQ(): Unit = {
    // No options, so no table filter is added to q.
    val relation = CountDistinctPushdownQueryTest.relation(Map.empty)
    val pushdown = new CountDistinctPushdownQuery(relation, Seq.empty, "author_s", StringType, "n")
    // size_s is 5" (an inch mark, escaped for Solr)
    val params = pushdown.buildStreamingSelectExpression(new CountDistinctPushdownQueryTest.Provider,
      new SolrConf(relation.parameters), "8.11.2", "books", relation.parameters, new SolrQuery("size_s:5\\\""), 10, false, false)
    // Parsing only succeeds if the quoting in expr is balanced; collect keeps the named parameters
    // and drops any unnamed one.
    val named = StreamExpressionParser.parse(params("expr")).getParameters.asScala.collect {
      case p: StreamExpressionNamedParameter => p.getName -> p.getParameter.toString
    }
    // Had the escaped quote closed q early, the rest of the query would parse as extra or
    // differently named parameters, and this sequence would differ.
    assertEquals(Seq("q", "fl", "rows"), named.map(_._1))
    // fl reads * and rows reads the limit of 10 passed in; the value of q itself is not compared.
    assertEquals(Seq("*", "10"), named.drop(1).map(_._2))
  }

  @Test
  def timestampRangeInAnOrStaysInsideTheOr(): Unit = {
    val pushdown = new CountDistinctPushdownQuery(CountDistinctPushdownQueryTest.relation(Map.empty), Seq.empty, "genre_s", StringType, "n")
    val published = AttributeReference("published_tdt", TimestampType)()
    // WHERE published_tdt >= '2020-01-01 00:00:00' OR type_s = 'book', grouped by day of published_tdt
    val predicate = Or(GreaterThanOrEqual(published, Literal(java.sql.Timestamp.valueOf("2020-01-01 00:00:00"))),
      EqualTo(AttributeReference("type_s", StringType)(), Literal("book")))
    val solrQuery = new SolrQuery()
    // Naming published_tdt as the date group-by field makes a range on it something the push-down
    // could move into START_DATE_RANGE, which the last assert checks does not happen here.
    solrQuery.set(pushdown.DATE_GROUP_BY_FIELD, "published_tdt")
    val buff = new StringBuilder
    pushdown.predicateToSolrQuery(predicate, solrQuery, buff, scala.collection.mutable.Set.empty[String])
    // Both sides of the OR stay in one parenthesized clause, with the published_tdt range first
    // and type_s:book last.
    assertTrue(buff.toString, buff.toString.startsWith("(published_tdt:[") && buff.toString.endsWith(" OR type_s:book)"))
    // Moving the range out of the OR into a filter query or start date would narrow the results to
    // the range alone, dropping rows that match only type_s:book.
    assertEquals(Seq.empty, Option(solrQuery.getFilterQueries).toSeq.flatten)
    assertEquals(null, solrQuery.get(pushdown.START_DATE_RANGE))
  }
}
