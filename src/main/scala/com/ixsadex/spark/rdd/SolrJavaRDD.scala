package com.ixsadex.spark.rdd

import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.common.SolrDocument
import org.apache.spark.SparkContext
import org.apache.spark.api.java.JavaRDD

/** Java entry point for reading the documents of a Solr collection as an RDD. */
class SolrJavaRDD(val zkHost: String, val collection: String, @transient val sc: SparkContext) extends Serializable {

  /** The docs matching the query, one partition per shard. */
  def queryShards(query: SolrQuery): JavaRDD[SolrDocument] =
    new SolrRDD(sc, zkHost, collection, query).toJavaRDD()

  /** The docs matching the query, splitsPerShard partitions per shard hashed on splitField. */
  def queryShards(query: SolrQuery, splitField: String, splitsPerShard: Int): JavaRDD[SolrDocument] =
    new SolrRDD(sc, zkHost, collection, query, Option(splitField), splitsPerShard).toJavaRDD()
}

object SolrJavaRDD {
  def get(zkHost: String, collection: String, sc: SparkContext): SolrJavaRDD = new SolrJavaRDD(zkHost, collection, sc)
}
