package com.ixsadex.spark.ml.clustering

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.job.config.clustering.ClusteringJobConfig
import com.ixsadex.spark.ml.pipelines._
import com.ixsadex.spark.util.DatasetLoader
import org.slf4j.{Logger, LoggerFactory}
import org.apache.spark.ml.clustering.{BisectingKMeans, BisectingKMeansModel, KMeans, KMeansModel}
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.util.MLUtils
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.storage.StorageLevel

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

class ClusteringTask
object ClusteringTask {
  private val LOG: Logger = LoggerFactory.getLogger(classOf[ClusteringTask])

  /**
    * build kmeans model
    * @param df - input data frame contains text vectors
    * @param k - k suggested by user, or default 10, or calculated by other function
    * @param maxIter - maximum number of interation, default 10
    * @param fieldName - the features column name
    * @return - a k-means model
    */
  def buildKmeansModel(df: DataFrame, k: Int = 10, maxIter: Int = 10, fieldName: String, seed: Long): KMeansModel = {

    // Later joins depend on predictions landing in "cluster_ids".
    val kMeans = new KMeans()
      .setK(k)
      .setMaxIter(maxIter)
      .setFeaturesCol(fieldName)
      .setPredictionCol("cluster_ids")
      .setSeed(seed)
    kMeans.fit(df)

  }

  /**
    * The function to compute weights for the whole corpus
    * @param df - input data frame contains text vectors
    * @param textVectorName - the features column name
    * @param totalNum - total number of docs
    * @param usingNewVectors - whether the column holds ml vectors (true) or mllib vectors (false)
    * @return - a array of (index, weight) pairs
    */
  def computeMean(df: DataFrame, textVectorName: String, totalNum: Long, usingNewVectors: Boolean): Array[(Int, Double)] = {

    // The vector class is chosen once, outside the per-row function. Column 0 is read because the
    // select below keeps only the vector column.
    val toPairOfArraysFn: (Row => Array[(Int, Double)]) = if (usingNewVectors) {
      r => {
        val sparse = r.getAs[org.apache.spark.ml.linalg.Vector](0).toSparse
        sparse.indices.zip(sparse.values)
      }
    } else {
      r => {
        val sparse = r.getAs[org.apache.spark.mllib.linalg.Vector](0).toSparse
        sparse.indices.zip(sparse.values)
      }
    }

    // Per feature index, sums the weights over all rows and divides by totalNum. Example: weights
    // 0.2 and 0.4 at index 3 with totalNum=2 give 0.3. Indices that are zero in every row are
    // absent. The result is sorted by ascending index, which Vectors.sparse needs.
    df.select(textVectorName).rdd.map(toPairOfArraysFn)
      .flatMap(_.toSeq)
      .reduceByKey(_ + _)
      .collect().map{case (idx, w) => (idx, w/totalNum)}
      .sortWith(_._1 < _._1)
  }

