/*
 * Scores a trained pipeline on a dataset and builds multiclass metrics from its indexed label and
 * prediction columns. It returns them with the label names from the pipeline's first
 * StringIndexerModel stage, if there is one.
 */
package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.MLTrainingSparkJobConfig
import org.apache.spark.ml.feature.StringIndexerModel
import org.apache.spark.ml.{Model, PipelineModel}
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Dataset, Row}
import org.slf4j.LoggerFactory

class ModelEvaluator

object ModelEvaluator {
  
  val LOG = LoggerFactory.getLogger(classOf[ModelEvaluator])
  
  def evaluate[C <: MLTrainingSparkJobConfig](model: Model[_], jobConfig: C, dataset: Dataset[Row]): ModelMetrics = {
    
    // The transformed output must contain the trainingLabelIndex and internalPredictedLabelIndex
    // columns read below.
    val transformedTestData = model.transform(dataset)
    model match {
      case pipelineModel: PipelineModel => {
        
        // look up the pipeline's string indexer, if any, to recover the label names
        val stringIndexerOpt: Option[StringIndexerModel] = pipelineModel.stages
          .find(p => p.isInstanceOf[StringIndexerModel])
          .map(_.asInstanceOf[StringIndexerModel])

        // Both columns are cast to Double so the Row pattern matches, and each pair is flipped to
        // (prediction, label), the order MulticlassMetrics expects.
        val predictionAndLabels = transformedTestData.select(col("trainingLabelIndex").cast(DoubleType), col("internalPredictedLabelIndex").cast(DoubleType)).rdd.map {
          case Row(label: Double, prediction: Double) =>
            (prediction, label)
        }
        val multiclassMetrics = new MulticlassMetrics(predictionAndLabels)
        val cfm = multiclassMetrics.confusionMatrix
        LOG.info(s"computed confusion matrix with ${cfm.numRows} rows/columns")

        // The indexer's labels array is ordered by index, so entry i names class i.
        ModelMetrics(Some(multiclassMetrics), stringIndexerOpt.map(_.labels))
      }
    }
  }
  
}
