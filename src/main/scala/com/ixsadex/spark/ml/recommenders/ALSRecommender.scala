/*
 * Builds collaborative-filtering recommendations with Spark MLlib ALS, reading user/item
 * preferences from Solr and writing results and model data back to Solr collections. runLoadSave
 * loads preferences and hands them to run. run either reuses a model persisted under the
 * configured model ID, through loadPersistedModelAndMappings, or grid-searches ranks, lambdas and
 * alphas through gridSearchTrainALS, trainGridPoint and the error/recall metrics.
 * computeRecsAndSims then derives items per user, users per item and item-item similarities from
 * the model's feature vectors by top dot products. Back in runLoadSave, a newly trained model is
 * saved, each computed output is written with its type tag, and documents from earlier jobs are
 * deleted by jobId; throughout, a None training result marks a reused model.
 */
package com.ixsadex.spark.ml.recommenders

import com.github.fommil.netlib.BLAS
import com.ixsadex.apollo.common.SignalConstants
import com.ixsadex.spark.ZKConnection
import com.ixsadex.spark.job.config.recommender.ALSRecommenderSparkJobConfig
import com.ixsadex.spark.ml.MLUtils
import com.ixsadex.spark.util.{DatasetLoader, SolrSupport}
import org.apache.solr.client.solrj.response.UpdateResponse
import org.apache.spark.mllib.recommendation.{ALS, MatrixFactorizationModel, Rating}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.storage.StorageLevel
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._

object ALSRecommender {

  /**
   * Logs under the empty ALSRecommender class declared after this object.
   */
  private val LOG: Logger = LoggerFactory.getLogger(classOf[ALSRecommender])

  /**
   * Every output row gets this column set to one of the three values below, recording which
   * computation produced it.
   */
  val typeField = "type"
  val typeItemsForUser = "items-for-user"
  val typeUsersForItem = "users-for-item"
  val typeItemsForItem = "items-for-item"

  /**
   * Column names for model-collection rows: the *Idx columns hold the Int indexes ALS works with,
   * and the *Id columns hold the string ids they map to.
   */
  val USER_ID_FIELD = "userId"
  val USER_ID_INDEX_FIELD = "userIdx"
  val ITEM_ID_FIELD = "itemId"
  val ITEM_ID_INDEX_FIELD = "itemIdx"
  val MODEL_ID_FIELD = "modelId"
  val FEATURE_TYPE_FIELD = "featureType"
  val FEATURE_FIELD = "feature"
  val WEIGHT_FIELD = "weight"

  // possible values for model "feature" types
  val USER_FEATURES_TYPE = "user_features"
  /**
   * Values written to FEATURE_TYPE_FIELD by saveModelAndMappings to tell its row kinds apart;
   * model_info is a further value set inline there.
   */
  val ITEM_FEATURES_TYPE = "item_features"
  val USER_INDEX_TYPE = "user_indexes"
  val ITEM_INDEX_TYPE = "item_indexes"

  /**
   * Returns the model with resultOpt None when a persisted model was loaded, or with Some(best
   * params and metric) when it trained one; runLoadSave relies on that Option to decide whether to
   * save the model and delete older model data.
   */
  def run(prefs: RDD[RecommenderPref],
          sqlContext: SQLContext,
          config: ALSRecommenderSparkJobConfig,
          modelCollection: Option[SolrCollection]): ALSData = {
    // see if the algorithm already exists in the modelCollection, if not train it
    val (modelOpt, userIndexesOpt, itemIndexesOpt) = loadPersistedModelAndMappings(sqlContext, modelCollection, config)
    // Built even when a model was loaded, because computeRecsAndSims needs it to turn model
    // indexes back into ids; the loaded user and item mappings go along with it, or None when
    // nothing was loaded.
    val indexedPreferences = IndexedPreferences(prefs, userIndexesOpt, itemIndexesOpt)
    val (totalBestModel, resultOpt) = if (modelOpt.isDefined) {
      LOG.info("already have loaded model, don't need to train")
      (modelOpt.get, None)
    } else {
      LOG.info(s"${config.getModelId} will now be trained")
      // Each grid axis is expanded geometrically around its starting value: rank by powers of 2,
      // lambda by powers of 10, alpha by powers of 2. Example with width 1, rank 10, lambda 0.01
      // and alpha 1: ranks 5,10,20, lambdas 0.001,0.01,0.1 and alphas 0.5,1,2, so 27 models are
      // trained.
      val (totalBestRmse, model, totalBestParams) = gridSearchTrainALS(indexedPreferences.ratings, config.getMaxIters, config.getSeed,
        config.getStartingBlocks,
        expand(config.getStartingRank.toDouble, 2, config.getGridSearchWidth).map(_.toInt),
        expand(config.getStartingLambda, 10, config.getGridSearchWidth),
        expand(config.getStartingAlpha, 2, config.getGridSearchWidth),
        config.getIsImplicit)

      (model, Some(ALSResults(totalBestParams, totalBestRmse)))
    }
    val (recs, usersForItemRecs, itemSims) = computeRecsAndSims(totalBestModel, indexedPreferences, config)
    ALSData(totalBestModel, resultOpt, indexedPreferences, recs, usersForItemRecs, itemSims)
  }

