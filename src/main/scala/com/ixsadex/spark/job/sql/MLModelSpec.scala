package com.ixsadex.spark.job.sql

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import scala.beans.BeanProperty

/**
 * The descriptor stored with a Spark ML model ("spark-ml.json"): its id and type, the input field
 * the model reads and the field its predictions are written to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class MLModelSpec {
  @BeanProperty var modelId: String = _
  @BeanProperty var modelType: String = _
  @BeanProperty var featureField: String = _
  @BeanProperty var predictedLabelFieldName: String = _
}
