package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import org.apache.spark.ml.UnaryTransformer
import org.apache.spark.ml.param.Param
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.types.{ArrayType, DataType, StringType}

/**
 * Deprecated.
 * */
@Deprecated
class LuceneTokenizingTransformer(override val uid: String)
  extends UnaryTransformer[Any, Seq[String], LuceneTokenizingTransformer] with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("LuceneTokeningTransformer"))

  /**
   * Built lazily from configJson on first use, and rebuilt after deserialization because it is
   * transient. configJson must be set before the first transform.
   */
  @transient lazy val analyzer = new LuceneTextAnalyzer($(configJson))

  // A class rather than a lambda: Spark 2.4 wants one non-bridge apply on the function, and the
  // bridges that Java 17 spins for Scala lambdas are not flagged as such.
  override protected def createTransformFunc: Any => Seq[String] = new (Any => Seq[String]) with Serializable { def apply(originStr: Any) =
    // Every value is analyzed under the fixed field name "N/A".
    analyzer.analyze("N/A", originStr)
  }

  /**
   * Elements of the output array are declared nullable.
   */
  override protected def outputDataType: DataType = new ArrayType(StringType, true)

  /**
    * Lucene Analyzer JSON config.
    * @group param
    */
  val configJson: Param[String] = new Param(this, "configJson", "Lucene Analyzer config, in JSON format")

  /** @group setParam */
  def setConfigJson(value: String): LuceneTokenizingTransformer = set(configJson, value)

  /** @group getParam */
  def getConfigJson: String = $(configJson)

}

object LuceneTokenizingTransformer extends DefaultParamsReadable[LuceneTokenizingTransformer] {
  override def load(path: String): LuceneTokenizingTransformer = super.load(path)
}