  /**
   * Each of the three outputs is computed only when its output collection name in the config is
   * non-null and non-empty; otherwise that slot is None and runLoadSave writes nothing for it.
   */
  def computeRecsAndSims(totalBestModel: MatrixFactorizationModel,
                         indexedPreferences: IndexedPreferences,
                         config: ALSRecommenderSparkJobConfig): (Option[RDD[RecommenderPref]], Option[RDD[RecommenderPref]], Option[RDD[ItemSimilarity]]) = {
    val recs =
      // Option(...) turns a null getter result into None, so exists is false for both a null and
      // an empty name.
      if (Option(config.getOutputRecsCollection).exists(_.nonEmpty)) {
        Some(computeItemsForUsers(totalBestModel, indexedPreferences, config.getNumRecsPerUser))
      } else {
        LOG.info("no recommendations collection specified, not computing item recommendations")
        None
      }
    val usersForItemRecs =
      if (Option(config.getOutputUserRecsCollection).exists(_.nonEmpty)) {
        Some(computeUsersForItems(totalBestModel, indexedPreferences, config.getNumUserRecsPerItem))
      } else {
        LOG.info("no inverse recommendations collection specified, not computing 'user' recs")
        None
      }
    val itemSims =
      if (Option(config.getOutputItemSimCollection).exists(_.nonEmpty)) {
        Some(computeItemSimilarities(totalBestModel, indexedPreferences, config.getNumSimsPerItem))
      } else {
        LOG.info("no similarities collection specified, not computing similarities")
        None
      }
    (recs, usersForItemRecs, itemSims)
  }

  /**
    * given an initial guess, generate a list of guesses in a geometric series either side of the guess.
    * @param guess an initial, in-the-ball-park guess as to a parameter value.
    * @param factor the factor by which the guesses will grow from the guess.
    * @param exponent the number of guesses either side of the guess to generate.
    * @return a list of guesses
    */
  def expand(guess: Double, factor: Int, exponent: Int): List[Double] = {
    // Example: guess 10, factor 2, exponent 2 gives 2.5, 5, 10, 20, 40. Because of the positive
    // filter, a guess of zero or less yields an empty list, and the grid built from it is then
    // empty; an exponent of 0 or less returns the guess unfiltered.
    if (exponent > 0)
      (-exponent to exponent).map(ex => math.pow(factor, ex) * guess).toList.filter(_ > 0)
    else
      List(guess)
  }

  /**
   * Writes the model to the model collection as one row per (index, feature position) for users
   * and for items, plus the id-to-index mappings, each row tagged with modelId and featureType;
   * loadPersistedModelAndMappings later reads these rows back by modelId. The single model_info
   * row is written even when isSaveModel is false.
   */
  def saveModelAndMappings(zkConnection: ZKConnection,
                           sqlContext: SQLContext,
                           modelCollection: SolrCollection,
                           config: ALSRecommenderSparkJobConfig,
                           alsModel: MatrixFactorizationModel,
                           alsParams: ALSParams,
                           indexedPrefs: IndexedPreferences,
                           jobId: String) = {

    import ModelDataImplicits._
    import org.apache.spark.sql.functions._
    import sqlContext.implicits._

    val id: String = config.getModelId

    // Curried helpers that add a constant string column; every saved row goes through withModelId
    // and withFeatureType so the modelId query finds it and its kind can be told apart.
    def setColumn(df: DataFrame)(col: String, s: String): DataFrame = df.withColumn(col, lit(s))

    def withModelId(df: DataFrame): DataFrame = setColumn(df)(MODEL_ID_FIELD, id)

    def withFeatureType(df: DataFrame)(t: String): DataFrame = setColumn(df)(FEATURE_TYPE_FIELD, t)

    // Turns each (index, vector) into one row per vector component: (7, [0.2, -0.1]) becomes (7,
    // 0, 0.2) and (7, 1, -0.1), in columns rowName, feature, weight.
    def flatten(rdd: RDD[(Int, Array[Double])], rowName: String): DataFrame = {
      val rdd1 = rdd.flatMap({
        case (userIdx, features) => features.zipWithIndex.map({
          case (v, featureIdx) => (userIdx, featureIdx, v)
        })
      })
      rdd1.toDF(rowName, FEATURE_FIELD, WEIGHT_FIELD)
    }

    def saveToSolr(df: DataFrame, typeName: String) =
      Preferences.saveDFtoSolr(withFeatureType(withModelId(df))(typeName), modelCollection.zkConnect, modelCollection.collectionName, jobId)

    if (config.isSaveModel) {
      // Joining on the index column adds the original string id to every feature row; an index
      // with no mapping row drops out, because this is an inner join.
      saveToSolr(flatten(alsModel.userFeatures, USER_ID_INDEX_FIELD).join(indexedPrefs.userIdMappings.toDF(USER_ID_FIELD, USER_ID_INDEX_FIELD), USER_ID_INDEX_FIELD), USER_FEATURES_TYPE)
      saveToSolr(flatten(alsModel.productFeatures, ITEM_ID_INDEX_FIELD).join(indexedPrefs.itemIdMappings.toDF(ITEM_ID_FIELD, ITEM_ID_INDEX_FIELD), ITEM_ID_INDEX_FIELD), ITEM_FEATURES_TYPE)
      saveToSolr(indexedPrefs.itemIdMappings.toDF(ITEM_ID_FIELD, ITEM_ID_INDEX_FIELD), ITEM_INDEX_TYPE)
      saveToSolr(indexedPrefs.userIdMappings.toDF(USER_ID_FIELD, USER_ID_INDEX_FIELD), USER_INDEX_TYPE)
    }
    // The metadata row holds the ALSParams fields plus featureType model_info, the save time in
    // epoch milliseconds, and the training and output collection names from the config.
    Preferences.saveDFtoSolr(
      setColumn(setColumn(setColumn(setColumn(withFeatureType(withModelId(sqlContext.createDataFrame(Seq(alsParams))))("model_info"))("start", System.currentTimeMillis().toString))
      ("trainingCollection", config.getTrainingCollection))("outputCollection", config.getOutputRecsCollection))
      ("outputItemSimCollection", config.getOutputItemSimCollection),
      modelCollection.zkConnect, modelCollection.collectionName, jobId)
  }

