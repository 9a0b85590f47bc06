/*
 * Reads serialized MLeap model configuration, turning model files into text or JSON maps and
 * schema descriptions into an MLeap StructType. Each schema entry's dtype and shape go through
 * parseDtype to get a TensorType, and the resulting fields form the struct.
 */
package com.ixsadex.spark.ml

import java.io.{File, FileInputStream, InputStream}
import java.util

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import ml.combust.mleap.core.types.{StructField, StructType, TensorType}

import scala.collection.JavaConverters._
import scala.io.Source

/**
 * Utilities related to de-serializing components of a serialized MLeap model.
 */
object MLModelConfigUtils {

  /**
   * Each getter throws if the key is absent or the value is not the expected Java collection type.
   */
  implicit class RichConfigMap(m : Map[String,Any]) {
    def getListOf[T](key: String) = m(key).asInstanceOf[util.ArrayList[T]].asScala.toList
    def getListOfMaps(key: String) = getListOf[util.Map[String,Any]](key).map(jm => jm.asScala.toMap)
    def getMap(key: String) = m(key).asInstanceOf[util.Map[String,Any]].asScala.toMap
  }

  def modelFileToString(modelDir: File, file: String) : String = {
    val source = Source.fromFile(new File(modelDir, file))
    try source.getLines().mkString("\n") finally source.close()
  }

  /**
   * Only the root object's top-level fields are read, and extractNode converts each value.
   */
  def jsonToMap[T](extractNode: (JsonNode) => T)(json: String): Map[String, T] = {
    val om = new ObjectMapper(new JsonFactory)
    val rootNode = om.readTree(json)
    val nodes = rootNode.fields().asScala.toList
    nodes.map {
      e => (e.getKey -> extractNode(e.getValue))
    }.toMap
  }

  /**
   * For example, {"a": 3} gives Map("a" -> 3).
   */
  val jsonToIntMap = jsonToMap[Int](_.intValue) _

  def loadJsonToMap(configFile: File) : Map[String,AnyRef] = loadJsonToMap(new FileInputStream(configFile))
  def loadJsonToMap(is: InputStream) : scala.collection.immutable.Map[String, AnyRef] = {
    new ObjectMapper().readValue(is, classOf[util.Map[String,AnyRef]]).asScala.toMap
  }

  /**
   * Matching ignores case, so "Int32" becomes TensorType.Int with the given shape.
   */
  def parseDtype(typeStr: String, shape: Seq[Int]): TensorType = {
    typeStr.toLowerCase match {
      case "float" => TensorType.Float(shape: _*)
      case "double" => TensorType.Double(shape: _*)
      case "int32" => TensorType.Int(shape: _*)
      case "byte" => TensorType.Byte(shape: _*)
      case _ => throw new UnsupportedOperationException("tensor type not yet implemented: " + typeStr)
    }
  }

  def constructMleapSchemaFromJsonArray(schemaList: List[Map[String, Any]]): StructType = {
    // Each entry needs "name", "dtype" and "shape" keys; .get rethrows any failure from building
    // the struct.
    StructType(schemaList.map(map => StructField(map("name").toString, parseDtype(map("dtype").toString,map("shape").asInstanceOf[util.ArrayList[Int]].asScala)))).get
  }
}
