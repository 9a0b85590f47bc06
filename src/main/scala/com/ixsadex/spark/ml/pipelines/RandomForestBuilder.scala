/*
 * Configures a Spark random forest from the job config and supplies it, plus a tuning grid spread
 * around the same settings, to the supervised builder base.
 */
package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.RandomForestsClassifierJobConfig
import org.apache.spark.ml.classification.{RandomForestClassificationModel, RandomForestClassifier}
import org.apache.spark.ml.tuning.ParamGridBuilder

class RandomForestBuilder(config: RandomForestsClassifierJobConfig)
  extends SupervisedModelBuilder[RandomForestsClassifierJobConfig, RandomForestClassifier, RandomForestClassificationModel](config) {

  val randomForest = new RandomForestClassifier()
      .setMaxDepth(config.getMaxDepth)
      .setMaxBins(config.getMaxBins)
      .setNumTrees(config.getNumTrees)
      .setSeed(config.getRandomSeed)

  override
  def getEstimatorOpt : Option[RandomForestClassifier] = {
    Some(randomForest)
  }

  override
  def getGridBuilderOpt : Option[ParamGridBuilder] = {
    val maxDepth = randomForest.getMaxDepth
    val maxBins = randomForest.getMaxBins
    val numTrees = randomForest.getNumTrees

    // Three candidates per parameter, 27 combinations: with depth 5, bins 32, trees 20 this gives
    // depth {2,5,15}, bins {6,32,160}, trees {4,20,100}; only depth is capped, at 20.
    val paramGrid = new ParamGridBuilder()
      .addGrid(randomForest.maxDepth, Array(math.max(2, maxDepth/3), maxDepth, math.min(20, maxDepth*3)))
      .addGrid(randomForest.maxBins, Array(math.max(2, maxBins/5), maxBins, maxBins*5))
      .addGrid(randomForest.numTrees, Array(math.max(1, numTrees/5), numTrees, numTrees*5))
    Some(paramGrid)
  }
}
