package com.ixsadex.spark.sql

import java.util.Random

import com.ixsadex.spark.SolrRelation
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.DataFrame

class RandomSamplePushdownQuery(val solrRel: SolrRelation,
                           val projectList: Seq[NamedExpression],
                           val sampleSeed: Option[String] = None,
                           val sampleSize: Option[Int] = None,
                           val samplePct: Option[String] = None,
                           val predicate: Option[Expression] = None)
  extends SolrPushdownQuery(solrRel: SolrRelation) {

  override def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]): Option[DataFrame] = {

    val maybeSolrConf = initSolrConf(solrRel, provider)
    if (maybeSolrConf.isEmpty)
      return None
    val solrConf = maybeSolrConf.get
    logger.debug("Doing a random sample in Solr with config: {}, predicate: {}", solrConf: Any, predicate: Any)

    val collection = solrRel.collection
    val zkhost = solrConf.getZkHost.get
    val solrQuery: SolrQuery = provider.buildQuery(solrConf)

    if (!applyPredicateExpressionAsQuery(predicate, solrQuery)) {
      return None
    }

    // The requested fields come from the projection, so any configured fl is dropped before fl is
    // set below.
    solrQuery.remove("fl")
    solrQuery.remove("_stateVer_")
    val maybeQueryFields = buildFieldsFromProjectList(projectList)
    if (maybeQueryFields.isEmpty) {
      return None
    }

    // A blank query becomes *:* so numFound counts every document that passes the filters.
    if (solrQuery.getQuery == null || solrQuery.getQuery.trim.length == 0) {
      solrQuery.setQuery("*:*")
    }

    val queryFields = maybeQueryFields.get
    solrQuery.set("fl", queryFields.mkString(","))
    solrQuery.remove("sort")
    // get the approx doc count from Solr to compute sample PCT
    val maybeNumDocs = provider.numFound(zkhost, collection, solrQuery, solrConf.getCollectionAlias)
    if (maybeNumDocs.isEmpty) {
      return None
    }

    val numDocs = maybeNumDocs.get
    val sample_pct = getSamplePct(numDocs, sampleSize, samplePct)

    // A ratio of 0 or 1 means no real sample, so this falls back to a normal query. This also
    // covers a LIMIT at or above the doc count.
    if (sample_pct == 1.0f || sample_pct == 0.0f) {
      // don't sample, just query everything ;-)
      return None
    }

    // Solr's random sampling seed expects an int but the spark sample function takes a long
    // so we use some simple logic to convert the seed if needed
    val sqlSeed = if (sampleSeed.isDefined) scala.math.abs(sampleSeed.get.toLong) else Long.MaxValue
    // With no seed, sqlSeed is Long.MaxValue and a fresh random int is used, so runs are not
    // repeatable. Seeds at or above Int.MaxValue are also replaced.
    val solrSeed = if (sqlSeed < Int.MaxValue) sqlSeed.intValue() else scala.math.abs(new Random().nextInt)

    val numShards = provider.numShards(zkhost, collection).getOrElse(1)

    // we estimate the sampling ratio needed per shard based on total docs

    // how many docs do we want?
    val numSampleDocs = scala.math.round(sample_pct * numDocs)
    // how many docs per shard will we get?
    val docsPerShard = scala.math.round(numSampleDocs / numShards)

    // can Solr accommodate this many docs per shard?
    // if not, we need to split requests per shard, max is 1m per shard
    val splitsPerShard = if (docsPerShard > 1000000) 2 else 1
    // Example: 1,000,000 docs at 0.015 gives 15,000 sample docs. Over 4 shards that is 3,750 per
    // shard, so rows = min(3,750 + 10, 10,000) = 3,760.
    val rows = scala.math.min(scala.math.round(docsPerShard / splitsPerShard) + 10, 10000)
    logger.debug(s"Random sampling from ${collection} using: query=${solrQuery.getQuery}, numDocs=${numDocs}, sample_pct=${sample_pct}, numShards=${numShards}, numSampleDocs=${numSampleDocs}, docsPerShard=${docsPerShard}, splitsPerShard=${splitsPerShard}, rows=${rows}")

    val additionalOpts = Map[String,String](
      "rows" -> rows.toString,
      "splits_per_shard" -> splitsPerShard.toString,
      "sample_seed" -> solrSeed.toString,
      "sample_pct" -> sample_pct.toString
    )

    val opts = buildSolrRelationOpts(zkhost, collection, solrQuery, Some(additionalOpts), solrConf)

    // execute the query
    provider.querySolr(opts, sampleSize)
  }

  /**
   * Returns a ratio clamped to [0, 1]. It defaults to 0.1 when neither a size nor a percentage is
   * given. A samplePct that is not a number throws on toFloat.
   */
  def getSamplePct(numDocs: Long, sampleSize: Option[Int], samplePct: Option[String]): Float = {

    // if the query included a LIMIT then respect that
    var sample_pct = "0.1"
    if (sampleSize.isDefined) {
      val sampDocs: Long = sampleSize.get
      // adjust sample percentage if needed, goal is to return all docs in the sample if possible
      var samp = if (numDocs > sampDocs) sampDocs / numDocs.toFloat else 1f
      // fudge factor to minimize the number of samples taken (but get at least as many docs as needed)
      if (samp < 1.0f) samp += 0.005f // always get at least as many as needed
      sample_pct = samp.toString
    } else if (samplePct.isDefined) {
      sample_pct = samplePct.get
    }

    val pct = sample_pct.toFloat
    if (pct > 1.0f) 1.0f else if (pct < 0.0f) 0.0f else pct
  }
}
