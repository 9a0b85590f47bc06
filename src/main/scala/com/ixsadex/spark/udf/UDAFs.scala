/*
 * Defines three Spark aggregate functions, each keeping a single buffer column. update folds one
 * row into the buffer, merge combines partial buffers from different partitions, and evaluate
 * returns the buffer as the result. The two numeric sums merge by plain addition, so their result
 * does not depend on how rows are partitioned. UDAFSupport holds the string parsing for
 * timestamps, durations and weight lists.
 */
package com.ixsadex.spark.udf

import java.sql.Timestamp

import org.apache.spark.sql.Row
import org.apache.spark.sql.expressions.{MutableAggregationBuffer, UserDefinedAggregateFunction}
import org.apache.spark.sql.types._

import scala.util.Try

/**
 * time_decay(count, timestamp, halfLife, refTime, weight): the sum over the rows of
 * count * weight * 0.5^((refTime - timestamp) / halfLife). The first argument may also be the
 * timestamp itself (count 1); the half life is like "30 days" or "12 hours" (a bare number is
 * days) and defaults to 30 days; refTime defaults to now and weight to 1. All arguments are
 * taken as strings so that every call form the SQL uses fits.
 */
class TimeDecayUDAF extends UserDefinedAggregateFunction {

  override def inputSchema: StructType = StructType(Seq("a", "b", "halfLife", "refTime", "weight").map(StructField(_, StringType)))

  override def bufferSchema: StructType = StructType(Seq(StructField("sum", DoubleType)))

  override def dataType: DataType = DoubleType

  override def deterministic: Boolean = true

  override def initialize(buffer: MutableAggregationBuffer): Unit = buffer(0) = 0.0

  override def update(buffer: MutableAggregationBuffer, input: Row): Unit = {
    def arg(i: Int): Option[String] = if (i < input.length && !input.isNullAt(i)) Some(input.getString(i)) else None
    val first = arg(0)
    // A first argument that parses as a timestamp is a bare timestamp with count 1. Otherwise it
    // is the count (1.0 if not numeric), and the timestamp comes from the second argument.
    val (count, ts) = first.flatMap(UDAFSupport.parseTimestamp) match {
      case Some(t) => (1.0, Some(t))
      case None => (first.flatMap(v => Try(v.trim.toDouble).toOption).getOrElse(1.0), arg(1).flatMap(UDAFSupport.parseTimestamp))
    }
    // A row without a parseable timestamp adds nothing to the sum.
    if (ts.isEmpty) return
    // The default half life is 30 days, 2,592,000,000 ms.
    val halfLifeMillis = arg(2).map(UDAFSupport.parseDurationMillis).getOrElse(30L * 24 * 3600 * 1000)
    val ref = arg(3).flatMap(UDAFSupport.parseTimestamp).map(_.getTime).getOrElse(System.currentTimeMillis())
    val weight = arg(4).flatMap(v => Try(v.trim.toDouble).toOption).getOrElse(1.0)
    // A timestamp later than refTime is clamped to age 0, so it counts at full weight rather than
    // growing.
    val age = math.max(0L, ref - ts.get.getTime).toDouble
    // With count 2, weight 1 and an age of 15 days under a 30-day half life, the row adds 2 *
    // 0.5^0.5, about 1.414.
    buffer(0) = buffer.getDouble(0) + count * weight * math.pow(0.5, age / halfLifeMillis)
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit = buffer1(0) = buffer1.getDouble(0) + buffer2.getDouble(0)

  override def evaluate(buffer: Row): Any = buffer.getDouble(0)
}

/**
 * weighted_sum(value, type, weights): the sum of value * weight of the row's type, with the
 * weights given as "type1:w1,type2:w2" ("=" also separates); without weights every type weighs 1,
 * with weights an unlisted type weighs 0.
 */
class WeightedSumUDAF extends UserDefinedAggregateFunction {

  override def inputSchema: StructType = StructType(Seq(StructField("value", DoubleType), StructField("type", StringType), StructField("weights", StringType)))

  override def bufferSchema: StructType = StructType(Seq(StructField("sum", DoubleType)))

  override def dataType: DataType = DoubleType

  override def deterministic: Boolean = true

  override def initialize(buffer: MutableAggregationBuffer): Unit = buffer(0) = 0.0

