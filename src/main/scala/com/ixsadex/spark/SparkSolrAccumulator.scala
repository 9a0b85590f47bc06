package com.ixsadex.spark

import java.lang.{Long => JLong}

import org.apache.spark.util.AccumulatorV2

/** Counts the documents read from or written to Solr by the tasks of a job. */
class SparkSolrAccumulator extends AccumulatorV2[JLong, JLong] {
  private var _count = 0L

  override def isZero: Boolean = _count == 0

  override def copy(): SparkSolrAccumulator = {
    val acc = new SparkSolrAccumulator
    acc._count = _count
    acc
  }

  override def reset(): Unit = _count = 0L

  override def add(v: JLong): Unit = _count += v

  def add(v: Long): Unit = _count += v

  def inc(): Unit = _count += 1

  def count: Long = _count

  override def merge(other: AccumulatorV2[JLong, JLong]): Unit = other match {
    case o: SparkSolrAccumulator => _count += o.count
    case _ => throw new UnsupportedOperationException(
      s"Cannot merge ${this.getClass.getName} with ${other.getClass.getName}")
  }

  override def value: JLong = _count
}

/** Remembers the id of each named accumulator registered in this JVM, so it can be looked up later. */
object SparkSolrAccumulatorContext {
  private val accumulators = new java.util.concurrent.ConcurrentHashMap[String, JLong]()
  private val instances = new java.util.concurrent.ConcurrentHashMap[String, SparkSolrAccumulator]()

  def add(name: String, id: Long): Unit = accumulators.put(name, id)

  /** Remembers the accumulator itself (and its id), so this driver can read its value by name. */
  def add(name: String, acc: SparkSolrAccumulator): Unit = {
    instances.put(name, acc)
    accumulators.put(name, acc.id)
  }

  def getAccumulator(name: String): Option[SparkSolrAccumulator] = Option(instances.get(name))

  def remove(name: String): Unit = {
    accumulators.remove(name)
    instances.remove(name)
  }

  def getId(name: String): Option[Long] = Option(accumulators.get(name)).map(_.longValue)
}
