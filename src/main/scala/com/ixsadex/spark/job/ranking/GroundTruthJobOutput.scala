/*
 * Immutable result record holding two counts: queries as an Int and groundTruthDocs as a Long.
 */
package com.ixsadex.spark.job.ranking

case class GroundTruthJobOutput(queries: Int, groundTruthDocs: Long)