  /**
   * Returns three Nones, meaning train a fresh model, when the model collection or model ID is
   * missing, when alwaysTrain is set, or when fewer than two rows match the model ID. Otherwise it
   * rebuilds the model and both id mappings from the matching rows.
   */
  def loadPersistedModelAndMappings(sqlContext: SQLContext,
                                    modelCollection: Option[SolrCollection],
                                    config: ALSRecommenderSparkJobConfig):
  (Option[MatrixFactorizationModel], Option[RDD[(String, Int)]], Option[RDD[(String, Int)]]) =
    if (modelCollection.isEmpty) {
      LOG.info("model collection is not set, so not attempting to load a persisted model")
      (None, None, None)
    }
    else if (config.getModelId == null || config.getModelId.isEmpty) {
      LOG.info("model ID is not set, so not attempting to load a persisted model")
      (None, None, None)
    } else {
      // The query selects every row stored under this model ID, whatever its feature type.
      val opts = Map(
        "collection" -> modelCollection.get.collectionName,
        "query" -> s"$MODEL_ID_FIELD:${config.getModelId}",
        "zkhost" -> modelCollection.get.zkConnect)
      if (config.getAlwaysTrain) {
        LOG.info("recommender config asks to force re-training, will train a fresh model")
        (None, None, None)
      } else {
        LOG.info(s"recommender config has `alwaysTrain=false`, and modelId: ${config.getModelId} exists, will reuse it")
        import ModelDataImplicits._

        val modelDataDf = DatasetLoader.SolrIOJobConfigLoader(sqlContext.read).loadData(opts)

        // count both forces the load and caches the rows for the model and mapping extraction
        // below; any exception while reading the collection is logged and treated as zero rows,
        // which leads to training.
        val numRows = try {
          modelDataDf.persist(StorageLevel.MEMORY_AND_DISK).count()
        } catch {
          case e: Exception =>
            LOG.info(s"unable to pull data from the '${modelCollection.get.collectionName}' collection, assuming empty:")
            LOG.warn(e.getMessage)
            0
        }
        // One row is not enough for a model: a collection holding only the model_info row, which
        // saveModelAndMappings writes when isSaveModel is false, is treated as having no model.
        if (numRows <= 1) {
          LOG.info("no model feature rows found, will need to train")
          (None, None, None)
        } else {
          LOG.info(s"modelId: ${config.getModelId} has $numRows of data, loading...")

          // Rank, feature vectors and index mappings are all extracted from the same cached
          // DataFrame through ModelDataImplicits.
          val model = new MatrixFactorizationModel(modelDataDf.modelRank, modelDataDf.userFeatures, modelDataDf.itemFeatures)
          (Some(model), Some(modelDataDf.userIndexes), Some(modelDataDf.itemIndexes))
        }
      }
    }