  /**
    * The function to find and take out extremely short and long docs from modeling; the extreme length docs
    * DataFrame is generated to bypass the following clustering steps and combine with the clustering result
    * DataFrame for the full output.
    *
    * @param df - data frame with feature vector and word counts
    * @param fieldName - the tokens column name
    * @param shortCut - value above 1 as hard cutoff for extremely short doc length, or percentage value for shortest doc length
    * @param longCut - value above 1 as hard cutoff for extremely long doc length, or percentage value for longest doc length
    * @param vocab - array of vocabulary
    * @param numKeywords - number of key words to be combined with cluster label
    * @return - dataframe of the extreme length docs with their cluster labels and properties
    */
  def shortLong(df: DataFrame, fieldName: String, vocab: Array[String], shortCut: Double = 5, longCut: Double = 0.99, numKeywords: Int = 5): (DataFrame) = {

    val spark = SparkSession.builder().getOrCreate()
    import spark.implicits._
    // When one side is disabled, this empty frame keeps the union of short and long docs working.
    val emptyDF2 = spark.emptyDataset[OutputStruct2].toDF()

    // docLen is the number of tokens in each doc.
    val idLen = df.withColumn("docLen", size(df(fieldName)))
      .select("rowid_for_clust", "docLen", FeaturizationPipeline.cvFeatures)

    // using shortCut value to normal short list, > 1 means hard cutoff;
    // <= 1 probably means cutoff by percentage
    val (shortList, shortCutHard) = if (shortCut <= 0) {
      (emptyDF2, 0.0)
    } else {
      val shortCutHard = if (shortCut > 1) {
        shortCut
      } else {
        idLen.stat.approxQuantile("docLen", Array(shortCut), 0.000001).apply(0)
      }

      // Docs exactly at the cutoff are kept. Short docs get cluster id -1 and their word count as
      // the distance.
      val shortList = idLen.where($"docLen" < shortCutHard)
          .withColumn("cluster_distance", $"docLen".cast(DoubleType))
          .withColumn("cluster_labels", lit("short_doc"))
          .withColumn("cluster_ids", lit(-1))
      (shortList, shortCutHard)
    }

    // using longCut value to normal long list, if 0 < longCut <=1 ==> cut by percentage
    val (longListAppend, longerCutHard) = if (longCut == 1 || longCut <= 0) {
      val longCutHard = idLen.select(org.apache.spark.sql.functions.max("docLen")).collect.apply(0).getInt(0)
      (emptyDF2, longCutHard)
    } else {
      val longCutHard = if (longCut > 1) {
        longCut
      } else {
        idLen.stat.approxQuantile("docLen", Array(longCut), 0.000001).apply(0)
      }
      // Docs exactly at the cutoff are kept, and long docs get cluster id -2.
      val longListAppend = idLen.where($"docLen" > longCutHard)
        .withColumn("cluster_distance", $"docLen".cast(DoubleType))
        .withColumn("cluster_labels", lit("long_doc"))
        .withColumn("cluster_ids", lit(-2))
      (longListAppend, longCutHard)
    }

    LOG.info(s"ClusteringTask:finding documents with more than $shortCutHard words and less "
        + s"than $longerCutHard words...")

    val dataCol = List(col("rowid_for_clust"), col("cluster_labels"),
      col("cluster_distance"), col(FeaturizationPipeline.cvFeatures), col("cluster_ids"))
    val beforeLabel = shortList.select(dataCol:_*).union(longListAppend.select(dataCol:_*))
    val (_, _, topDropDF) = LabelClusters.topWords(beforeLabel, FeaturizationPipeline.cvFeatures, vocab, "cluster_ids", numKeywords)
    // The left join keeps every short and long doc even if its group has no top-word row.
    val dropFinal = beforeLabel.join(topDropDF, Seq("cluster_ids"), "left").drop(FeaturizationPipeline.cvFeatures)

    (dropFinal)

  }

  /**
    * building bisecting kmeans model
    *
    * @param df - input data frame contains text vectors
    * @param k - k suggested by user, or default 10, or calculated by other function
    * @param maxIter - maximum number of interation, default 10
    * @param fieldName - the features column name
    * @param minDivisibleClusterSize - the minimum number of points (if >= 1.0) or the minimum proportion
    *                                of points (if < 1.0) of a divisible cluster
    * @return - a bisecting k-means model
    */
  def buildBisectingModel(df: DataFrame, k: Int = 10, maxIter: Int = 10, fieldName: String,
                          seed: Long = 10, minDivisibleClusterSize: Double = 0.1): BisectingKMeansModel = {
    val bisecting = new BisectingKMeans()
      .setK(k)
      .setMaxIter(maxIter)
      .setFeaturesCol(fieldName)
      .setPredictionCol("cluster_ids")
      .setSeed(seed)
      .setMinDivisibleClusterSize(minDivisibleClusterSize)

    bisecting.fit(df)
  }

