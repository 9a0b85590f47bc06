package com.ixsadex.spark.ml

import com.ixsadex.spark.util.ConfigurationConstants.{SOLR_COLLECTION_PARAM, SOLR_ZK_HOST_PARAM}
import com.ixsadex.spark.util.Constants
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SQLContext}

import scala.util.hashing.MurmurHash3

object MLUtils {

  /**
   * For each feature vector, the k vectors of the broadcast set with the largest dot product:
   * (id, other id, dot product), best first.
   */
  def topDotProducts(features: RDD[(Int, Array[Double])], others: Broadcast[Array[(Int, Array[Double])]], k: Int): RDD[(Int, Int, Double)] = {
    features.flatMap { case (id, vector) =>
      val scored = others.value.map { case (otherId, otherVector) =>
        var dot = 0.0
        var i = 0
        val n = math.min(vector.length, otherVector.length)
        while (i < n) { dot += vector(i) * otherVector(i); i += 1 }
        (otherId, dot)
      }
      scored.sortBy(-_._2).take(k).map { case (otherId, dot) => (id, otherId, dot) }
    }
  }

  /** A deterministic pseudo-random number in [0, 1) for the id and seed, for sampling by id. */
  def doubleHash(id: String, seed: Long): Double = {
    val h = MurmurHash3.stringHash(id, (seed ^ (seed >>> 32)).toInt)
    (h.toLong & 0xffffffffL).toDouble / 4294967296.0
  }

  /** Loads a Solr collection of the default cluster (system property "solr.zkhost", else localhost:9983). */
  def loadDF(collection: String)(sqlContext: SQLContext): DataFrame =
    sqlContext.read.format(Constants.SOLR_FORMAT)
      .options(Map(SOLR_COLLECTION_PARAM -> collection, SOLR_ZK_HOST_PARAM -> System.getProperty("solr.zkhost", "localhost:9983")))
      .load()

  /** Inner join of the two frames on left.leftCol = right.rightCol. */
  def join(left: DataFrame, leftCol: String, right: DataFrame, rightCol: String): DataFrame =
    left.join(right, left(leftCol) === right(rightCol))
}