  /**
   * Entry point for a job: loads preferences, gets a model from run, saves a new model when
   * possible, writes each computed output and removes older documents. It returns the training
   * result with the output counts; when a model was reused, it returns a placeholder ALSResults
   * with the model's rank and -1 for lambda, alpha and the metric.
   */
  def runLoadSave(fusionZkConnection: ZKConnection,
                  sqlContext: SQLContext,
                  trainingCollection: SolrCollection,
                  modelCollection: Option[SolrCollection],
                  outputRecsCollection: Option[SolrCollection],
                  personalizationCollection: Option[SolrCollection],
                  itemItemCollection: Option[SolrCollection],
                  itemMetadataCollection: Option[SolrCollection],
                  config: ALSRecommenderSparkJobConfig,
                  jobId: String): ALSResults = {

    import sqlContext.implicits._
    LOG.info(s"Running ALS recommender job $jobId with config: $config")
    // Null DataFrame options in the config become an empty map.
    val collopt = Option(config.getTrainingDataFrameConfigOptions).map(_.asScala.toMap).getOrElse(Map.empty[String, String])
    // Persisted to memory and disk so that later Spark actions over the preferences reuse the
    // loaded data instead of reading Solr again.
    val prefs = Preferences.load(sqlContext, trainingCollection.zkConnect, trainingCollection.collectionName,
      collopt, config.getQuery, config.getPopularItemMinUsers, config.getTrainingSampleFraction, config.getSeed,
      config.getUserIdField, config.getItemIdField, config.getWeightField)
      .persist(StorageLevel.MEMORY_AND_DISK)

    val ALSData(
      alsModel: MatrixFactorizationModel,
      alsResults: Option[ALSResults],
      indexedPrefs: IndexedPreferences,
      recsOpt: Option[RDD[RecommenderPref]],
      usersForItemsRecsOpt: Option[RDD[RecommenderPref]],
      itemSimsOpt: Option[RDD[ItemSimilarity]]
      ) = run(prefs, sqlContext, config, modelCollection)

    val algId = alsResults.map(_.alsParams.toString).getOrElse("")

    if (alsResults.nonEmpty) { // we trained a new model
      // Saving needs a model collection with a non-empty name and zkConnect and a non-empty model
      // ID, the same three values loadPersistedModelAndMappings uses to find the model again.
      if (modelCollection.exists(p => p.collectionName.nonEmpty && p.zkConnect.nonEmpty) &&
        config.getModelId != null && config.getModelId.nonEmpty) {
        saveModelAndMappings(fusionZkConnection, sqlContext, modelCollection.get, config, alsModel, alsResults.get.alsParams, indexedPrefs, jobId)
      } else {
        LOG.info(s"Not saving model info into collection '$modelCollection'. ModelId is '${config.getModelId}'")
      }
    }

    // SAVE RECS AND SIMS

    // item recommendations for each user
    val numRecs = recsOpt.map { recs =>
      // Assumes outputRecsCollection is Some whenever recs were computed; otherwise .get throws
      // NoSuchElementException. The same holds for personalizationCollection and
      // itemItemCollection below.
      val count = recs.count()
      val recColl = outputRecsCollection.get.collectionName
      LOG.info(s"saving $count user/item recommendations to $recColl")
      val df = recs.toDF().withColumn(MODEL_ID_FIELD, lit(config.getModelId)).withColumn(typeField, lit(typeItemsForUser))
      LOG.info(s"Seeing if we need to enrich output with item metadata from: ${config.getItemMetadataCollection}; fields: ${config.getItemMetadataFields}")
      // Metadata is joined on itemId here and on otherItemId for similarities, so each row carries
      // the metadata of the recommended item.
      if (itemMetadataCollection.isDefined && !config.getItemMetadataFields.isEmpty)
        Preferences.saveDFtoSolr(joinItemMetadata(sqlContext, df, "_item_user_recs", itemMetadataCollection, "itemId", config, jobId), outputRecsCollection.get.zkConnect, recColl, jobId)
      else
        Preferences.saveDFtoSolr(df, outputRecsCollection.get.zkConnect, recColl, jobId)

      // Deletion runs after the save, and its query excludes documents whose jobId is this job's,
      // the same jobId passed to saveDFtoSolr above.
      if (config.getDeleteOldRecs) {
        LOG.info(s"Deleting old recs using excludeFromDeleteFilter = ${config.getExcludeFromDeleteFilter}")
        cleanupOldRecs(outputRecsCollection, jobId, Option(config.getExcludeFromDeleteFilter))
      }
      count
    } getOrElse {
      LOG.info("No recommendations computed, none to persist")
      0L
    }

    // user recommendations for each item
    val usersForItemsRecsOptCount = usersForItemsRecsOpt.map { usersForItemsRecs =>
      val count = usersForItemsRecs.count()
      val personalizationColl = personalizationCollection.get.collectionName
      LOG.info(s"saving $count reversed recommendations to $personalizationColl")
      Preferences.saveDFtoSolr(
        usersForItemsRecs.toDF().withColumn(MODEL_ID_FIELD, lit(config.getModelId)).withColumn(typeField, lit(typeUsersForItem)),
        personalizationCollection.get.zkConnect, personalizationColl, jobId)

      if (config.getDeleteOldRecs) {
        LOG.info(s"Deleting old recs using excludeFromDeleteFilter = ${config.getExcludeFromDeleteFilter}")
        cleanupOldRecs(personalizationCollection, jobId, Option(config.getExcludeFromDeleteFilter))
      }
      count
    } getOrElse {
      LOG.info("No inverse recommendations computed, none to persist")
      0
    }

    // item-to-item similarities
    val numSims = itemSimsOpt.map { itemSims =>
      val count = itemSims.count()
      val simsColl = itemItemCollection.get.collectionName
      LOG.info(s"saving $count item/item similarities to $simsColl")
      val df = itemSims.toDF().withColumn(MODEL_ID_FIELD, lit(config.getModelId)).withColumn(typeField, lit(typeItemsForItem))
      if (itemMetadataCollection.isDefined && !config.getItemMetadataFields.isEmpty)
        Preferences.saveDFtoSolr(joinItemMetadata(sqlContext, df, "_item_item_recs", itemMetadataCollection, "otherItemId", config, jobId), itemItemCollection.get.zkConnect, simsColl, jobId)
      else
        Preferences.saveDFtoSolr(df, itemItemCollection.get.zkConnect, simsColl, jobId)

      if (config.getDeleteOldRecs) {
        LOG.info(s"Deleting old recs using excludeFromDeleteFilter = ${config.getExcludeFromDeleteFilter}")
        cleanupOldRecs(itemItemCollection, jobId, Option(config.getExcludeFromDeleteFilter))
      }
      count
    } getOrElse {
      LOG.info("No similarities computed, none to persist")
      0L
    }
    // Older model rows are removed only when a new model was trained in this run; a reused model
    // leaves the model collection untouched.
    if (alsResults.nonEmpty) cleanupOldModelData(modelCollection, jobId, config.getModelId)
    // Counts are narrowed from Long to Int; the users-for-item count is logged but is not part of
    // the result.
    alsResults.map(_.copy(numRecs = numRecs.toInt, numSims = numSims.toInt)) getOrElse ALSResults(ALSParams(alsModel.rank, -1.0, -1.0), -1.0)
  }

