/*
 * Wraps a map from field names to MLOptionalValue as one model record, converting it to and from
 * MLeap rows and positional arrays ordered by a schema or name list. Companion builders make
 * records from a single pair, a Java double map, an MLeap row or a tuple; instance methods
 * project, keep output-only fields and merge records.
 */
package com.ixsadex.spark.ml

import ml.combust.mleap.core.types.{StructField, StructType}
import ml.combust.mleap.runtime.frame.Row

import scala.collection.JavaConverters._

case class MLInputOutput(data: Map[String, MLOptionalValue]) {
  def toArray(fieldNames: Array[String]): Array[Object] = {
    // A single comma-separated entry is split into several names, each cut at its first ':'.
    val splitNames = if (fieldNames.length == 1 && fieldNames.head.contains(",")) {
      fieldNames.head.split(",").map(field => field.split(":")(0))
    } else {
      fieldNames
    }
    // Uses data as a function, so a name not in the map throws unless the map has a default, as
    // singleValue sets.
    splitNames.map(data.andThen(_.getUntyped)).asInstanceOf[Array[Object]]
  }

  def toMleapRow(schema: StructType): Row = {
    val outObjects = Array.ofDim[AnyRef](schema.fields.length)

    for (field <- schema.fields) {
      val name = field.name
      // indexOf yields a Try, so an unfound name leaves its slot null, as does a name absent from
      // data.
      for (i <- schema.indexOf(name)) {
        outObjects(i) = data.get(name).map(_.getUntyped).orNull
      }
    }

    Row(outObjects: _*)
  }

  def onlyOutput(inputSchema: StructType, outputSchema: StructType): MLInputOutput = {
    // Keeps output names not in the input; input {a,b} and output {a,c} leave only c.
    val onlyOutputFields = outputSchema.fields.map(_.name).filterNot(inputSchema.fields.map(_.name).toSet.contains).toSet

    MLInputOutput(data.filterKeys(onlyOutputFields.contains))
  }
  def asJava = data.asJava.asInstanceOf[java.util.Map[String, MLOptionalValue]]
  def get(key: String) = data(key)
  def head = data.values.head

  // TODO:  Handle overlapping keys?
  def concatenate(other: MLInputOutput): MLInputOutput = MLInputOutput(data ++ other.data)
}

object MLInputOutput {
  def of(k: String, v: MLOptionalValue): MLInputOutput = {
    MLInputOutput(Map(k -> v))
  }

  def singleValue(value: MLOptionalValue): MLInputOutput = {
    // The empty map's default answers every key, so toArray returns value for any name list.
    MLInputOutput(Map[String, MLOptionalValue]().withDefaultValue(value))
  }

  def fromJavaDoubleMap(m: java.util.Map[String, Double]): MLInputOutput = {
    MLInputOutput(m.asScala.mapValues(d => MLOptionalValue.scalar(d)).toMap)
  }

  def fromMleapRow(row: Row, schema: StructType, fields: Seq[StructField]): MLInputOutput = {
    MLInputOutput(fields.map { field =>
      try {
        val name = field.name
        val fieldIndex = schema.indexOf(name)
        val rawValue = row.get(fieldIndex.get)
        name -> MLOptionalValue.from(rawValue)
      } catch {
        case e: Throwable =>
          // Any failure, including a missing index, becomes an error whose message is the row
          // joined by " : ", without the original cause.
          throw new IllegalArgumentException(row.mkString(" : "))
      }
    }.toMap)
  }

  def fromTuple(tuple: Array[AnyRef], schema: StructType): MLInputOutput = {
    MLInputOutput(schema.fields.flatMap { field =>
      // Fields whose index is not found are dropped.
      for { i <- schema.indexOf(field.name).toOption } yield field.name -> MLOptionalValue.from(tuple(i))
    }.toMap)
  }
}
