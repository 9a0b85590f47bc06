/*
 * Pushes a count(*) down to Solr instead of reading rows into Spark. The predicate becomes the
 * Solr query, and the filter queries are rewritten through removeSuperfluousNotNullFilterQuery.
 * When the collection is a comma-separated list and filters are present, the list is cut to the
 * time partitions that match the query before counting. If there is no config or the predicate
 * can't be expressed, it returns None so the caller falls back.
 */
package com.ixsadex.spark.sql

import com.ixsadex.spark.SolrRelation
import com.ixsadex.spark.TimePartitioningQuery
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}

class CountSolrPushdownQuery(    val solrRel: SolrRelation,
                                 val aliases: Seq[String],
                                 val predicate: Option[Expression] = None)
  extends SolrPushdownQuery(solrRel: SolrRelation) {

  override def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]): Option[DataFrame] = {

    val maybeSolrConf = initSolrConf(solrRel, provider)
    if (maybeSolrConf.isEmpty) {
      return None
    }
    val solrConf = maybeSolrConf.get

    logger.debug("Doing a count(*) in Solr with config: {}, predicate: {}", solrConf, predicate)

    val collection = solrRel.collection
    val zkhost = solrConf.getZkHost.get
    val solrQuery: SolrQuery = provider.buildQuery(solrConf)

    // let's see if we can apply the predicate; if not, fallback to the default RDD approach
    if (!applyPredicateExpressionAsQuery(predicate, solrQuery)) {
      return None
    }

    // Filter queries are replaced only when the returned set is non-empty; an empty set leaves the
    // original fq untouched.
    val fqSet = removeSuperfluousNotNullFilterQuery(solrQuery)
    if (fqSet.nonEmpty) {
      solrQuery.remove("fq")
      for (fq <- fqSet) {
        solrQuery.addFilterQuery(fq)
      }
    }

    // If collection has multiple values, then its a PUSHDOWN_TIME_SERIES
    if (collection.indexOf(",") != -1 && solrQuery.getFilterQueries != null && solrQuery.getFilterQueries.nonEmpty) {
      // For example, "logs_a,logs_b" becomes List(logs_a, logs_b), and only the partitions the
      // filters select are joined back for counting.
      val timePartitionQuery = new TimePartitioningQuery(solrConf, solrQuery, Some(collection.split(",").toList))
      val filteredCollection = timePartitionQuery.getPartitionsForQuery().mkString(",")
      provider.countDocs(zkhost, filteredCollection, solrQuery, aliases, solrConf.getCollectionAlias)
    } else {
      // A single collection, or a list with no filter queries, is counted as given.
      provider.countDocs(zkhost, collection, solrQuery, aliases, solrConf.getCollectionAlias)
    }
  }
}