  /**
    * This is the main function to run clustering
    *
    * @param inputDF - input raw dataset
    * @param clusteringMethod - clustering algorithm, kmeans or hierarchical
    * @param inputK - k suggested by user, or default 10, or calculated by other function
    * @param maxK - possible maximum number of clusters when k is not given
    * @param minK - possible minimum number of clusters when k is not given
    * @param textVectorName - the features column name
    * @param seed - random seed
    * @param minDivisibleSize - the minimum number of points (if >= 1.0) or the minimum proportion
    *                           of points (if < 1.0) of a divisible cluster
    * @param w2vDimension - dimension of w2vec
    * @param kDiscount - a penalty coefficient
    * @return - best number of k and a dataframe containing clustering result
    */
  def clustering(
                  inputDF: DataFrame,
                  clusteringMethod: String,
                  inputK: Int,
                  maxK: Int = 10,
                  minK: Int = 2,
                  textVectorName: String,
                  seed: Long,
                  minDivisibleSize: Double = 0.0,
                  w2vDimension: Int,
                  kDiscount: Double
                ): (Int, DataFrame) = {
    val spark = SparkSession.builder().getOrCreate()
    val sc = spark.sparkContext
    import spark.implicits._

    // With no usable k and maxK <= 2, k is forced to 2 so the fixed-k branch is used. Example:
    // inputK=0, maxK=10 gives userK=0 and numK=10, so the search for k runs. inputK=0, maxK=2
    // gives numK=2.
    val userK = if (maxK <= 2 && inputK < 2) 2 else inputK
    val numK = if (userK > 1) userK else maxK
    val nObs = inputDF.count

    // There must be more docs than clusters.
    require(nObs > numK, s"there are $nObs docs but $numK clusters specified, " +
      s"please reduce k.")

    // Three seeds are tried for numK up to 20. Example: seed 7 tries 7, 1007 and 10007.
    val trails = if (numK <= 20) {
      Array(seed, seed+1000, seed+10000) // several seeds are tried only for smaller k
    } else {
      Array(seed)
    }

    //the initial values here don't really matter
    var model: Option[org.apache.spark.ml.Model[_]] = None

    val cost = Double.MaxValue
    var centers: Option[Array[org.apache.spark.ml.linalg.Vector]] = None

    LOG.info(s"ClusteringTask:Start clustering...")

    // The starting cost is Double.MaxValue, so the first trial always replaces the None model.
    // After that, the lowest-cost trial wins, with ties going to the later seed.
    val (clustModel, ssw, modelCenters) = trails.foldLeft(model, cost, centers)((r, i) => {

      val (modelOld, oldssw, oldCenters) = r

      val (modelTmp, sswTmp, centerTmp) = if (clusteringMethod == "hierarchical") {
        try {
          // With no explicit size, the default is a proportion of 1/numK. Example: numK=10 means a
          // cluster needs 10% of the points to be split.
          val divisibleSize = if(minDivisibleSize > 0.0) minDivisibleSize else 1.0/numK
          val model = buildBisectingModel(inputDF, numK, 10, textVectorName, i, divisibleSize)
          val modelCenters = model.clusterCenters
          (model, model.computeCost(inputDF), modelCenters)
        } catch {
          //use k-means as a back up plan due to an edge case of bisecting k-means
          case NonFatal(exc) =>
            LOG.info(s"ClusteringTask:Hierarchical edge case happened, switched to kmeans.")
            val model = buildKmeansModel(inputDF, numK, 10, textVectorName, i)
            val modelCenters = model.clusterCenters
            (model, model.computeCost(inputDF), modelCenters)
        }
      } else {
        val model = buildKmeansModel(inputDF, numK, 10, textVectorName, i)
        val modelCenters = model.clusterCenters
        (model, model.computeCost(inputDF), modelCenters)
      }
      if (oldssw < sswTmp) (modelOld, oldssw, oldCenters) else (Some(modelTmp), sswTmp, Some(centerTmp))

    })

    // The number of centers actually produced, not numK, drives everything that follows.
    val actualK = modelCenters.get.length

    // The bisecting model can return fewer clusters than requested, and fewer than 2 is rejected.
    require(actualK >=2 , s"Bisecting Kmeans give $actualK clusters which is less than 2.")

    // A user-given k, or a model with only two clusters, is used as is. Otherwise k is searched
    // downward from actualK.
    if (userK > 1 || actualK == 2) {

      // use the clustering result using the best k or user specified k
      val sqdistUDFNew = if (w2vDimension > 0) udf((x: org.apache.spark.ml.linalg.Vector, y: org.apache.spark.ml.linalg.Vector) =>
        org.apache.spark.ml.linalg.Vectors.sqdist(x, y))
      else udf((x: org.apache.spark.ml.linalg.SparseVector, y: org.apache.spark.ml.linalg.Vector) =>
        org.apache.spark.ml.linalg.Vectors.sqdist(x, y))

      val rdd = sc.parallelize(modelCenters.get.zipWithIndex)
      val centersDF = rdd.toDF("cluster_centers", "cluster_ids")

      // transform fills cluster_ids, and the left join attaches each doc's center for the
      // distance.
      val clustersFinal = clustModel.get.transform(inputDF)
        .join(centersDF, Seq("cluster_ids"), "left")
        .withColumn("cluster_distance", sqdistUDFNew(col(textVectorName), $"cluster_centers"))
        .select("rowid_for_clust", "cluster_ids", "cluster_distance")

      LOG.info(s"ClusteringTask:clustering documents ($nObs) into ($actualK) groups...")
      (actualK, clustersFinal)
    } else {

      val dataInMllib = MLUtils.convertVectorColumnsFromML(inputDF, textVectorName)
      // The ml centers are converted to mllib dense vectors to seed the mllib k-means search.
      val cInit: Array[Vector] = modelCenters.get.map(x => Vectors.dense(x.toArray))
      val dataInVec = dataInMllib.select(textVectorName).rdd.map {
        case Row(point: Vector) => point
      }
      // The vectors are reused by every round of the search, and they are unpersisted once the
      // search ends.
      dataInVec.persist(StorageLevel.MEMORY_AND_DISK)

      // calculate the mean of the entire corpus
      // for the purpose of normalization and dissimilarity (ssb) calculation
      val overallMean = computeMean(dataInMllib, textVectorName, nObs, false)

      // this is for ssb calculation
      val denseMean = if (w2vDimension > 0) {
        Vectors.dense(overallMean.map(_._2))
      } else {
        // The sparse mean is rebuilt at the centers' dimension, so dimensions missing from
        // overallMean become zero.
        Vectors.sparse(cInit.apply(0).size, overallMean.map(_._1), overallMean.map(_._2)).toDense
      }

      // The search spans at most about 20 steps. Example: actualK=50, minK=2 gives ceil(48/20)=3,
      // so k goes 50, 47, ..., 2. A step of 0 is raised to 1.
      val step0 = Math.ceil((actualK - Math.max(minK, 2)).toDouble / 20).toInt
      val step = if (step0 >= 1) step0 else 1

      LOG.info(s"ClusteringTask:searching number of clusters for ($nObs) docs from range "
        + s"$minK to $actualK...")

      // k_tmp = actualK - i, so the smallest k tried is at least max(minK, 2). It reaches that
      // value exactly only when step divides the span.
      val range = 0 to (actualK - Math.max(minK, 2)) by step
      val (clustersF, cTmp2, cenFinal, cal_f, finalK) = range
        .foldLeft(Seq.empty[(Int, Long)].toDF("cluster_ids", "rowid_for_clust"),
        cInit, cInit, Double.MaxValue, actualK)((r, i) => {
        val (oldClustersDF, cTmp, oldCenters, oldCalin, oldK) = r

        // reduce k by step
        val k_tmp = actualK - i

        // start from on the the previous round centers
        val init_mode_tmp = new org.apache.spark.mllib.clustering.KMeansModel(cTmp)
        // Each round runs a single k-means iteration seeded with the previous round's centers, so
        // cTmp must hold exactly k_tmp centers. The dropping step below removes `step` centers per
        // round to keep that count in line.
        val km_model_tmp = new org.apache.spark.mllib.clustering.KMeans()
          .setK(k_tmp)
          .setInitialModel(init_mode_tmp)
          .setMaxIterations(1)
          .setSeed(seed)
          .run(dataInVec)
        val centers = km_model_tmp.clusterCenters

        //assign new labels
        val applyKM = udf((v: Vector) => {
          km_model_tmp.predict(v)
        })

        // create new clusters with new labels
        val clustersDF = dataInMllib.withColumn("cluster_ids", applyKM(col(textVectorName)))
          .select("rowid_for_clust", "cluster_ids")

        // compute ssw and cluster size, prepare for ssb
        val cluster_sizes = clustersDF.groupBy("cluster_ids").count().rdd
          .map(r => (r.getInt(0), r.getLong(1))).collect().toMap

        val ssw_tmp = km_model_tmp.computeCost(dataInVec)

        // compute ssb
        val ssb_tmp = (0 until k_tmp).
          map(j => cluster_sizes.getOrElse(j, 0L) * Vectors.sqdist(centers(j), denseMean))

        // find calinski-harabasz score for this round
        val cal_tmp = ssw_tmp * math.pow(k_tmp, kDiscount) / ssb_tmp.sum

        // drop centers before the next round of clustering
        val sortedCluster = cluster_sizes.toSeq.sortWith(_._2 < _._2).map(_._1)
        // With step > 1, the `step` smallest clusters lose their centers. With step == 1, one
        // center goes from the closest pair of centers that excludes the largest cluster. If no
        // such pair exists, the smallest cluster's center goes.
        val c_tmp_1 = if (step > 1) {
          centers.zipWithIndex.filter(x => !sortedCluster.take(step).contains(x._2)).map(_._1)
        } else { // step == 1
          // This holds the id of the largest cluster, not its size, because sortedCluster is
          // ordered by ascending size.
          val sizeLargest = sortedCluster.last
          val minDist = centers.zipWithIndex
            .flatMap(x => centers.zipWithIndex.collect {
              case (y, idx) if idx != x._2 => (x._2, idx, Vectors.sqdist(x._1, y))
            }).groupBy(_._1).mapValues(_.minBy(_._3)).values
            .filter(x => x._1 != sizeLargest && x._2 != sizeLargest)
          val c1 = if (!minDist.isEmpty) {
            val minDistC = minDist.minBy(_._3)
            // Of the two closest clusters, the one with fewer docs loses its center. On equal
            // sizes the second id is dropped.
            val illC = if (cluster_sizes.getOrElse(minDistC._1, 0L) < cluster_sizes.getOrElse(minDistC._2, 0L)) {
              minDistC._1
            } else {
              minDistC._2
            }
            illC
          } else {
            sortedCluster.head
          }
          centers.zipWithIndex.filter(x => x._2 != c1).map(_._1)
        }

        // The newer round wins ties, so on equal scores the smaller k is kept. cTmp always
        // advances to the reduced centers, whichever round wins.
        if (oldCalin < cal_tmp) {
          (oldClustersDF, c_tmp_1, oldCenters, oldCalin, oldK)
        } else {
          (clustersDF, c_tmp_1, centers, cal_tmp, k_tmp)
        }

      })

      dataInVec.unpersist()

      // Without word2vec, the first argument is typed as a sparse vector, which relies on the
      // count-vector column holding sparse vectors.
      val sqdistUDFOld = if (w2vDimension > 0) udf((x: Vector, y: Vector) => Vectors.sqdist(x, y))
      else udf((x: org.apache.spark.mllib.linalg.SparseVector, y: Vector) => Vectors.sqdist(x, y))

      val centersDF = sc.parallelize(cenFinal.zipWithIndex).toDF("cluster_centers", "cluster_ids")
      val clustersFinal = dataInMllib.join(clustersF, Seq("rowid_for_clust"), "left")
        .join(centersDF, Seq("cluster_ids"), "left")
        .withColumn("cluster_distance", sqdistUDFOld(col(textVectorName), $"cluster_centers"))
        .select("rowid_for_clust", "cluster_ids", "cluster_distance")

      LOG.info(s"ClusteringTask:suggest $finalK clusters.")
      (finalK, clustersFinal)

    }

  }

