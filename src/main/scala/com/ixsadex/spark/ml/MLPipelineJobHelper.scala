/*
 * Reads training data from Solr and writes DataFrames back to Solr, both using the Solr settings
 * held in the job config.
 */
package com.ixsadex.spark.ml

import com.ixsadex.spark.job.config.ml.MLTrainingSparkJobConfig
import com.ixsadex.spark.util.DatasetLoader
import com.ixsadex.spark.util.DatasetLoader._
import org.apache.spark.sql._
import org.slf4j.LoggerFactory

class MLPipelineJobHelper(config: MLTrainingSparkJobConfig) extends Serializable {

  val LOG = LoggerFactory.getLogger(classOf[MLPipelineJobHelper])

  /**
   * Reuses the active Spark session or creates one.
   */
  def loadTrainingData(): DataFrame = SparkSession.builder().getOrCreate().read.solr(config)

  def saveDF (df: DataFrame): Unit = DatasetLoader.SolrIOJobConfigWriter(df.write).solr(config)
}
