/*
 * Immutable record pairing an array of docId strings with one joinId string.
 */
package com.ixsadex.spark.job.ranking

case class SearchLogDocument(docIds: Array[String], joinId: String)
