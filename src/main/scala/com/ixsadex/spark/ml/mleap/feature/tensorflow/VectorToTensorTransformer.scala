package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.mleap.feature.tensorflow.VectorToTensorTransformer.InputVectorLengthFieldName
import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}
import ml.combust.mleap.core.types.TensorType
import ml.combust.mleap.tensor.Tensor

class VectorToTensorTransformer(inputField: String, outputField: String, outputTensorDimension: Seq[Int], var zeroPad: Boolean = true)
  extends MLInputOutputTransformer(inputField, outputField) {

  /**
   * Uses the first dimension greater than 1, so dimensions (1, 300) give 300. If no dimension
   * exceeds 1, it falls back to 128.
   */
  val len: Int = outputTensorDimension.find(_ > 1).getOrElse(128)

  override def transform(row: MLInputOutput): MLInputOutput = {
    // slice: if the input vector is larger than the desired size, the elements beyond len are truncated
    var vector = row.get(inputField).getVector.map(_.toFloat).slice(0, len)
    // Recorded after truncation and before padding, so TensorToVectorTransformer strips exactly
    // the padding.
    val inputVectorLength = vector.length
    if (this.zeroPad) vector = zeroPad(vector)
    val asTensor = Tensor.create(vector, Seq(1, len))
    new MLInputOutput(row.data + (outputField -> MLOptionalValue.tensor(asTensor))
      + (InputVectorLengthFieldName -> MLOptionalValue.from(inputVectorLength.toDouble)))
  }

  // pads with leading zeros up to len
  private def zeroPad(vector: Array[Float]): Array[Float] = vector.reverse.padTo(len, 0f).reverse

}

class VectorToTensorTransformerFactory extends MLInputOutputTransformerFactory {
  override def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer = {
    val (inputField, outputField) = getInputOutputFields(config)
    // Only the first Tensor field of the MLeap input schema is used.
    val tensorInputField = context.mleapInputSchema.fields.find(field => field.dataType.isInstanceOf[TensorType])
    require(tensorInputField.isDefined, "Invalid schema: requires exactly one input field of type Tensor")
    val tensorType = tensorInputField.get.dataType.asInstanceOf[TensorType]
    // This throws if that tensor type has no dimensions.
    new VectorToTensorTransformer(inputField, outputField, tensorType.dimensions.get)
  }

  override def name: String = "vector_to_tensor"
}

object VectorToTensorTransformer {
  /**
    * Key under which [[VectorToTensorTransformer]] stores the input vector length before padding, so that
    * [[TensorToVectorTransformer]] can strip the padding again.
    */
  val InputVectorLengthFieldName = "input_length"
}
