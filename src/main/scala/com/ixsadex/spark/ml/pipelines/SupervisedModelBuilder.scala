/*
 * Adds optional cross-validated grid search to a supervised pipeline. Subclasses may supply a
 * parameter grid, and the evaluator is picked from the config's metric type. wrapWithGridSearch
 * then returns either a 5-fold CrossValidator around the pipeline or the pipeline unchanged.
 */
package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.SupervisedMLTrainingSparkJobConfig
import org.apache.spark.ml._
import org.apache.spark.ml.evaluation._
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.param.shared.HasLabelCol
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.util.DefaultParamsWritable

abstract class SupervisedModelBuilder[C <: SupervisedMLTrainingSparkJobConfig, E <: Estimator[M], M <: Model[M]](config: C)
  extends ModelBuilder[C, E, M](config) {

  /**
   * Returns None by default, so grid search stays off unless a subclass overrides this.
   */
  def getGridBuilderOpt: Option[ParamGridBuilder] = None

  def getEvaluatorOpt: Option[HasLabelCol with Evaluator with DefaultParamsWritable {
    def copy(extra: ParamMap): HasLabelCol with Evaluator with DefaultParamsWritable
  }] = {
    // Only "binary", "multiclass" and "regression" yield an evaluator, and all of them read the
    // indexed label and predicted-label columns. Any other string gives None, which disables grid
    // search.
    config.getEvaluationMetricType match {
      case "binary"=>
        Some(new BinaryClassificationEvaluator()
          .setRawPredictionCol("internalPredictedLabelIndex")
          .setLabelCol("trainingLabelIndex"))
      case "multiclass" =>
        Some(new MulticlassClassificationEvaluator()
          .setPredictionCol("internalPredictedLabelIndex")
          .setLabelCol("trainingLabelIndex"))
      case "regression" =>
        Some(new RegressionEvaluator()
          .setPredictionCol("internalPredictedLabelIndex")
          .setLabelCol("trainingLabelIndex"))
      case _ => None
    }
  }

  def wrapWithGridSearch(pipe: Pipeline): Estimator[_ <: Model[_]] = {
    (getGridBuilderOpt, getEvaluatorOpt, config.getGridSearch.booleanValue) match {
      // Cross-validation needs a grid, an evaluator, the config flag set, and at least one stage
      // with a labelCol param. If any of these is missing, the pipeline is returned as is.
      case (Some(pgb), Some(evaluator), true) if pipe.getStages.exists(p => p.hasParam("labelCol"))  =>
        new CrossValidator()
          .setEstimator(pipe)
          .setEvaluator(evaluator)
          .setEstimatorParamMaps(pgb.build())
          .setNumFolds(5)
      case _ => pipe
    }
  }

}
