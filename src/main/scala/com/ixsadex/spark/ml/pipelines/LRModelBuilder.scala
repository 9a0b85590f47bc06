package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.LRClassifierTrainingJobConfig
import org.apache.spark.ml.classification.{LogisticRegression, LogisticRegressionModel}
import org.apache.spark.ml.tuning.ParamGridBuilder

/**
  * Builds a logistic regression estimator and its tuning grid.
  */
class LRModelBuilder(config: LRClassifierTrainingJobConfig)
  extends SupervisedModelBuilder[LRClassifierTrainingJobConfig,LogisticRegression,LogisticRegressionModel](config) {

  /**
   * Only the iteration limit comes from the config; the other parameters are left to the grid.
   */
  private val lr = new LogisticRegression().setMaxIter(config.getMaxIters)

  override def getEstimatorOpt: Option[LogisticRegression] = Some(lr)

  /**
   * A nonzero weight w searches w/10, w and w*10. With both weights nonzero the grid has 3 x 3 = 9
   * combinations.
   */
  override def getGridBuilderOpt: Option[ParamGridBuilder] = {
    // get the user's specified Regularization and ElasticNet values
    // if a weight is 0, then cross-validation won't search over that param
    val regWeight: Double = config.getRegularizationWeight
    val enWt: Double = config.getElasticNetWeight

    // setup the grid over regularization and enet
    Some(new ParamGridBuilder()
      .addGrid(lr.regParam, if (regWeight == 0.0) Array(0.0) else Array(regWeight / 10, regWeight, regWeight * 10))
      .addGrid(lr.elasticNetParam, if (enWt == 0.0) Array(0.0) else Array(enWt / 10, enWt, math.min(1.0, enWt * 10))))
  }

}