  override def update(buffer: MutableAggregationBuffer, input: Row): Unit = {
    // A null value skips the row entirely, whatever its type.
    if (input.isNullAt(0)) return
    val weights = if (input.length > 2 && !input.isNullAt(2)) UDAFSupport.parseWeights(input.getString(2)) else Map.empty[String, Double]
    val signalType = if (input.length > 1 && !input.isNullAt(1)) input.getString(1) else null
    // With weights "click:1,cart:5" a cart row counts 5 times its value, a view row 0, and a null
    // type 0; with no weights every row counts once.
    val weight = if (weights.isEmpty) 1.0 else weights.getOrElse(signalType, 0.0)
    buffer(0) = buffer.getDouble(0) + input.getDouble(0) * weight
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit = buffer1(0) = buffer1.getDouble(0) + buffer2.getDouble(0)

  override def evaluate(buffer: Row): Any = buffer.getDouble(0)
}

/** session_keywords(query): the distinct lowercased words of the session's queries, in first-seen order. */
class SessionKeywordsUDAF extends UserDefinedAggregateFunction {

  override def inputSchema: StructType = StructType(Seq(StructField("query", StringType)))

  override def bufferSchema: StructType = StructType(Seq(StructField("keywords", ArrayType(StringType))))

  override def dataType: DataType = ArrayType(StringType)

  override def deterministic: Boolean = true

  override def initialize(buffer: MutableAggregationBuffer): Unit = buffer(0) = Seq.empty[String]

  override def update(buffer: MutableAggregationBuffer, input: Row): Unit = {
    if (input.isNullAt(0)) return
    // Splits on runs of anything but letters and digits, so "Red-Shoes 42" yields red, shoes, 42.
    val words = input.getString(0).toLowerCase.split("[^\\p{L}\\p{N}]+").filter(_.nonEmpty)
    // distinct keeps the first occurrence, so words already in the buffer keep their places.
    buffer(0) = (buffer.getSeq[String](0) ++ words).distinct
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit =
    // The words of buffer1 come first, followed by the words of buffer2 not yet seen.
    buffer1(0) = (buffer1.getSeq[String](0) ++ buffer2.getSeq[String](0)).distinct

  override def evaluate(buffer: Row): Any = buffer.getSeq[String](0)
}

private[udf] object UDAFSupport {

  def parseTimestamp(s: String): Option[Timestamp] = {
    val v = s.trim
    // Requiring both '-' and ':' keeps plain numbers such as counts from being read as timestamps,
    // which is how time_decay tells its call forms apart.
    if (!v.contains("-") || !v.contains(":")) return None
    // Tries an ISO-8601 instant first, then the JDBC timestamp form after turning T into a space
    // and dropping a trailing Z.
    Try(Timestamp.from(java.time.Instant.parse(v))).toOption
      .orElse(Try(Timestamp.valueOf(v.replace('T', ' ').stripSuffix("Z"))).toOption)
  }

  def parseDurationMillis(s: String): Long = {
    // For "\"12 hours\"" the quotes are removed, giving amount 12 and unit "hour", so 43,200,000
    // ms.
    val parts = s.trim.stripPrefix("\"").stripSuffix("\"").split("\\s+")
    val amount = parts(0).toDouble
    // A trailing s is stripped so plural units match; a bare number is in days.
    val unit = if (parts.length > 1) parts(1).toLowerCase.stripSuffix("s") else "day"
    val millis = unit match {
      case "second" | "sec" => 1000L
      case "minute" | "min" => 60L * 1000
      case "hour" => 3600L * 1000
      case "week" => 7L * 24 * 3600 * 1000
      case "month" => 30L * 24 * 3600 * 1000
      case "year" => 365L * 24 * 3600 * 1000
      case _ => 24L * 3600 * 1000
    }
    // The result is at least 1 ms, so the time_decay division never uses a zero half life.
    math.max(1L, (amount * millis).toLong)
  }

  def parseWeights(spec: String): Map[String, Double] =
    spec.split("[,;]").map(_.trim).filter(_.nonEmpty).flatMap(kv => {
      // An entry without ':' or '=' or with an empty key is dropped, as is one whose weight is not
      // numeric. For a repeated type, toMap keeps the last entry.
      val at = kv.indexWhere(c => c == ':' || c == '=')
      if (at <= 0) None else Try(kv.substring(0, at).trim -> kv.substring(at + 1).trim.toDouble).toOption
    }).toMap
}
