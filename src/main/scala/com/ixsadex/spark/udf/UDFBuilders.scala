package com.ixsadex.spark.udf

import java.sql.Timestamp
import java.util.concurrent.TimeUnit

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

/** timediff(ts1, ts2, unit): ts1 - ts2 in the unit (MILLISECONDS, SECONDS, MINUTES, HOURS or DAYS); null if an input is null. */
object TimeDiffUDFBuilder {
  def diff(ts1: Timestamp, ts2: Timestamp, unit: String): java.lang.Long = {
    if (ts1 == null || ts2 == null) return null
    val millis = ts1.getTime - ts2.getTime
    val timeUnit = if (unit == null) TimeUnit.MILLISECONDS else TimeUnit.valueOf(unit.trim.toUpperCase)
    timeUnit.convert(millis, TimeUnit.MILLISECONDS)
  }

  def build(): UserDefinedFunction = udf((ts1: Timestamp, ts2: Timestamp, unit: String) => diff(ts1, ts2, unit))
}

/** concat_text(texts): the non-empty texts joined with a space. */
object ConcatTextUDFBuilder {
  def concat(texts: Seq[String]): String =
    if (texts == null) null else texts.filter(t => t != null && t.trim.nonEmpty).mkString(" ")

  def build(): UserDefinedFunction = udf((texts: Seq[String]) => concat(texts))
}

/**
 * click_pos(docIds, docId, offset, reciprocal): the 1-based position of the clicked doc in the
 * result list plus the page offset, or its reciprocal (for mean reciprocal rank); 0 when the doc
 * is not in the list.
 */
object ClickPositionUDFBuilder {
  def position(docIds: Seq[String], docId: String, offset: Int, reciprocal: Boolean): Double = {
    if (docIds == null || docId == null) return 0.0
    val at = docIds.map(d => if (d == null) null else d.trim).indexOf(docId.trim)
    if (at < 0) 0.0
    else {
      val pos = (at + 1 + math.max(offset, 0)).toDouble
      if (reciprocal) 1.0 / pos else pos
    }
  }

  def build(): UserDefinedFunction = udf((docIds: Seq[String], docId: String, offset: Int, reciprocal: Boolean) => position(docIds, docId, offset, reciprocal))
}

/** lucene_analyzer(text, analysisSchemaJson): the tokens of the text, analyzed as field "text". */
object LuceneTextAnalyzerUDFBuilder {
  private val analyzers = new java.util.concurrent.ConcurrentHashMap[String, LuceneTextAnalyzer]()

  def analyze(text: String, schema: String): Seq[String] = {
    if (text == null || schema == null) return Seq.empty
    val analyzer = analyzers.computeIfAbsent(schema, (s: String) => new LuceneTextAnalyzer(s))
    if (!analyzer.isValid()) throw new IllegalArgumentException("Invalid analysis schema: " + analyzer.invalidMessages())
    analyzer.analyze("text", text)
  }

  def build(): UserDefinedFunction = udf((text: String, schema: String) => analyze(text, schema))
}