  /**
   * Loads the join field plus the distinct requested metadata fields from the metadata collection,
   * registers both sides as temp views and left-joins them. Recommendations with no metadata match
   * keep their row with null metadata columns, and a key matching several metadata documents
   * yields one row per match. Example: fields [title, brand] give the projection i.title,i.brand.
   */
  def joinItemMetadata(sqlContext: SQLContext,
                       df: DataFrame,
                       viewName: String,
                       itemMetadataCollection: Option[SolrCollection],
                       itemIdFieldInRecs: String,
                       config: ALSRecommenderSparkJobConfig,
                       jobId: String): DataFrame = {
    // join the item metadata with the recs data
    val metadataFields = config.getItemMetadataFields.asScala.distinct
    val projectList = metadataFields.map(f => s"i.$f").mkString(",")
    val fields = s"${config.getItemMetadataJoinField},${metadataFields.mkString(",")}"

    val itemMetadataCollectionName = itemMetadataCollection.get.collectionName
    val itemMetaOpts = Map("zkhost" -> itemMetadataCollection.get.zkConnect, "fields" -> fields, "collection" -> itemMetadataCollectionName)
    LOG.info(s"Loading item metadata using options: ${itemMetaOpts.mkString(", ")}")
    val projectTableDf = DatasetLoader.SolrIOJobConfigLoader(sqlContext.read).loadData(itemMetaOpts)
    val projectTable = SignalConstants.collectionToTableName(itemMetadataCollectionName)
    // The view name is derived from the collection name, and the view must be registered before
    // the SQL below runs.
    projectTableDf.createOrReplaceTempView(projectTable)

    // Whitespace is collapsed to single spaces so the logged query fits on one line; the query
    // contains no string literals, so its meaning is unchanged.
    val projectSql =
      s"""
         |          SELECT r.*, $projectList
         |            FROM $viewName r
         | LEFT OUTER JOIN $projectTable i
         |              ON r.$itemIdFieldInRecs = i.${config.getItemMetadataJoinField}
          """.stripMargin.replaceAll("\\s+", " ")

    // Registered under the caller-supplied name so that the FROM clause above resolves to this
    // DataFrame.
    df.createOrReplaceTempView(viewName)
    LOG.info(s"Adding item metadata fields to recommendation output using SQL: $projectSql")
    val joinedDf = sqlContext.sql(projectSql)
    LOG.info(s"Recs joined with item metadata resulted in schema: ${joinedDf.schema.mkString(", ")}")
    joinedDf
  }

