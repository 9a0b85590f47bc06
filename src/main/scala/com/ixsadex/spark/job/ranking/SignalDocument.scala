/*
 * Immutable record pairing a single docId with a joinId, the same key field SearchLogDocument
 * carries.
 */
package com.ixsadex.spark.job.ranking

case class SignalDocument(docId: String, joinId: String)
