/*
 * Wraps one model value of a single kind (a scalar, a double array, a string, a string array or a
 * float tensor) in a case class whose fields are all options. Each companion factory sets exactly
 * one field, and from picks the factory by the value's runtime type. Getters unwrap their field
 * and throw NoSuchElementException when it is empty, except that the two string getters fall back
 * to each other's field.
 */
package com.ixsadex.spark.ml

import ml.combust.mleap.tensor.Tensor
import org.apache.spark.ml.linalg.Vector

case class MLOptionalValue(scalarOpt: Option[Double] = None,
                           vectorOpt: Option[Array[Double]] = None,
                           stringOpt: Option[String] = None,
                           stringsOpt: Option[Array[String]] = None,
                           rawTensorOpt: Option[Tensor[Float]] = None) {
  def getDouble: Double = scalarOpt.get
  def getVector: Array[Double] = vectorOpt.get
  /**
   * Falls back to the first element of stringsOpt, so strings(Array("a", "b")) gives "a"; an empty
   * array throws.
   */
  def getString: String = stringOpt.getOrElse(stringsOpt.map(a => a.head).get)
  /**
   * A lone string comes back as a one-element array.
   */
  def getStrings: Array[String] = stringsOpt.getOrElse(stringOpt.map(s => Array(s)).get)
  def getTensor: Tensor[Float] = rawTensorOpt.get
  /**
   * Returns the first defined field, checked in the order scalar, vector, string, strings, tensor.
   */
  def getUntyped: Object =
    scalarOpt.orElse(vectorOpt).orElse(stringOpt).orElse(stringsOpt).orElse(rawTensorOpt).get.asInstanceOf[Object]

  private def apply(scalarOpt: Option[Double] = None,
                    vectorOpt: Option[Array[Double]] = None,
                    stringOpt: Option[String] = None,
                    stringsOpt: Option[Array[String]] = None,
                    rawTensorOpt: Option[Tensor[Float]] = None) = {
    throw new IllegalStateException("only single-values for MLOptionalValue, no multi-arg construction")
  }

  override def toString(): String =
    // Checks fields in the same order as getUntyped; vector(Array(1.0, 2.0)) prints
    // "MLOptionalValue(vector = [ 1.0, 2.0 ])".
    if (scalarOpt.isDefined) {
      s"MLOptionalValue(scalar = ${scalarOpt.get})"
    } else if (vectorOpt.isDefined) {
      val rep = vectorOpt.get.mkString(", ")
      s"MLOptionalValue(vector = [ $rep ])"
    } else if (stringOpt.isDefined) {
      s"MLOptionalValue(string = ${stringOpt.get})"
    } else if (stringsOpt.isDefined) {
      val rep = stringsOpt.get.mkString(", ")
      s"MLOptionalValue(strings = [ $rep ])"
    } else if (rawTensorOpt.isDefined) {
      val rep = rawTensorOpt.get.rawValues.mkString(", ")
      s"MLOptionalValue(tensor = [ $rep ])"
    } else {
      "MLOptionalValue(None)"
    }
}

object MLOptionalValue {
  def scalar(d: Double): MLOptionalValue = new MLOptionalValue(scalarOpt = Some(d))
  def vector(v: Array[Double]): MLOptionalValue = new MLOptionalValue(vectorOpt = Some(v))
  def string(s: String): MLOptionalValue = new MLOptionalValue(stringOpt = Some(s))
  def strings(a: Array[String]): MLOptionalValue = new MLOptionalValue(stringsOpt = Some(a))
  def tensor(t: Tensor[Float]): MLOptionalValue = new MLOptionalValue(rawTensorOpt = Some(t))

  /**
   * Spark ML Vectors become a double array through toArray; any unmatched type, such as a boxed
   * Int or Float, raises IllegalArgumentException.
   */
  def from(o: Any): MLOptionalValue = {
    o match {
      case d: Double => scalar(d)
      case a: Array[Double] => vector(a)
      case s: String => string(s)
      case a: Array[String] => strings(a)
      case v: Vector => vector(v.toArray)
      case t: Tensor[Float] => tensor(t)
      case i: Iterable[String] => strings(i.toArray)
      case _ => throw new IllegalArgumentException(s"unsupported type: ${o.getClass}")
    }
  }
}