  /**
   * Trains one model per (rank, lambda, alpha) combination on the same split and keeps the best by
   * trainGridPoint's rule. The fold starts from an infinite error, a null model and params of -1,
   * so if no grid point is accepted, or the grid is empty, those starting values are returned
   * unchanged.
   */
  def gridSearchTrainALS(ratings: RDD[Rating],
                         iterations: Int,
                         seed: Long,
                         blocks: Int,
                         ranks: List[Int], lambdas: List[Double], alphas: List[Double], isImplicit: Boolean): (Double, MatrixFactorizationModel, ALSParams) = {
    // randomSplit normalizes the weights, so about 10% of ratings go to the test set and 90% to
    // training. The split is made once and shared by every grid point, and the seed makes it
    // reproducible.
    val (trainRatings, testRatings, testUserItemPairs) = testTrainSplit(ratings, Array(0.1, 0.9), seed)

    val paramGridPoints = for (rank <- ranks; lambda <- lambdas; alpha <- alphas) yield ALSParams(rank, lambda, alpha)

    val noModel: MatrixFactorizationModel = null

    val (totalBestRmse: Double, model: MatrixFactorizationModel, totalBestParams: ALSParams) = paramGridPoints.foldLeft[(Double, MatrixFactorizationModel, ALSParams)](
      (Double.PositiveInfinity, noModel, ALSParams(-1, -1.0, -1.0)))({
      case ((bestError, bestModel, bestParams), newParams) =>
        trainGridPoint(bestError, bestModel, bestParams, newParams, isImplicit, iterations, testRatings, trainRatings, testUserItemPairs)
    })
    (totalBestRmse, model, totalBestParams)
  }

  /**
   * The first split is the test set, but the tuple lists training first; testUserItemPairs holds
   * the (user, product) keys that the model is asked to predict.
   */
  def testTrainSplit(ratings: RDD[Rating], weights: Array[Double], seed: Long): (RDD[Rating], RDD[Rating], RDD[(Int, Int)]) = {
    // split data into testing and training sets according to the given weights
    // note - split is applied to both implicit and explicit training data, but functions computing error differ
    val Array(testRatings, trainRatings) = ratings.randomSplit(weights, seed = seed)
    val testUserItemPairs = testRatings.map(r => (r.user, r.product))
    (trainRatings, testRatings, testUserItemPairs)
  }

  /**
   * Trains one grid point and returns whichever of it and the incoming best wins. Implicit models
   * are scored by recall at 100 per user on the test set, explicit ones by RMSE; alpha is passed
   * only to trainImplicit.
   */
  def trainGridPoint(bestError: Double, bestModel: MatrixFactorizationModel, bestParams: ALSParams,
                     newParams: ALSParams,
                     isImplicit: Boolean,
                     iterations: Int,
                     testRatings: RDD[Rating], trainRatings: RDD[Rating], testUserItemPairs: RDD[(Int, Int)]): (Double, MatrixFactorizationModel, ALSParams) = {

    val ALSParams(rank, lambda, alpha) = newParams
    println(s"Current best RMSE: $bestError")
    val alsModel =
      if (isImplicit) {
        println(s"Implicit training with: $newParams")
        ALS.trainImplicit(trainRatings, rank, iterations, lambda, alpha)
      } else {
        println(s"Explicit training with: $newParams")
        ALS.train(trainRatings, rank, iterations, lambda)
      }
    // test the model's accuracy
    val error = if (isImplicit) computeRecallAtN(alsModel, testRatings, 100, true) else computeAvgError(alsModel, testRatings, testUserItemPairs, false)
    // Recall is higher-is-better and error lower-is-better. Strictly better, so on a tie the earlier
    // grid point is kept.
    val isBetter = if (isImplicit) !error.isNaN && (bestModel == null || error > bestError) else error < bestError
    if (isBetter) (error, alsModel, newParams)
    else (bestError, bestModel, bestParams)
  }

  /**
   * Rebuilds the (user, product) pairs from the test ratings and delegates to computeAvgError.
   */
  def computeAvgTestError(alsModel: MatrixFactorizationModel, testRatings: RDD[Rating], isImplicit: Boolean, isBinaryRatings: Boolean): Double = {
    val testUserItemPairs = testRatings.map(r => (r.user, r.product))
    computeAvgError(alsModel, testRatings, testUserItemPairs, isImplicit)
  }

  /**
   * Averages per-entity recall: for each user (or item, when byUser is false) present in both the
   * top-N recommendations and the test ratings, it compares the recommended ids with the ids seen
   * in test. The inner join drops entities missing from either side; if none remain, the result is
   * 0/0, which is NaN and is rejected by trainGridPoint.
   */
  def computeRecallAtN(alsModel: MatrixFactorizationModel, testRatingsRdd: RDD[Rating], N: Int = 10, byUser: Boolean = true): Double = {
    val getId: Rating => Int = r => if (byUser) r.user else r.product
    val getOtherId: Rating => Int = r => if (byUser) r.product else r.user
    val testRatingsGroups = testRatingsRdd.groupBy(getId)

    val recs: RDD[(Int, Array[Rating])] =
      if (byUser) alsModel.recommendProductsForUsers(N)
      else alsModel.recommendUsersForProducts(N)

    val recalls: RDD[(Int, Double)] = recs.join(testRatingsGroups)
      .mapValues(p => (p._1.map(getOtherId), p._2.map(getOtherId)))
      .mapValues({
        case (recRatings, testRatingsList) => computeRecallAtNForUser(recRatings.toIterable, testRatingsList)
      })
    // Cached because the sum and the count are two separate Spark actions over the same RDD.
    recalls.persist(StorageLevel.MEMORY_ONLY)
    val recall: Double = recalls.map(_._2).sum / recalls.count()
    LOG.info(s"recall @ $N: $recall")
    recalls.unpersist(blocking = false)
    recall
  }

