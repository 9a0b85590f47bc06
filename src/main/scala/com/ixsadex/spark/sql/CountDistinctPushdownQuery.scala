/*
 * Pushes a grouped distinct count down to Solr as one streaming expression. A facet groups
 * documents by every projected field; a rollup over the count field then counts how many of those
 * buckets share each value of that field. The result is sorted by that count, largest first. If
 * the Solr config, the predicate or the projected fields can't be turned into a query, the method
 * returns None so the caller can fall back to the non-pushdown path.
 */
package com.ixsadex.spark.sql

import com.ixsadex.spark.SolrRelation
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.expressions.{Expression, _}
import org.apache.spark.sql.types._

class CountDistinctPushdownQuery(    val solrRel: SolrRelation,
                                     val projectList: Seq[NamedExpression],
                                     val countOverField: String,
                                     val countOverFieldType: DataType,
                                     val countAlias: String,
                                     val predicate: Option[Expression] = None)
  extends SolrPushdownQuery(solrRel: SolrRelation) {

  override def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]): Option[DataFrame] = {

    val maybeSolrConf = initSolrConf(solrRel, provider)
    if (maybeSolrConf.isEmpty) {
      return None
    }
    val solrConf = maybeSolrConf.get

    logger.debug(s"Doing a count distinct in Solr with config: ${solrConf}, predicate: ${predicate}")

    val collection = solrRel.collection
    // Option.get throws NoSuchElementException if the config has no ZooKeeper host.
    val zkhost = solrConf.getZkHost.get

    val solrQuery: SolrQuery = provider.buildQuery(solrConf)

    // let's see if we can apply the predicate; if not, fallback to the default RDD approach
    if (!applyPredicateExpressionAsQuery(predicate, solrQuery)) {
      return None
    }

    solrQuery.remove("fl")
    solrQuery.remove("_stateVer_")

    // The copy keeps the filter queries, so combineQueryAndFilters can fold them into the single q
    // string the facet needs.
    val queryWithFilters = solrQuery.getCopy
    solrQuery.remove("fq")
    val q = combineQueryAndFilters(queryWithFilters)

    val maybeQueryFields = buildFieldsFromProjectList(projectList)
    if (maybeQueryFields.isEmpty) {
      return None
    }

    val fields = maybeQueryFields.get
    // Every projected field becomes a facet bucket, so with fields a and b, buckets is "a,b".
    val groupBy = fields.mkString(",")
    val bucketSorts : String = fields(0) // only the first field is used for bucket sorting

    // this assumes the fields being grouped by don't have a huge number of distinct values
    val bucketSizeLimit = 600L

    // The collection name resolved here goes only into facet(); the opts below still use the
    // relation's own collection.
    val streamingExprCollection = SolrPushdownQuery.getCollectionToUseInStreaming(collection,
      solrConf, queryWithFilters, provider, solrRel.solrVersion)

    val countDistinctExpr =
      s"""
         |    sort(
         |      select(
         |        rollup(
         |          facet(${streamingExprCollection}, q=($q), buckets="$groupBy", bucketSizeLimit=${bucketSizeLimit},
         |                   bucketSorts="${bucketSorts} asc", count(*)),
         |          over="${countOverField}", count(*)),
         |        ${countOverField},
         |        count(*) as ${countAlias}),
         |      by="${countAlias} desc")
      """.stripMargin

    // The schema lists the two columns the select keeps: the count field, typed from its Spark
    // data type, and the alias as long.
    val opts = Map(
      "zkhost" -> zkhost,
      "collection" -> collection,
      "expr" -> prepareExpr(countDistinctExpr),
      "expr_schema" -> s"$countOverField:${getJsonType(countOverFieldType)},$countAlias:long")

    // execute the query
    provider.querySolr(opts)
  }
}
