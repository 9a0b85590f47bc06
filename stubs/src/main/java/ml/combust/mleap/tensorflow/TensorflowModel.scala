/*
 * Stand-in for mleap-tensorflow 0.16.0's TensorflowModel (ml.combust.mleap:mleap-tensorflow_2.12), which no
 * registry serves. Written from the callers in com.ixsadex.spark.ml.MleapSupport: a TensorFlow graph with named
 * input and output tensors, run in a session on MLeap tensors (float, double, int, long and byte).
 */
package ml.combust.mleap.tensorflow

import java.nio.{ByteBuffer, DoubleBuffer, FloatBuffer, IntBuffer, LongBuffer}

import ml.combust.mleap.core.Model
import ml.combust.mleap.core.types.{BasicType, StructField, StructType, TensorType}
import ml.combust.mleap.tensor.{DenseTensor, Tensor}
import org.tensorflow.types.UInt8
import org.tensorflow.{DataType, Graph, Session}

import scala.collection.JavaConverters._

case class TensorflowModel(graph: Graph,
                           inputs: Seq[(String, TensorType)],
                           outputs: Seq[(String, TensorType)]) extends Model with AutoCloseable {

  @transient private var session: Session = _

  /** Feeds the values to the inputs in order and returns the outputs' values in order. */
  def apply(values: Tensor[_]*): Seq[Any] = synchronized {
    require(values.size == inputs.size, s"expected ${inputs.size} input tensors, got ${values.size}")
    if (session == null) session = new Session(graph)
    val fed = inputs.zip(values).map { case ((name, _), value) => name -> toTensorflow(value) }
    try {
      val runner = fed.foldLeft(session.runner()) { case (r, (name, t)) => r.feed(name, t) }
      val results = outputs.foldLeft(runner) { case (r, (name, _)) => r.fetch(name) }.run().asScala
      try results.map(fromTensorflow) finally results.foreach(_.close())
    } finally fed.foreach(_._2.close())
  }

  override def inputSchema: StructType = StructType(inputs.map { case (name, tt) => StructField(name, tt) }).get

  override def outputSchema: StructType = StructType(outputs.map { case (name, tt) => StructField(name, tt) }).get

  override def close(): Unit = synchronized {
    if (session != null) session.close()
    session = null
  }

  private def toTensorflow(value: Tensor[_]): org.tensorflow.Tensor[_] = {
    val dense = value.toDense
    val shape = dense.dimensions.map(_.toLong).toArray
    dense.values match {
      case a: Array[Float] => org.tensorflow.Tensor.create(shape, FloatBuffer.wrap(a))
      case a: Array[Double] => org.tensorflow.Tensor.create(shape, DoubleBuffer.wrap(a))
      case a: Array[Int] => org.tensorflow.Tensor.create(shape, IntBuffer.wrap(a))
      case a: Array[Long] => org.tensorflow.Tensor.create(shape, LongBuffer.wrap(a))
      case a: Array[Byte] => org.tensorflow.Tensor.create(classOf[UInt8], shape, ByteBuffer.wrap(a))
      case other => throw new IllegalArgumentException(s"unsupported tensor values: ${other.getClass.getName}")
    }
  }

  private def fromTensorflow(t: org.tensorflow.Tensor[_]): Tensor[_] = {
    val dims = t.shape().map(_.toInt).toSeq
    val n = t.numElements()
    t.dataType() match {
      case DataType.FLOAT => val a = new Array[Float](n); t.writeTo(FloatBuffer.wrap(a)); DenseTensor(a, dims)
      case DataType.DOUBLE => val a = new Array[Double](n); t.writeTo(DoubleBuffer.wrap(a)); DenseTensor(a, dims)
      case DataType.INT32 => val a = new Array[Int](n); t.writeTo(IntBuffer.wrap(a)); DenseTensor(a, dims)
      case DataType.INT64 => val a = new Array[Long](n); t.writeTo(LongBuffer.wrap(a)); DenseTensor(a, dims)
      case DataType.UINT8 => val a = new Array[Byte](n); t.writeTo(ByteBuffer.wrap(a)); DenseTensor(a, dims)
      case other => throw new IllegalArgumentException(s"unsupported TensorFlow output type: $other")
    }
  }
}
