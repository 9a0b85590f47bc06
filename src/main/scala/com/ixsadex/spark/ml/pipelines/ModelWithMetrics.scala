/*
 * Bundles a model of any type with its label names and optional multiclass evaluation metrics.
 */
package com.ixsadex.spark.ml.pipelines

import org.apache.spark.mllib.evaluation.MulticlassMetrics

class ModelWithMetrics[M](val model: M, val labels: Array[String], val multiclassMetricsOpt: Option[MulticlassMetrics])
