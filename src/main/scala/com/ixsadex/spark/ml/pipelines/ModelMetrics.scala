package com.ixsadex.spark.ml.pipelines

import org.apache.spark.mllib.evaluation.MulticlassMetrics

object ModelMetrics {

  val LOG = org.slf4j.LoggerFactory.getLogger(classOf[ModelMetrics])

  def apply(multiclassMetricsOpt: Option[MulticlassMetrics], labelsOpt: Option[Array[String]]): ModelMetrics = {
    val readableConfusion: Map[String, List[(String, Double)]] = multiclassMetricsOpt.map {
      multiclassMetrics => {
        val confusionMatrix = multiclassMetrics.confusionMatrix
        // Labels must be supplied whenever metrics are. Matrix rows and columns cover only the label
        // indices present in the test data, in ascending order: row i is label index indices(i).
        val labels = labelsOpt.get
        val indices = multiclassMetrics.labels.map(_.toInt)
        LOG.info(s"confusion matrix size: ${confusionMatrix.numRows}. #labels: ${labels.length}")
        val confusionTuples: Seq[(String, (String, Double))] = for (i <- 0 until confusionMatrix.numRows;
                                                                    j <- 0 until confusionMatrix.numCols)
          yield (labels(indices(i)), (labels(indices(j)), confusionMatrix(i, j)))

        // One entry per actual label, listing (predicted label, count) across that row.
        confusionTuples.groupBy(_._1).mapValues(_.map(_._2).toList)
      }
    }.getOrElse(Map.empty)

    // Accuracy of a class: its correctly predicted count over all counts in its row
    val classAccuracies = readableConfusion.map {
      // Example: row a = [(a, 8), (b, 2)] gives 8 / 10 = 0.8; an all-zero row gives NaN.
      case (label, perClassCountsList) =>
        val classCounts = perClassCountsList.toMap
        (label -> classCounts(label) / classCounts.values.sum)
    }
    ModelMetrics(readableConfusion, classAccuracies)
  }
}

case class ModelMetrics(confusionMatrix: Map[String, List[(String, Double)]],
                        classAccuracies: Map[String, Double]) {
  override def toString (): String = {
    val pairsToStr = (l: Seq[(String, Double)]) => l.map {case (k, v) => "\"" + k + "\": " + v}.mkString("[", ", ", "]")
    val cfStr = confusionMatrix.map{case (k, list) => "\"" + k + "\": " + pairsToStr(list)}.mkString("[", ", ", "]")
    val accuStr = pairsToStr(classAccuracies.toList)
    "{ \"confusionMatrix\": " + cfStr + ", \"accuracy\": " + accuStr + " }"
  }
}
