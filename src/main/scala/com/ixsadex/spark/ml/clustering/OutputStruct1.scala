/*
 * Immutable case-class record of a Long row id, a Double distance, two strings and a boxed Integer
 * id that, unlike Int, may be null.
 */
package com.ixsadex.spark.ml.clustering

case class OutputStruct1(rowid_for_clust: Long,
                         cluster_distance: Double,
                         cluster_labels: String,
                         frequent_words: String,
                         cluster_ids: Integer) {

}
