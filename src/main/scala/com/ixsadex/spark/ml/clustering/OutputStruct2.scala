/*
 * Immutable record with the same five fields as OutputStruct1, plus a Spark ML SparseVector
 * imported under the alias SV.
 */
package com.ixsadex.spark.ml.clustering

import org.apache.spark.ml.linalg.{SparseVector => SV}

case class OutputStruct2(rowid_for_clust: Long,
                         cluster_distance: Double,
                         cluster_labels: String,
                         frequent_words: String,
                         cluster_ids: Integer,
                         features: SV) {

}
