/*
 * Finds outlier documents by k-means clustering count-vector features and writing cluster
 * membership back to Solr. run validates the analyzer config and output collection, loads
 * documents, joins the chosen fields into one text column, fits the featurization pipeline and
 * passes the persisted features to findOutliers. findOutliers returns rows of small clusters with
 * their distance to their own centre, a group label and top words, plus the number of outlier
 * groups and the ids of the remaining rows. run then optionally scores the remaining rows as one
 * extra group, unions both and writes them out.
 */
package com.ixsadex.spark.ml.clustering

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.job.config.clustering.OutlierDetectionJobConfig
import com.ixsadex.spark.ml.pipelines.{CountVectorizerFeaturizationPipeline, FeaturizationPipeline}
import com.ixsadex.spark.util.DatasetLoader
import org.apache.spark.SparkContext
import org.apache.spark.ml.linalg._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.slf4j.{Logger, LoggerFactory}

/**
  * Find Outliers using KMeans clustering
  */
class OutlierDetection

object OutlierDetection {
  private val LOG: Logger = LoggerFactory.getLogger(classOf[OutlierDetection])
  /**
   * Its fields give the column names and types of the empty frames returned when there is nothing
   * to report, so later selects and unions by name still find every column.
   */
  case class OutputStruct(rowid_for_clust : Long, cluster_distance: Double, cluster_labels: String,
                          frequent_words: String, cluster_ids: Integer)

  /**
    * @param inputDF - the input data to do outlier detection.
    * @param textVectorName - column name to use for finding outliers
    * @param docId - the column name of the unique document id.
    * @param numK - the number of clusters for Kmean
    * @param cutOff - the cut off cluster size (> 1.0) or fraction of all documents (<= 1.0) below which a cluster is an outlier group
    * @param vocab - vocabulary from the count vectorizer pipeline model
   * @param numKeywordsPerLabel - number of keywords to pick out to help describe each cluster
    * @return the outliers, the number of outlier groups found and the ids of the non outliers.
    */
  def findOutliers(
                    inputDF: DataFrame,
                    textVectorName: String,
                    docId: String,
                    numK: Int,
                    cutOff: Double,
                    seed: Long,
                    vocab: Array[String],
                    numKeywordsPerLabel: Int,
                    task: String): (DataFrame, Long, DataFrame) = {
    val spark = inputDF.sparkSession
    LOG.info(task.concat(s":finding outliers..."))

    val N = inputDF.count()
    // With N equal to numK or smaller, the job stops here; for example 5 documents with numK 5
    // fail.
    require(N > numK, s"there are $N docs but $numK clusters specified, please reduce K.")
    // The transformed frame carries a cluster_ids column that the grouping and filters below rely
    // on.
    val kmModel = ClusteringTask.buildKmeansModel(inputDF, numK, 10, textVectorName, seed)
    val dataAllKm = kmModel.transform(inputDF)
    // Collected to the driver; only clusters with at least one member get a row, so empty clusters
    // can never be flagged.
    val clusterSizes = dataAllKm.groupBy("cluster_ids").count().collect()
    // A cutOff above 1.0 is an absolute size, otherwise a fraction of N: with N = 1000, cutOff
    // 0.05 gives 50 and cutOff 30 gives 30.
    val outlierCut = if (cutOff > 1.0) cutOff else cutOff * N.toDouble

    // Strictly smaller clusters are outliers; column 1 is the count and column 0 the cluster id.
    val outliers = clusterSizes.filter(_.getLong(1) < outlierCut).map(x => x.getInt(0))
    val noOutliers = outliers.isEmpty
    // The third result here is an empty id frame, so callers see zero groups and no non-outlier
    // ids.
    if (noOutliers) {
      LOG.info(task.concat(s":No outliers were found, try to increase outlierK or outlierThreashhold"))
      import spark.implicits._
      (spark.emptyDataset[OutputStruct].toDF(), 0, Seq.empty[String].toDF("rowid_for_clust"))
    } else {
      import spark.implicits._
      // Squared Euclidean distance; the feature column must hold SparseVector values for the UDF
      // to apply.
      val sqdistUDFNew = udf[Double, SparseVector, Vector] { (x, y) => Vectors.sqdist(x, y) }
      // Outlier clusters are renumbered by their position in outliers: if outliers is Array(7, 2),
      // cluster 7 becomes 0 with label outlier_group0 and cluster 2 becomes 1 with outlier_group1.
      val outlierMap = spark.sparkContext.parallelize(outliers.zipWithIndex.map(x => (x._1,x._2, "outlier_group".concat(x._2.toString)))).toDF("cluster_ids", "cluster_ids_new", "cluster_labels")
      // A centre's position in clusterCenters is taken as its cluster id, so only the centres of
      // flagged clusters are kept.
      val centersDF = spark.sparkContext.parallelize(kmModel.clusterCenters.zipWithIndex.filter(x => outliers.contains(x._2))).toDF("cluster_centers", "cluster_ids")
      // Each outlier row is measured against its own cluster centre, then the original id is
      // replaced by the renumbered one.
      val outlierDFTmp = dataAllKm.where($"cluster_ids".isin(outliers: _*))
        .join(outlierMap, Seq("cluster_ids"), joinType = "left")
        .join(centersDF, Seq("cluster_ids"), joinType = "left")
        .withColumn("cluster_distance", sqdistUDFNew(col(textVectorName), $"cluster_centers"))
        .select(docId, "cluster_labels", "cluster_distance", textVectorName, "cluster_ids_new")
        .withColumnRenamed("cluster_ids_new","cluster_ids")

      val outlierClusterNum = outlierMap.count()
      LOG.info(task.concat(s": $outlierClusterNum outlier groups were found"))

      // The third result is joined on the renumbered cluster_ids; run later selects its
      // frequent_words column.
      val (_, _, topOutlierDF) = LabelClusters.topWords(outlierDFTmp, FeaturizationPipeline.cvFeatures, vocab, "cluster_ids", numKeywordsPerLabel)
      LOG.info(task.concat(":found top freq words for outlier groups..."))
      val outlierDF = outlierDFTmp.join(topOutlierDF, Seq("cluster_ids"),"left")
        .drop(textVectorName)
      // Only ids are returned; run joins them back to the features when it needs them.
      val nonOutliers = dataAllKm.where(!$"cluster_ids".isin(outliers: _*))
        .select("rowid_for_clust")
      (outlierDF, outlierClusterNum, nonOutliers)
    }
  }

