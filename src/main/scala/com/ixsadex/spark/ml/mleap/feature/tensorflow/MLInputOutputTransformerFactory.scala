/*
 * Defines what a transformer factory supplies, a name and a create method, plus shared helpers
 * that read typed settings from a config map and accept either a native value or its string form.
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import org.apache.commons.lang3.StringUtils

trait MLInputOutputTransformerFactory {
  def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer

  def name: String

  def getInputOutputFields(config: Map[String, Any]): (String, String) =
    (getRequiredField(config, "input_field"), getRequiredField(config, "output_field"))

  def getRequiredField(config: Map[String, Any], fieldName: String): String = {
    // A missing key becomes "", which fails the blank check below, as does whitespace-only text; a
    // non-String value fails the cast.
    val value = config.getOrElse(fieldName, "").asInstanceOf[String]
    val msg = s"""Error when creating transformer with name = \"$name\":
         \"$fieldName\" must be set and non-empty!"""
    require(StringUtils.isNotBlank(value), msg)
    value
  }

  def getIntField(config: Map[String, Any], fieldName: String, defaultValue: Int = 0): Int = {
    // A missing key yields the default, and a string such as "42" is parsed to 42; any other type
    // throws a MatchError.
    config.getOrElse(fieldName, defaultValue) match {
      case n: Int => n
      case s: String => s.toInt
    }
  }

  def getBooleanField(config: Map[String, Any], fieldName: String, defaultValue: Boolean = false): Boolean = {
    config.getOrElse(fieldName, defaultValue) match {
      case b: Boolean => b
      case s: String => s.toBoolean
    }
  }

  def getDoubleField(config: Map[String, Any], fieldName: String, defaultValue: Double = 0d): Double = {
    config.getOrElse(fieldName, defaultValue) match {
      case d: Double => d
      case s: String => s.toDouble
    }
  }
}
