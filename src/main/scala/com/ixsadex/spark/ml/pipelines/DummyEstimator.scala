/*
 * A placeholder estimator: it leaves the schema unchanged and, when fitted, ignores the data and
 * returns a fresh DummyModel.
 */
package com.ixsadex.spark.ml.pipelines

import org.apache.spark.annotation.DeveloperApi
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.{DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.types.StructType

class DummyEstimator (override val uid: String) extends Estimator[DummyModel]
  with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("DummyModel"))

  override def copy(extra: ParamMap): Estimator[DummyModel] = defaultCopy(extra)

  @DeveloperApi
  override def transformSchema(schema: StructType): StructType = schema

  override def fit(dataset: Dataset[_]): DummyModel = {
    // Each call builds a new model with its own random uid; this estimator's params are not copied
    // onto it and no parent is set.
    new DummyModel()
  }
}