  /**
    * Find Outliers using KMeans clustering and write them to the output collection.
    */
  def run(sc: SparkContext, config: OutlierDetectionJobConfig): Long = {

    val spark = SparkSession.builder().getOrCreate()
    // The analyzer config is checked before any data is read, so a bad config fails fast.
    val luceneTest: LuceneTextAnalyzer = new LuceneTextAnalyzer(config.getAnalyzerConfig)
    require(luceneTest.isValid,
      s"Bad lucene analysis config: \n${config.getAnalyzerConfig} \n${luceneTest.invalidMessages}")
    require(config.getOutputCollection!=null && config.getOutputCollection.size>0, "outputCollection cannot be empty.")

    val dataReadIn: DataFrame = DatasetLoader.SolrIOJobConfigLoader(spark.read).solr(config)

    val rowTotal = dataReadIn.count()
    LOG.info(s"OutlierDetection:$rowTotal documents read from collection ${config.getTrainingCollection}")
    // With no documents read, nothing is featurized or written and 0 is returned.
    if (rowTotal > 0) {
      val dataReadInCol = dataReadIn.columns
      require (dataReadInCol contains config.getUidField, "idField is not in input dataset.")

      // A string copy of the uid field serves as the join key for every later join, including the
      // final join back to the original columns.
      val dataOrig = dataReadIn.withColumn("rowid_for_clust", dataReadIn(config.getUidField).cast(StringType))
      val inputFieldsString: String = config.getFieldToVectorize
      val fieldToVectorize: String = "concatFinalField"
      // The configured fields are concatenated into concatFinalField, and only that column and the
      // key are kept.
      val dataInput: DataFrame = DatasetLoader.concatMultipleInput(
        dataOrig,
        inputFieldsString,
        fieldToVectorize
      ).select(col("rowid_for_clust"), col(fieldToVectorize)).repartition(100)

      // build features
      val featurizer = new CountVectorizerFeaturizationPipeline(
          fieldToVectorize,
          config.getAnalyzerConfig,
          true,
          config.getNorm,
          config.getMinDF,
          config.getMaxDF
        ).fit(dataInput)
      // Intermediate feature columns are dropped, leaving the count-vector column used for
      // clustering and word counts.
      val dataAll = featurizer.transform(dataInput).drop(
          FeaturizationPipeline.tfFeatures,
          FeaturizationPipeline.weightedFeatures,
          config.getFieldToVectorize
        )
      // Persisted because k-means, findOutliers and the non-outlier join all read it again.
      dataAll.persist(StorageLevel.MEMORY_AND_DISK)
      LOG.info("OutlierDetection:Generated TF-IDF features...")

      // find outliers
      val (outlierOutput, outlierClusterNum, nonOutliers) = findOutliers(
        dataAll,
        FeaturizationPipeline.cvFeatures,
        "rowid_for_clust",
        config.getOutlierK,
        config.getOutlierThreshold,
        config.getRandomSeed,
        featurizer.vocabulary,
        config.getNumKeywordsPerLabel,
        "OutlierDetection"
      )
      // When no outlier group exists, nothing is written.
      if (outlierClusterNum > 0) {
        // An empty frame with OutputStruct columns lets the later select and union work unchanged.
        val nonOutlierDF = if (config.getOutputOutliersOnly) {
          import spark.implicits._
          sc.emptyRDD[OutputStruct].toDF
        } else {
          val nonOutlierD = nonOutliers
            .join(dataAll, Seq("rowid_for_clust"),joinType = "left")
            .withColumn("cluster_ids", lit(outlierClusterNum+1))
          val totalNum = nonOutlierD.count()

          // summarize the 'normal' clusters
          val (_, _, topOutlierDF) = LabelClusters.topWords(
            nonOutlierD,
            FeaturizationPipeline.cvFeatures,
            featurizer.vocabulary,
            "cluster_ids",
            config.getNumKeywordsPerLabel
          )
          LOG.info(s"OutlierDetection:found top freq words for non outliers.")

          // computeMean yields index and value pairs that become a sparse vector as wide as the
          // vocabulary.
          val overallMean = ClusteringTask.computeMean(nonOutlierD, FeaturizationPipeline.cvFeatures, totalNum, usingNewVectors = true)
          val overallMeanVec = Vectors.sparse(featurizer.vocabulary.size, overallMean.map(x=>x._1),overallMean.map(x=>x._2))
          // Non-outliers are measured against their overall mean rather than against any k-means
          // centre.
          val sqdistUDFNew = udf[Double, SparseVector] { (x) => Vectors.sqdist(x, overallMeanVec) }

          nonOutlierD
            .join(topOutlierDF, Seq("cluster_ids"), joinType="left" )
            .withColumn("cluster_distance", sqdistUDFNew(col(FeaturizationPipeline.cvFeatures)))
            .withColumn("cluster_labels", lit("Non_outlier_group") )
            .drop(FeaturizationPipeline.cvFeatures)
        }

        // A fixed column order is needed because union matches columns by position.
        val dataCol = List("rowid_for_clust", "cluster_labels",
          "cluster_distance", "cluster_ids", "frequent_words").map(col)
        val dataOut = outlierOutput.select(dataCol: _*)
          .union(nonOutlierDF.select(dataCol: _*))
          .join(dataOrig, Seq("rowid_for_clust"), joinType = "left")
          .drop("rowid_for_clust")
          .withColumn("outlier_model_id", lit(config.getModelId))
          .withColumnRenamed("cluster_labels", config.getOutlierGroupLabelField)
          .withColumnRenamed("cluster_distance", config.getDistToCenterField)
          .withColumnRenamed("cluster_ids", config.getOutlierGroupIdField)
          .withColumnRenamed("frequent_words", config.getFreqTermField)

        // Persisting before the count lets the Solr write reuse the cached rows; the count is the
        // returned total.
        val totalNum = dataOut.persist(StorageLevel.MEMORY_AND_DISK).count()
        DatasetLoader.SolrIOJobConfigWriter(dataOut.write).solr(config)
        dataOut.unpersist()
        dataAll.unpersist()

        LOG.info(s"OutlierDetection:write ($totalNum) docs to collection ${config.getOutputCollection}")
        return totalNum
      }
      // Reached only when outliers were found in no cluster; the cache is released and 0 returned.
      dataAll.unpersist()
      return 0
    }
    LOG.info(s"OutlierDetection:No data read in from collection ${config.getTrainingCollection}")
    return 0
  }
}