  /**
    * This is the clustering task
    *
    * @param dataReadIn - input raw dataset
    * @param dataRowNum - number of the rows in the input raw dataset
    * @param config - configurations of this clustering job
    * @return - output dataframe which append cluster label and outlier properties to input DataFrame
    *           and total number of docs written out
    */
  def runClustering(dataReadIn: DataFrame, dataRowNum: Long, config: ClusteringJobConfig):
  (DataFrame, Long) = {

    require(!config.getModelId.isEmpty, "modelId cannot be empty.")
    require(!config.getTrainingCollection.isEmpty, "inputCollection cannot be empty.")
    require(!config.getFieldToVectorize.isEmpty, "fieldToVectorize cannot be empty.")
    require(config.getOutputCollection != null && !config.getOutputCollection.isEmpty, "outputCollection cannot be empty.")
    require(!config.getUidField.isEmpty, "idField cannot be empty.")
    require(!config.getAnalyzerConfig.isEmpty, "luceneConfig cannot be empty.")
    // Each k-range check is waived when kExact is at least 2.
    require(config.getkMin <= config.getkMax || config.getkExact >= 2, "kMax have to be greater than kMin.")
    require(config.getkMin >= 2 || config.getkExact >= 2, "kMin have to be at least 2.")
    require(config.getkMax >= 2 || config.getkExact >= 2, "kMax have to be at least 2.")
    require(config.getkMax >= 2 || config.getkExact >= 2, "either kMax or kExact has to be at least 2.")
    require(config.getMinDF >= 0, "minDF have to be greater than or equal to 0.")
    require(config.getMaxDF > 0, "maxDF have to be greater than 0.")
    require(config.getNorm > 0, "featurizerNorm have to be greater than 0.")
    require(config.getShortLen >= 0, "shortLen have to be greater than or equal to 0.")
    require(config.getLongLen >= 0, "longLen have to be greater than or equal to 0.")
    require(config.getNumKeywordsPerLabel > 0, "NumKeywordsPerLabel have to be greater than 0.")
    require(config.getOutlierK >= 2, "outlierK have to be at least 2.")
    require(config.getOutlierThreshold > 0, "outlierThreshold have to be above 0.")

    val luceneTest = new LuceneTextAnalyzer(config.getAnalyzerConfig)
    require(luceneTest.isValid,
      s"Bad lucene analysis config: \n$config\n.getAnalyzerConfig \n${luceneTest.invalidMessages}")

    val spark = SparkSession.builder().getOrCreate()
    import spark.implicits._
    val emptyDF1 = spark.emptyDataset[OutputStruct1].toDF()
    val emptyDF2 = spark.emptyDataset[OutputStruct2].toDF()

    // An empty input returns an empty frame and a count of 0 without running any Spark work.
    if (dataRowNum > 0) {
      // ensure the rowid field (id by default) is a string so we don't have to worry
      // about typed-ids (when we write out the final data)
      require(dataReadIn.columns.contains(config.getUidField), "idField is not in input dataset.")
      // Ids are cast to string so joins and output do not depend on the id column's type.
      val dataOrig = dataReadIn
        .withColumn("rowid_for_clust", dataReadIn(config.getUidField).cast(org.apache.spark.sql.types.StringType))

      // concat multiple fields specified by user for clustering
      val inputFieldsString = config.getFieldToVectorize
      val fieldToVectorize = "concatFinalField"
      val dataInput = DatasetLoader.concatMultipleInput(dataOrig, inputFieldsString, fieldToVectorize)
        .select(col("rowid_for_clust"), col(fieldToVectorize))
        .repartition(100)
      dataInput.persist(StorageLevel.MEMORY_AND_DISK)

      // build the count-vectorizer featurizer on the concatenated field
      val featurizer: Featurizer = new CountVectorizerFeaturizationPipeline(
        fieldToVectorize, config.getAnalyzerConfig, true, config.getNorm,
        config.getMinDF, config.getMaxDF).fit(dataInput)

      val dataAll = featurizer.transform(dataInput).drop(FeaturizationPipeline.tfFeatures,
        FeaturizationPipeline.weightedFeatures, fieldToVectorize)

      // take extremely short and long docs out before feed into clustering
      val (dropDF1) = if (config.getDocLenTrim) {
        shortLong(dataAll, FeaturizationPipeline.tokensCol, featurizer.vocabulary,
          config.getShortLen, config.getLongLen, config.getNumKeywordsPerLabel)

      } else {
        (emptyDF1)
      }
      dropDF1.persist(StorageLevel.MEMORY_AND_DISK)

      // This is an anti-join: docs flagged as dropped match a row and are then filtered out by the
      // null check.
      val dataClean1 = if (dropDF1.count > 0) {
        val dropList = dropDF1.select("rowid_for_clust").withColumn("drop", lit(1))
        dataAll.join(dropList, Seq("rowid_for_clust"), "Left").
          where($"drop".isNull).drop(FeaturizationPipeline.tokensCol, "drop")
      } else {
        dataAll.drop(FeaturizationPipeline.tokensCol)
      }
      dataClean1.persist(StorageLevel.MEMORY_AND_DISK)

      //outlier detection
      //get rid of outliers
      val dropDF2 = if (config.getOutlierTrim) {
        val (outlierOutput, outlierClusterNum, outlierClusterCenters) =
          OutlierDetection.findOutliers(dataClean1, FeaturizationPipeline.cvFeatures, "rowid_for_clust",
            config.getOutlierK, config.getOutlierThreshold, config.getRandomSeed,
            featurizer.vocabulary, config.getNumKeywordsPerLabel, "ClusteringTask")
        // Outlier cluster c becomes -c-3 (0 to -3, 1 to -4), which can never collide with -1, -2
        // or non-negative ids.
        if (outlierClusterNum > 0) {
          outlierOutput
            .withColumn("cluster_ids_new", $"cluster_ids" * (-1) - 3).drop("cluster_ids")
            .withColumnRenamed("cluster_ids_new", "cluster_ids")
        } else {
          emptyDF1
        }
      } else {
        emptyDF1
      }
      // The count fills the cache before dataInput is unpersisted, so dropDF2 is not recomputed
      // from it later.
      dropDF2.persist(StorageLevel.MEMORY_AND_DISK).count
      dataInput.unpersist()

      // combining extreme length and outlier docs for final output
      val dataCol = List(col("rowid_for_clust"),
        col("cluster_distance"), col("cluster_labels"), col("frequent_words"), col("cluster_ids"))
      val dropDF = dropDF1.select(dataCol: _*).union(dropDF2.select(dataCol: _*))
      dropDF.persist(StorageLevel.MEMORY_AND_DISK)

      // inliers
      val dataClean2 = if (dropDF.count > 0) {
        val dropList = dropDF.select("rowid_for_clust").withColumn("drop", lit(1))
        dataAll.join(dropList, Seq("rowid_for_clust"), "Left").
          where($"drop".isNull).drop("drop")
      } else {
        dataAll
      }

      // determine which vector to use
      val vectorType = if (config.getW2vDimension > 0) {
        FeaturizationPipeline.normalizedW2VFeatureCol
      } else {
        FeaturizationPipeline.cvFeatures
      }

      // build word2vec model
      val dataClean = if (config.getW2vDimension > 0) {
        // The word2vec pipeline tokenizes the text again, so the count-vectorizer tokens give way.
        val w2vInput = dataClean2.drop(FeaturizationPipeline.tokensCol)
          .join(dataInput.select(col("rowid_for_clust"), col(fieldToVectorize)), Seq("rowid_for_clust"))
        val w2vFeaturizer = new Word2VecVectorizerFeaturizationPipeline(
          fieldToVectorize, config.getAnalyzerConfig, config.getW2vDimension, config.getW2vWindowSize,
          minCount = config.getMinDF.toInt, seed = config.getRandomSeed, numPartitions = 2, persist = true)
          .fit(w2vInput)
        w2vFeaturizer.transform(w2vInput)

      } else {
        dataClean2
      }

      dataClean1.unpersist()
      dataClean.persist(StorageLevel.MEMORY_AND_DISK)

      val nObs = dataClean.count()

      // clustering
      val (finalK, clustersFinal) = clustering(dataClean, config.getClusteringMethod,
        config.getkExact, config.getkMax, config.getkMin, vectorType, config.getRandomSeed,
        config.getMinDivisibleSize, config.getW2vDimension, config.getKDiscount)
      clustersFinal.persist(StorageLevel.MEMORY_AND_DISK)

      // label clusters
      val joined = dataClean.join(clustersFinal, Seq("rowid_for_clust"), "left")
        .select("rowid_for_clust", "cluster_ids", FeaturizationPipeline.cvFeatures)
      joined.persist(StorageLevel.MEMORY_AND_DISK)

      LOG.info(s"ClusteringTask:labeling clusters for ($nObs) docs ...")

      val clusterLabels = LabelClusters.findLabel(joined, nObs,
        FeaturizationPipeline.cvFeatures, featurizer.vocabulary, "cluster_ids",
        config.getNumKeywordsPerLabel)
      clusterLabels.persist(StorageLevel.MEMORY_AND_DISK)

      val clusterPart = clustersFinal.join(clusterLabels, Seq("cluster_ids"), "left").
        select(dataCol: _*)
      clusterPart.persist(StorageLevel.MEMORY_AND_DISK)
      LOG.info(s"ClusteringTask:clusters labeled")

      // create output dataframe, append cluster id, cluster label, compute distance score
      val toAppend = clusterPart.select(dataCol: _*).union(dropDF.select(dataCol: _*)).
        withColumnRenamed("cluster_labels", config.getClusterLabelField).
        withColumnRenamed("cluster_distance", config.getDistToCenterField).
        withColumnRenamed("cluster_ids", config.getClusterIdField).
        withColumnRenamed("frequent_words", config.getFreqTermField)
      toAppend.persist(StorageLevel.MEMORY_AND_DISK)

      joined.unpersist()
      dataClean.unpersist()

      // combine extreme length and outlier and kmeans clustering results together
      LOG.info(s"ClusteringTask:Combined outlier/extreme length together with clustering result")

      // combine DFs for docs with/without processing
      dataOrig.persist(StorageLevel.MEMORY_AND_DISK)

      // The left join keeps every input row. Rows without a clustering result get nulls in the
      // appended fields.
      val dataOut = dataOrig
        .join(toAppend, Seq("rowid_for_clust"), "left")
        .drop("rowid_for_clust")
        .withColumn("clustering_model_id", lit(config.getModelId))

      val totalNum = dataOut.count

      (dataOut, totalNum)
    } else {
      (emptyDF1, 0)
    }

  }

