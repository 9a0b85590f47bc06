package com.ixsadex.spark.ml.clustering

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.job.config.clustering.LabelClustersJobConfig
import com.ixsadex.spark.ml.pipelines.{CountVectorizerFeaturizationPipeline, FeaturizationPipeline}
import com.ixsadex.spark.util.DatasetLoader
import com.ixsadex.spark.util.DatasetLoader._
import org.apache.spark.ml.linalg.SparseVector
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.slf4j.LoggerFactory

/**
 * LOG is named after this class.
 */
class LabelClusters

object LabelClusters {
  private val LOG = LoggerFactory.getLogger(classOf[LabelClusters])

  /**
   * order terms by summed TFIDF weight per cluster
   * @param inputDF preprocessed input dataframe containing feature vectors and cluster type
   * @param textVectorName field name for vector to use
   * @param vocab array of terms with the term in position i mapping to vocabIndex = i
   * @param categoryIdField field name for cluster type
   * @return (pXY, typeMap, topWordsDF)
   */
  def topWords(
                inputDF: DataFrame,
                textVectorName: String,
                vocab: Array[String],
                categoryIdField: String,
                numLabel: Int
              ): (RDD[((Int, String), Double)], DataFrame, DataFrame) = {
    val spark = SparkSession.builder().getOrCreate()
    import spark.implicits._

    // The cluster id is cast to a string so that pXY keys, clusterSizes keys and the typeMap join
    // all compare values of the same type, whatever type the id column has.
    val inputDFNew = inputDF.withColumn("internal_clustering_id_for_label", inputDF(categoryIdField).cast(StringType))

    val categoryUnique = inputDF.select(categoryIdField).distinct()
    // typeMap pairs each distinct original id with its string form so results can be joined back
    // under the original id column.
    val typeMap = categoryUnique.withColumn("internal_clustering_id_for_label", categoryUnique(categoryIdField).cast(StringType))

    //generate P(X,Y) : joint probability of word x and cluster y
    val pXY: RDD[((Int, String), Double)] = inputDFNew.flatMap {
      row =>
        val features = row.getAs[SparseVector](textVectorName)
        // Pairs each non-zero vocabulary index with its weight in this document's vector.
        features.indices.zip(features.values).map {
          case (idx: Int, weight: Double) =>
            (idx, weight, row.getAs[String]("internal_clustering_id_for_label"))
        }
    }
      .rdd
      .groupBy(x => (x._1, x._3)) //group by (vocabIndex, clusterNum)
      .mapValues(_.map(_._2).sum) //sum over weights in group

    val topWordsDF = pXY.map { case ((featureId, clusterId), weight) => (featureId, clusterId, weight) }
      .groupBy(_._2) //group by clusterId
      .mapValues(_
      .toList
      .sortBy(-_._3) //decreasing order by TFIDF weight
      .take(numLabel) //take top numLabel
      .map(x => vocab(x._1)) //convert vocabIndex to actual word
      .mkString(", ") //include in comma separated list
    ).toDF("internal_clustering_id_for_label", "frequent_words")
      .join(typeMap, Seq("internal_clustering_id_for_label"), "left")
      .select(categoryIdField, "frequent_words")
    (pXY, typeMap, topWordsDF)
  }

  /**
   * order terms by pointwise mutual information with cluster label:
   * p(X,Y) * log_2 ( p(X,Y) / (p(X)*p(Y)) )
   * @param inputDF  preprocessed input dataframe containing feature vectors and cluster type
   * @param totNum   total number of unique documents
   * @param textVectorName field name for vector to use
   * @param vocab    array of terms with the term in position i mapping to vocabIndex = i
   * @param categoryIdField field name for cluster type
   * @return dataframe with the categoryIdField and labels (comma separated strings of terms)
   */
  def findLabel(
                 inputDF: DataFrame,
                 totNum: Long,
                 textVectorName: String,
                 vocab: Array[String],
                 categoryIdField: String,
                 numLabel: Int
               ): DataFrame = {
    val spark = SparkSession.builder().getOrCreate()
    import spark.implicits._

    //generate P(X): probability of word x
    val pX = inputDF.select(textVectorName).rdd
      .map(r => r.getAs[SparseVector](0))
      .flatMap(x => x.indices.zip(x.values))
      .reduceByKey(_ + _)
      .collect.toMap

    //generate P(X,Y) : joint probability of word x and cluster y
    val (pXY, typeMap, topWordsDF) = topWords(inputDF, textVectorName, vocab, categoryIdField, numLabel)
    // pXY feeds both the mutual information scores and topWordsDF.
    pXY.persist(StorageLevel.MEMORY_AND_DISK)

    // Counts rows per cluster under the string id, the key form pXY uses.
    val clusterSizes = inputDF.join(typeMap, Seq(categoryIdField), "left")
      .groupBy("internal_clustering_id_for_label")
      .count().rdd
      .map(r => (r.getString(0), r.getLong(1))).collect.toMap

    // Dividing by ln 2 turns the natural log into the base-2 log of the formula.
    val l2 = math.log(2.0)

    val mutualInfoDF = pXY.map { case ((featureId, clusterId), weight) =>
      // pX sums each term's weights over all documents and clusterSizes counts rows per cluster,
      // so these are unnormalised totals; totNum in the ratio rescales them. Example: weight 2,
      // totNum 100, pTerm 4, pClust 10 gives 2 * log2(200 / 40) ≈ 4.64.
      val pTerm = pX(featureId)
      val pClust = clusterSizes(clusterId)
      val mutualInfo = (weight * math.log(weight * totNum.toDouble / (pTerm * pClust))) / l2
      (featureId, clusterId, mutualInfo)
    }
      .groupBy(_._2)
      .mapValues(_
      .toList
      .sortBy(-_._3) //decreasing order by mutual information
      .take(numLabel) //take top labels
      .map(x => vocab(x._1)) //convert to words
      .mkString(", ") //include labels in comma-separated list
    )
      .toDF("internal_clustering_id_for_label", "cluster_labels")
      .join(typeMap, Seq("internal_clustering_id_for_label"), "left")
      .select(categoryIdField, "cluster_labels")
    pXY.unpersist()
    // The left join keeps every cluster that has mutual information labels and adds its most
    // frequent words.
    mutualInfoDF.join(topWordsDF, Seq(categoryIdField), "left")
  }

