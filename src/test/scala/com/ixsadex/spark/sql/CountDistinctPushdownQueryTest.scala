package com.ixsadex.spark.sql

import com.ixsadex.spark.{SolrConf, SolrRelation}
import org.apache.commons.configuration.{BaseConfiguration, Configuration}
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The count-distinct push-down (SELECT author_s, COUNT(DISTINCT genre_s) ... GROUP BY author_s) as a
 * streaming expression, built without a Solr cluster: the provider keeps the options it is asked to query.
 */
class CountDistinctPushdownQueryTest {

  @Test
  def tableFiltersReachTheFacetQuery(): Unit = {
    val relation = CountDistinctPushdownQueryTest.relation(Map("filters" -> "type_s:book"))
    val provider = new CountDistinctPushdownQueryTest.Provider
    val fields = Seq(AttributeReference("author_s", StringType)(), AttributeReference("genre_s", StringType)())
    new CountDistinctPushdownQuery(relation, fields, "author_s", StringType, "genres").pushdownToSolr(provider, Seq.empty)
    val expr = provider.queried("expr")
    assertTrue(expr, expr.contains("q=(type_s:book)"))
  }
}

object CountDistinctPushdownQueryTest {

  /** A relation over the collection "books" with the given options; its schema and Solr version need no cluster. */
  def relation(options: Map[String, String]): SolrRelation =
    new SolrRelation(Map("zkhost" -> "localhost:9983", "collection" -> "books") ++ options, null) {
      override lazy val schema: StructType = StructType(Seq("author_s", "genre_s", "type_s").map(StructField(_, StringType)))
      override lazy val solrVersion: String = "8.11.2"
    }

  /** No row-level filter; querySolr and executeJsonFacetQuery keep what they are asked and query nothing. */
  class Provider extends SolrDataFrameProvider {
    var queried: Map[String, String] = Map.empty
    var facetQuery: SolrQuery = _
    def sparkSession: SparkSession = null
    def getConfiguration(): Configuration = new BaseConfiguration
    def getAuthzFilter(zkhost: String, collection: String, collectionAlias: Option[String]): AuthzFilter = AuthzFilter(isValid = true, None)
    override def querySolr[T](opts: Map[String, String], limit: Option[T]): Option[DataFrame] = {
      queried = opts
      None
    }
    override def executeJsonFacetQuery(facetQuery: String, solrConf: SolrConf, solrQuery: SolrQuery, solrVersion: String): DataFrame = {
      this.facetQuery = solrQuery
      throw new UnsupportedOperationException("no Solr cluster here")
    }
  }
}