  /**
   * Found ids divided by the smaller of the two set sizes, with a floor of 1. Example: recommended
   * {1,2,3,4} and test {2,5} give one hit over min(2,4)=2, so 0.5; two empty inputs give 0.
   */
  def computeRecallAtNForUser(recRatings: Iterable[Int], testRatings: Iterable[Int]): Double = {
    val testSet = testRatings.toSet
    val evalSet = recRatings.toSet
    val numFound: Int = evalSet.intersect(testSet).size.toInt
    numFound / math.max(1, math.min(testSet.size, evalSet.size)).toDouble
  }

  /**
   * Predicts each test pair as the dot product of its user and product vectors: products are
   * joined to the pairs keyed by product, re-keyed by user, then joined to the user vectors. Pairs
   * whose user or product has no vector are dropped, and a duplicated test pair is repeated
   * through every join.
   */
  def computeAvgError(alsModel: MatrixFactorizationModel, testRatings: RDD[Rating], testUserItemPairs: RDD[(Int, Int)], isImplicit: Boolean): Double = {
    // make predicted ratings on held-out test data
    val products = alsModel
      .productFeatures
      .join(testUserItemPairs.map(_.swap))
      .map({ case (product, (pFeatures, user)) => (user, (product, pFeatures)) })

    val predictedRatings =
      products.join(alsModel.userFeatures)
        .map({ case (user, ((product, pFeatures), uFeatures)) =>
          Rating(user, product, BLAS.getInstance().ddot(uFeatures.length, uFeatures, 1, pFeatures, 1))
        })

    // compare predicted ratings to actual test ratings
    val comparison = predictedRatings.keyBy(r => (r.product, r.user)).join(testRatings.keyBy(r => (r.product, r.user)))

    // for implicit feedback, we are measuring the liklihood of positive interaction by a particular user with a particular item

    // for explicit, its the difference between the predicted and 'ground truth' items
    val implicitLocal = isImplicit
    val errors = if (implicitLocal) {
      comparison.flatMap({
        case (key: (Int, Int), (predicted: Rating, expected: Rating)) =>
          // Implicit: the actual rating becomes 0 if it is zero and 1 otherwise, and the error is
          // the prediction's absolute distance from that value; for example, a prediction of 0.7
          // against a rating of 5 gives 0.3.
          val pref: Int = if (expected.rating == 0) 0 else 1
          if (predicted.rating.isNaN || expected.rating.isNaN) None
          else Some(math.abs(predicted.rating - pref))
      })
    } else {
      comparison.flatMap({
        case (key: (Int, Int), (r1: Rating, r2: Rating)) =>
          // Explicit: the squared residual, for example predicted 3.5 against actual 4 gives 0.25;
          // a NaN on either side skips the pair.
          if (r1.rating.isNaN || r2.rating.isNaN) None
          else {
            val err = r1.rating - r2.rating
            Some(err * err)
          }
      })
    }
    val numDifferences = errors.count()
    // With no residuals this divides 0 by 0 and gives NaN, which then passes through sqrt
    // unchanged.
    val avgMse = errors.sum / numDifferences

    if (isImplicit) {
      // for implicit recommendations, its the average probability that an item was mistakenly preferred
      println(s"New avg prob of good rating being good: $avgMse (from $numDifferences residuals)")
      avgMse
    } else {
      // for explicit data, its the regular Root Mean Squared Error
      val res = math.sqrt(avgMse)
      println(s"New RMSE: $res (from $numDifferences residuals)")
      res
    }
  }

  /**
   * Scores every user against every item vector by dot product and keeps the top numItemsPerUser
   * per user, then hands the resulting Ratings to toPrefs. All item vectors are collected to the
   * driver and broadcast, so they must fit in memory on the driver and on each executor.
   */
  def computeItemsForUsers(alsModel: MatrixFactorizationModel,
                           indexedPreferences: IndexedPreferences,
                           numItemsPerUser: Int): RDD[RecommenderPref] = {
    val numProducts = alsModel.productFeatures.count()
    val topRatings = MLUtils.topDotProducts(alsModel.userFeatures, alsModel.userFeatures.sparkContext.broadcast(alsModel.productFeatures.collect()), numItemsPerUser)
      .map((Rating.apply _).tupled)
    indexedPreferences.toPrefs(topRatings)
  }

