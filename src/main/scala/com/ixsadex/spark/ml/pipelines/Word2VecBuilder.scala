/*
 * Builds a Word2VecSynonyms estimator from the Word2Vec training config, sending both the output
 * and the prediction to the configured output field.
 */
package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.Word2VecModelTrainingJobConfig
import org.apache.spark.ml.feature.{Word2VecSynonyms, Word2VecSynonymsModel}

class Word2VecBuilder(config: Word2VecModelTrainingJobConfig)
  extends ModelBuilder[Word2VecModelTrainingJobConfig, Word2VecSynonyms, Word2VecSynonymsModel](config) {

  /**
   * Always returns Some, so this builder always yields an estimator. The vector size, iteration
   * count, seed, sentence length and related-term count all come straight from the config.
   */
  override def getEstimatorOpt: Option[Word2VecSynonyms] = {
    val word2VecSynonyms = new Word2VecSynonyms()
    Some(word2VecSynonyms
      .set(word2VecSynonyms.outputCol, config.getOutputField)
      .set(word2VecSynonyms.predictionCol, config.getOutputField)
      .set(word2VecSynonyms.vectorSize, config.getW2vDimension.intValue)
      .set(word2VecSynonyms.maxIter, config.getW2vMaxIter.intValue)
      .set(word2VecSynonyms.vectorSize, config.getW2vDimension.intValue)
      .set(word2VecSynonyms.seed, config.getRandomSeed.longValue)
      .set(word2VecSynonyms.maxSentenceLength, config.getW2vMaxSentenceLength.intValue)
      .set(word2VecSynonyms.numRelatedTerms, config.getNumRelatedTerms.intValue))
  }

}
