package com.ixsadex.spark.rdd

import com.ixsadex.spark.query.{StreamingResultsIterator, TupleStreamIterator}
import com.ixsadex.spark.util.{SolrQuerySupport, SolrSupport}
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.impl.HttpSolrClient
import org.apache.solr.client.solrj.io.stream.SolrStream
import org.apache.solr.common.SolrDocument
import org.apache.solr.common.cloud.Replica
import org.apache.solr.common.params.ModifiableSolrParams
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, SparkContext, TaskContext}

import scala.collection.JavaConverters._

/** One shard of a collection, or one hash range of it when shards are split. */
case class SolrShardPartition(index: Int, collection: String, shard: String, replicaUrls: List[String], worker: Int, numWorkers: Int)
  extends Partition

/**
 * Reads the documents matching a query from every shard of a collection (or of the collections an
 * alias or a comma-separated list names), one partition per shard, or splitsPerShard partitions
 * per shard hashed on splitField. Each partition queries one replica directly (distrib=false) and
 * pages through its docs with a cursor mark, sorted by the uniqueKey.
 */
class SolrRDD(
    @transient private val sc: SparkContext,
    val zkHost: String,
    val collection: String,
    val query: SolrQuery,
    val splitField: Option[String] = None,
    val splitsPerShard: Int = 1) extends RDD[SolrDocument](sc, Nil) {

  private val uniqueKey: String = SolrQuerySupport.getUniqueKey(zkHost, collection.split(",").head)

  override protected def getPartitions: Array[Partition] = {
    val client = SolrSupport.getCachedCloudClient(zkHost)
    val reader = client.getZkStateReader
    val collections = collection.split(",").map(_.trim).filter(_.nonEmpty)
      .flatMap(c => reader.getAliases.resolveAliases(c).asScala).distinct
    val liveNodes = reader.getClusterState.getLiveNodes
    val splits = if (splitField.isDefined) math.max(1, splitsPerShard) else 1
    var index = 0
    val parts = for {
      coll <- collections.toSeq
      slice <- reader.getClusterState.getCollection(coll).getActiveSlices.asScala.toSeq
      worker <- 0 until splits
    } yield {
      val replicas = slice.getReplicas.asScala.toList
        .filter(r => r.getState == Replica.State.ACTIVE && liveNodes.contains(r.getNodeName))
        .map(_.getCoreUrl)
      if (replicas.isEmpty) throw new IllegalStateException(s"No active replica for shard ${slice.getName} of $coll")
      val p = SolrShardPartition(index, coll, slice.getName, replicas, worker, splits)
      index += 1
      p
    }
    parts.toArray
  }

  override protected def getPreferredLocations(split: Partition): Seq[String] =
    split.asInstanceOf[SolrShardPartition].replicaUrls.map(u => new java.net.URL(u).getHost)

  override def compute(split: Partition, context: TaskContext): Iterator[SolrDocument] = {
    val partition = split.asInstanceOf[SolrShardPartition]
    val q = query.getCopy
    if (q.getQuery == null) q.setQuery("*:*")
    q.set("distrib", false)
    q.remove("collection")
    if (q.getRows == null) q.setRows(1000)
    val sorts = Option(q.getSorts).map(_.asScala.toList).getOrElse(Nil)
    if (!sorts.exists(_.getItem == uniqueKey)) q.addSort(uniqueKey, SolrQuery.ORDER.asc)
    if (partition.numWorkers > 1) {
      // Solr's hash parser takes the worker count and index as local params, the keys from the request
      q.set("partitionKeys", splitField.get)
      q.addFilterQuery(s"{!hash workers=${partition.numWorkers} worker=${partition.worker}}")
    }
    val solrClient = new HttpSolrClient.Builder(partition.replicaUrls.head).build()
    context.addTaskCompletionListener[Unit](_ => solrClient.close())
    (new StreamingResultsIterator(solrClient, q, "*"): java.util.Iterator[SolrDocument]).asScala
  }
}

/**
 * Runs a streaming expression ("expr" with qt=/stream) or a SQL statement ("stmt" with qt=/sql)
 * against a collection on a live node, as a single partition of tuple maps.
 */
class SolrStreamRDD(
    @transient private val sc: SparkContext,
    val zkHost: String,
    val collection: String,
    val params: Map[String, String]) extends RDD[java.util.Map[Object, Object]](sc, Nil) {

  override protected def getPartitions: Array[Partition] = Array(new Partition { override def index: Int = 0 })

  override def compute(split: Partition, context: TaskContext): Iterator[java.util.Map[Object, Object]] = {
    val solrParams = new ModifiableSolrParams()
    params.foreach { case (k, v) => solrParams.set(k, v) }
    val url = SolrSupport.getSolrBaseUrl(zkHost) + collection.split(",").head.stripPrefix("\"")
    val it = new TupleStreamIterator(new SolrStream(url, solrParams))
    context.addTaskCompletionListener[Unit](_ => it.close())
    (it: java.util.Iterator[java.util.Map[Object, Object]]).asScala
  }
}