  def computeUsersForItems(alsModel: MatrixFactorizationModel,
                           indexedPreferences: IndexedPreferences,
                           numUsersPerItems: Int): RDD[RecommenderPref] = {
    val numUsers = alsModel.userFeatures.count()
    // Works like computeItemsForUsers with the roles swapped: items are scored against broadcast
    // user vectors, and each (item, user, score) triple is reordered to (user, item, score) so
    // that Rating's user and product fields come out right.
    val topRatings = MLUtils.topDotProducts(alsModel.productFeatures, alsModel.productFeatures.sparkContext.broadcast(alsModel.userFeatures.collect()), numUsersPerItems)
      .map(t => (t._2, t._1, t._3))
      .map((Rating.apply _).tupled)
    indexedPreferences.toPrefs(topRatings)
  }

  def computeItemSimilarities(alsModel: MatrixFactorizationModel,
                              indexedPreferences: IndexedPreferences,
                              numSimsPerItem: Int): RDD[ItemSimilarity] = {
    // Scales each item vector to unit length so that the dot products below are cosine
    // similarities between items.
    val features: RDD[(Int, Array[Double])] = alsModel.productFeatures.map({ case (id, v) =>
      val norm = math.sqrt(BLAS.getInstance().ddot(v.length, v, 1, v, 1))
      (id, v.map(_ / norm))
    })
    // Asks for one extra neighbour because an item's closest vector is normally itself, then drops
    // the self pair; if an item is not among its own top results, all numSimsPerItem + 1
    // neighbours remain.
    val topSims = MLUtils.topDotProducts(features, alsModel.productFeatures.sparkContext.broadcast(features.collect()), numSimsPerItem + 1)
      .filter({ case (itemIdx, otherItemIdx, _) => itemIdx != otherItemIdx })
    indexedPreferences.toItemSims(topSims)
  }

  /**
   * Deletes documents in the model collection that have this model ID and were written by any
   * other job, leaving the rows this job just saved. Exceptions are logged, not rethrown, so the
   * job still returns its results.
   */
  def cleanupOldModelData(modelCollection: Option[SolrCollection], jobId: String, modelId: String): Unit = {
    if (modelCollection.isEmpty) {
      return
    }
    try {
      val query = s"-jobId:$jobId && modelId:$modelId"
      val updateResponse: UpdateResponse = sendDeleteQueryToSolr(modelCollection.get, query)
      if (updateResponse.getStatus == 0) {
        LOG.info(s"Deleted documents from collection ${modelCollection.get.collectionName} using query '$query'")
      } else {
        LOG.warn(s"Failed to delete documents associated with older models using query: $query. " +
          s"Solr request returned with status code ${updateResponse.getStatus}. " +
          s"Response is ${updateResponse.getResponse.toString} ")
      }
    } catch {
      case e: Exception =>
        LOG.error("Exception while performing delete query: {}", e)
    }
  }

  /**
   * Deletes every document in the collection whose jobId differs from this job's, except those
   * matching the optional filter, giving -jobId:<jobId> AND NOT (<filter>). The query has no
   * modelId clause, so rows of other models in the same collection are removed too. Exceptions are
   * logged, not rethrown.
   */
  def cleanupOldRecs(recsCollection: Option[SolrCollection], jobId: String, excludeFromDeleteFilter: Option[String]): Unit = {
    LOG.info(s"cleanupOldRecs: coll=${recsCollection}, jobId=${jobId}, excludeFromDeleteFilter=${excludeFromDeleteFilter}")
    if (recsCollection.isEmpty) {
      return
    }
    try {
      val currentJobFilter = s"-jobId:${jobId}"
      val query = if (excludeFromDeleteFilter.isDefined)
        s"${currentJobFilter} AND NOT (${excludeFromDeleteFilter.get})"
      else
        currentJobFilter
      LOG.info(s"Deleting old recommendations from collection ${recsCollection.get.collectionName} using query '$query'")
      val updateResponse: UpdateResponse = sendDeleteQueryToSolr(recsCollection.get, query)
      if (updateResponse.getStatus == 0) {
        LOG.info(s"Deleted documents from collection ${recsCollection.get.collectionName} using query '$query'")
      } else {
        LOG.warn(s"Failed to delete documents associated with older recommendations using query: $query. " +
          s"Solr request returned with status code ${updateResponse.getStatus}. " +
          s"Response is ${updateResponse.getResponse.toString} ")
      }
    } catch {
      case e: Exception =>
        LOG.error("Exception while performing delete query: {}", e)
    }
  }

  /**
   * Issues the delete and then a commit on the collection and returns the commit's response, so
   * the status that callers check is the commit's. The client comes from a shared cache and is
   * left open.
   */
  def sendDeleteQueryToSolr(modelCollection: SolrCollection, query: String): UpdateResponse = {
    val solrClient = SolrSupport.getCachedCloudClient(modelCollection.zkConnect)
    solrClient.deleteByQuery(modelCollection.collectionName, query)
    solrClient.commit(modelCollection.collectionName)
  }
}

/**
 * Empty class; its only shown use is giving the logger its category through classOf.
 */
class ALSRecommender {}
