/*
 * A placeholder model whose transform adds one constant string column to the input, while its
 * transformSchema reports the input schema unchanged.
 */
package com.ixsadex.spark.ml.pipelines

import org.apache.spark.annotation.DeveloperApi
import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.{Identifiable, MLWritable, MLWriter}
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset}

class DummyModel (override val uid: String) extends Model[DummyModel]
  with MLWritable {

  def this() = this(Identifiable.randomUID("DummyModel"))

  override def copy(extra: ParamMap): DummyModel = defaultCopy(extra)

  @DeveloperApi
  override def transformSchema(schema: StructType): StructType = schema

  override def transform(dataset: Dataset[_]): DataFrame = {
    // Every row gets the literal "dummy" in a column with this fixed name; if a column of that
    // name already exists, withColumn replaces it.
    dataset.withColumn("use params to set an output column", lit("dummy"))
  }

  override def write: MLWriter = ???

}
