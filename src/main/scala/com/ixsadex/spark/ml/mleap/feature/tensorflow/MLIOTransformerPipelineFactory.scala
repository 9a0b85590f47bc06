/*
 * Turns a list of per-step spec maps into a pipeline of transformers, keeping the list order so
 * each step feeds the next. A step that gives "name" is looked up among the factories registered
 * here. Otherwise its "class_name" is loaded by reflection and built with a no-argument
 * constructor. The Java-collection overload converts its input and delegates.
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import java.util

import scala.collection.JavaConverters._

/**
  * 	this will create a pipeline for a list of MLIOTransformers.
  * 	This means that the output of the first MLIOTransformer will
  * 	be used as input of the next MLIOTransformer
  *
  * 	The MLIOTransformer(s) to be used will be marked by its name
  */

class MLIOTransformerPipelineFactory() {
  val RegisteredTransformerFactories: List[MLInputOutputTransformerFactory] =  List(
      new LuceneTextAnalyzerTokenizerTransformerFactory(),
      new CharLevelTokenizerTransformerFactory(),
      new SentimentTokenizerTransformerFactory(),
      new StringToIndexTransformerFactory(),
      new VectorToTensorTransformerFactory(),
      new ByteTokenizerTransformerFactory(),
      new TensorToScalarTransformerFactory(),
      new TensorToVectorTransformerFactory(),
      new VectorToClassLabelIndexTransformerFactory(),
      new ScalarToBinaryClassLabelIndexTransformerFactory(),
      new LabelIndexToLabelTransformerFactory()
    )

  /**
   * The map is keyed by each factory's name; if two factories shared a name, toMap would keep the
   * later one.
   */
  val FactoriesByName = RegisteredTransformerFactories.map(factory => (factory.name, factory)).toMap

  def createTransformers(
      context: MLInputOutputTransformerFactoryContext,
      transformerPipelineSpec: List[Map[String, Any]]): MLIOTransformerPipeline = {
    new MLIOTransformerPipeline(transformerPipelineSpec.map { spec =>
      require(
        spec.contains("name") || spec.contains("class_name"),
        "\"name\" or \"class_name\" is required for transformer specification")
      // "name" wins when both keys are present, so "class_name" is then ignored.
      if (spec.contains("name")) {
        val name = spec.get("name").get.asInstanceOf[String]
        val factory = FactoriesByName.get(name)
        require(
          factory.isDefined,
          s"Could not find Transformer corresponding to name $name, supported transformers: ${FactoriesByName.keys.toList}"
        )
        factory.get.create(context, spec)
      } else {
        val className = spec.get("class_name").get.asInstanceOf[String]
        // The class needs a public no-argument constructor and must implement the factory trait,
        // otherwise instantiation or the cast throws.
        val factory = Class.forName(className).newInstance.asInstanceOf[MLInputOutputTransformerFactory]
        factory.create(context, spec)
      }
    })
  }

  def createTransformers(
      context: MLInputOutputTransformerFactoryContext,
      transformerPipelineSpec: util.List[util.Map[String, Any]]): MLIOTransformerPipeline = {
    // Each Java map becomes an immutable Scala map, so the Scala overload can be reused.
    createTransformers(context,
      transformerPipelineSpec =
        transformerPipelineSpec.asScala.map(_.asScala.toMap).toList)
  }
}
