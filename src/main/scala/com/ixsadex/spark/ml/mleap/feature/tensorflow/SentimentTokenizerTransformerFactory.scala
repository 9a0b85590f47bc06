package com.ixsadex.spark.ml.mleap.feature.tensorflow

class SentimentTokenizerTransformerFactory() extends MLInputOutputTransformerFactory {
  override def name: String = "sentiment_tokenizer"

  /**
    * Creates a sentiment tokenizer transformer.
    *
    * @param context file resource getter
    * @param config  configuration for the transformer
    * @return
    */
  override def create(context: MLInputOutputTransformerFactoryContext,
                      config: Map[String, Any]): MLInputOutputTransformer = {

    val (inputField, outputField) = getInputOutputFields(config)
    // Only the input and output field names are read. The context and all other config keys are
    // unused.
    new SentimentTokenizerTransformer(inputField, outputField)
  }
}
