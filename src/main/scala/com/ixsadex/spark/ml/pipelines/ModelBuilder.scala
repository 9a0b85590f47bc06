package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.MLTrainingSparkJobConfig
import org.apache.spark.ml._

/**
  * Base class for building a model pipeline based on a specified algo.
  */
abstract class ModelBuilder[C <: MLTrainingSparkJobConfig, E <: Estimator[M],M <: Model[M]](config: C) {

  /**
    * Builds the Estimator in the pipeline for the specified algo.
    */
  def getEstimatorOpt: Option[E]
}
