/*
 * Stand-in for mleap-tensorflow 0.16.0's TensorflowTransformer (ml.combust.mleap:mleap-tensorflow_2.12), which no
 * registry serves. Written from the callers in com.ixsadex.spark.ml.MleapSupport: an MLeap transformer whose
 * input columns are fed to a TensorflowModel and whose output columns are the graph's fetched tensors.
 */
package ml.combust.mleap.tensorflow

import ml.combust.mleap.core.types.NodeShape
import ml.combust.mleap.runtime.frame.{MultiTransformer, Row, Transformer}
import ml.combust.mleap.runtime.function.UserDefinedFunction
import ml.combust.mleap.tensor.Tensor

case class TensorflowTransformer(override val uid: String = Transformer.uniqueName("tensorflow"),
                                 override val shape: NodeShape,
                                 override val model: TensorflowModel) extends MultiTransformer {

  private def run(values: Any*): Row = Row(model(values.map(_.asInstanceOf[Tensor[_]]): _*): _*)

  // MLeap calls the function with one argument per input column
  private def function: AnyRef = model.inputs.size match {
    case 1 => (a: Any) => run(a)
    case 2 => (a: Any, b: Any) => run(a, b)
    case 3 => (a: Any, b: Any, c: Any) => run(a, b, c)
    case 4 => (a: Any, b: Any, c: Any, d: Any) => run(a, b, c, d)
    case 5 => (a: Any, b: Any, c: Any, d: Any, e: Any) => run(a, b, c, d, e)
    case n => throw new IllegalArgumentException(s"a TensorFlow transformer takes 1 to 5 inputs, not $n")
  }

  override lazy val exec: UserDefinedFunction = UserDefinedFunction(function, outputSchema, inputSchema)

  override def close(): Unit = model.close()
}
