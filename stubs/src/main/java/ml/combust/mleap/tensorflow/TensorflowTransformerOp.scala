/*
 * Stand-in for mleap-tensorflow 0.16.0's bundle op for TensorflowTransformer (ml.combust.mleap:mleap-tensorflow_2.12),
 * which no registry serves: writes a TensorflowModel into an MLeap bundle (the graph as "graph.pb", the input
 * and output tensor names and types as attributes) and reads it back. Registered in MLeap's default registry by
 * the reference.conf of src/main/resources.
 */
package ml.combust.mleap.tensorflow

import java.nio.file.Files

import ml.combust.bundle.BundleContext
import ml.combust.bundle.dsl.{Model, Value}
import ml.combust.bundle.op.OpModel
import ml.combust.mleap.bundle.ops.MleapOp
import ml.combust.mleap.core.types.{BasicType, TensorType}
import ml.combust.mleap.runtime.MleapContext
import org.tensorflow.Graph

class TensorflowTransformerOp extends MleapOp[TensorflowTransformer, TensorflowModel] {

  private val basicTypes = Map[String, BasicType]("float" -> BasicType.Float, "double" -> BasicType.Double,
    "int32" -> BasicType.Int, "int64" -> BasicType.Long, "byte" -> BasicType.Byte)

  // e.g. "float:1,3" for a float tensor of 1 x 3, "float:" for one of unknown shape
  private def typeString(t: TensorType) =
    basicTypes.find(_._2 == t.base).map(_._1).getOrElse(throw new IllegalArgumentException(s"unsupported tensor type $t")) +
      ":" + t.dimensions.map(_.mkString(",")).getOrElse("")

  private def tensorType(s: String) = {
    val Array(base, dims) = s.split(":", 2)
    TensorType(basicTypes(base), if (dims.isEmpty) None else Some(dims.split(",").map(_.toInt).toSeq))
  }

  override val Model: OpModel[MleapContext, TensorflowModel] = new OpModel[MleapContext, TensorflowModel] {
    override val klazz: Class[TensorflowModel] = classOf[TensorflowModel]

    override def opName: String = "tensorflow"

    override def store(model: Model, obj: TensorflowModel)(implicit context: BundleContext[MleapContext]): Model = {
      Files.write(context.file("graph.pb"), obj.graph.toGraphDef)
      model.withValue("input_names", Value.stringList(obj.inputs.map(_._1)))
        .withValue("input_types", Value.stringList(obj.inputs.map(i => typeString(i._2))))
        .withValue("output_names", Value.stringList(obj.outputs.map(_._1)))
        .withValue("output_types", Value.stringList(obj.outputs.map(o => typeString(o._2))))
    }

    override def load(model: Model)(implicit context: BundleContext[MleapContext]): TensorflowModel = {
      val graph = new Graph()
      graph.importGraphDef(Files.readAllBytes(context.file("graph.pb")))
      def tensors(names: String, types: String) =
        model.value(names).getStringList.zip(model.value(types).getStringList.map(tensorType))
      TensorflowModel(graph, tensors("input_names", "input_types"), tensors("output_names", "output_types"))
    }
  }

  override def model(node: TensorflowTransformer): TensorflowModel = node.model
}
