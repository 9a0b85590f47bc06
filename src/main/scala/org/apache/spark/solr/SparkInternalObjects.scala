package org.apache.spark.solr

import org.apache.spark.util.{AccumulatorContext, AccumulatorV2}

/**
 * Reaches Spark's package-private objects from the project's code; it sits under org.apache.spark
 * for that reason.
 */
object SparkInternalObjects {

  /** The live accumulator registered under the id on this JVM, if it is still registered. */
  def getAccumulatorById(id: Long): Option[AccumulatorV2[_, _]] = AccumulatorContext.get(id)
}