  /**
    * This function loads data from collection, process clustering task, and save result back to the collection
    *
    * @param sparkSession - active spark session
    * @param config - job config
    * @return - number of docs written out
    */
  def run(sparkSession: SparkSession, config: ClusteringJobConfig): Long = {

    // only read docs that have at least one of the fields to vectorize
    val fieldsCheck = config.getFieldToVectorize.split(",").filter(!_.isEmpty)
      .map(x => x.split(":").head.trim+":[* TO *]").mkString(" OR ")
    // The field-presence filter is added only for the match-all query when no filters are set in
    // either place. Example: "title, body" becomes "title:[* TO *] OR body:[* TO *]".
    if ("*:*".equals(config.getTrainingDataFilterQuery) &&
      (config.getTrainingDataFrameConfigOptions == null ||
        !config.getTrainingDataFrameConfigOptions.containsKey("filters")) &&
      !config.getAdditionalProperties.containsKey("filters"))
      config.setAdditionalProperty("filters", fieldsCheck)

    val dataReadIn = DatasetLoader.SolrIOJobConfigLoader(sparkSession.read).solr(config)
    dataReadIn.persist(StorageLevel.MEMORY_AND_DISK)
    val rowTotal = dataReadIn.count()
    LOG.info(s"ClusteringTask:$rowTotal documents read from collection ${config.getTrainingCollection}")
    if (rowTotal > 0) {

      val (dataOut, totalNum) = runClustering(dataReadIn, rowTotal, config)

      val withSplitTerms = dataOut.withColumn(s"${config.getFreqTermField}_txt", col(config.getFreqTermField))
        .withColumn(s"${config.getClusterLabelField}_txt", col(config.getClusterLabelField))

      // When writing back to the source collection, only the id and the columns not already in the
      // input are sent, as atomic updates.
      if (config.getTrainingCollection == config.getOutputCollection) {

        // try atomic updates using only the cluster id field
        val clusterOutput = withSplitTerms.select(config.uidField,
          withSplitTerms.schema.fieldNames.toSet
            .diff(dataReadIn.schema.fieldNames.toSet).toList: _*)
        LOG.info(s"Cluster output has schema: ${clusterOutput.schema.mkString(", ")}")

        val writeOpts = if (config.getTrainingDataFrameConfigOptions != null) {
          config.getTrainingDataFrameConfigOptions.asScala
        } else {
          scala.collection.immutable.Map.empty[String, String]
        }

        val zkHost = com.ixsadex.spark.util.FusionUtil.getZkHost(config.getTrainingCollection)
        val atomicAdds =
          DatasetLoader.sendAtomicAddsToSolr(clusterOutput, config.getTrainingCollection, config.uidField, zkHost)
        LOG.info(s"Sent $atomicAdds atomic updates of $totalNum to Solr collection: ${config.getTrainingCollection}")

      } else {
        DatasetLoader.SolrIOJobConfigWriter(withSplitTerms.write).solr(config)
      }
      dataReadIn.unpersist()

      LOG.info(s"ClusteringTask:write ($totalNum) docs to collection ${config.getOutputCollection}")
      totalNum
    }
    else {
      dataReadIn.unpersist()
      LOG.info(s"ClusteringTask:No data read in from collection ${config.getTrainingCollection}")
      0
    }

  }

}
