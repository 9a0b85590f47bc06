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

  private val run = (row: Row) => Row(model(row.toSeq.map(_.asInstanceOf[Tensor[_]]): _*): _*)

  override lazy val exec: UserDefinedFunction = UserDefinedFunction(run, outputSchema, inputSchema)

  override def close(): Unit = model.close()
}