  /**
   * label clusters based on input options and write results to solr
   * @return number of docs with labels written to solr
   */
  def run(sparkSession: SparkSession, config: LabelClustersJobConfig): Long = {
    require(config.getNorm > 0, "featurizerNorm have to be greater than 0.")
    require((config.getOutputCollection != null) && (config.getOutputCollection.size > 0), "outputCollection cannot be empty.")

    val luceneTest = new LuceneTextAnalyzer(config.getAnalyzerConfig)
    require(
      luceneTest.isValid(),
      "Bad lucene analysis config: \n" + config + ".getAnalyzerConfig \n" + luceneTest.invalidMessages()
    )

    val dataOrig = sparkSession.read.solr(config)
    val rowTotal = dataOrig.count()
    LOG.info(s"ClusterLabel:$rowTotal documents read from collection ${config.getTrainingCollection}")
    // An empty collection returns 0 and writes nothing to Solr.
    if (rowTotal > 0) {
      val dataReadInCol = dataOrig.columns

      require(dataReadInCol.contains(config.getClusterIdField), "clusterIdField is not in input dataset.")

      val inputFieldsString = config.getFieldToVectorize
      val fieldToVectorize = "concatFinalField"
      val dataInput = DatasetLoader.concatMultipleInput(dataOrig, inputFieldsString, fieldToVectorize)
        .select(col(config.getClusterIdField), col(fieldToVectorize))
        .repartition(100)
      // dataInput is read by both fit and transform, so it is persisted to avoid a second Solr
      // read.
      dataInput.persist(StorageLevel.MEMORY_AND_DISK)

      val featurizer = new CountVectorizerFeaturizationPipeline(
        fieldToVectorize,
        config.getAnalyzerConfig,
        includePOSFilter = true,
        config.getNorm,
        config.getMinDF,
        config.getMaxDF).fit(dataInput)
      val dataAll = featurizer.transform(dataInput)
        .drop(FeaturizationPipeline.tfFeatures, FeaturizationPipeline.weightedFeatures, config.getFieldToVectorize)
      // dataAll is counted and then scanned several times in findLabel.
      dataAll.persist(StorageLevel.MEMORY_AND_DISK)
      LOG.info("ClusterLabel:Generated TF-IDF features...")

      // This row count becomes totNum in findLabel.
      val nObs = dataAll.count()
      LOG.info(s"ClusterLabel:labeling clusters for ($nObs) docs ...")

      val labelsDF = findLabel(
        dataAll,
        nObs,
        FeaturizationPipeline.cvFeatures,
        featurizer.vocabulary,
        config.getClusterIdField,
        config.getNumKeywordsPerLabel
      )
      LOG.info("ClusterLabel:clusters labeled")
      // The left join keeps documents whose cluster got no label row, leaving their label fields
      // null.
      val dataOut = dataOrig.join(labelsDF, Seq(config.getClusterIdField), "left")
        .withColumn("label_model_id", lit(config.getModelId))
        .withColumnRenamed("cluster_labels", config.getClusterLabelField)
        .withColumnRenamed("frequent_words", config.getFreqTermField)
      dataOut.write.solr(config)
      // Counts the joined output, which recomputes dataOut after the write.
      val totalNum = dataOut.count()
      dataAll.unpersist()
      dataInput.unpersist()
      LOG.info(s"ClusterLabel:write ($totalNum) docs to collection ${config.getOutputCollection}")
      totalNum
    } else {
      LOG.info(s"ClusterLabel:No data read in from collection ${config.getTrainingCollection}")
      0L
    }
  }
}
