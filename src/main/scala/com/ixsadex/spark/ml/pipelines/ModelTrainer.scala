package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.MLTrainingSparkJobConfig.VectorizationMethod
import com.ixsadex.spark.job.config.ml.{MLTrainingSparkJobConfig, SupervisedMLTrainingSparkJobConfig}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.ml.classification.ProbabilisticClassifier
import org.apache.spark.ml.clustering.{BisectingKMeans, KMeans}
import org.apache.spark.ml.feature.{IndexToString, StringIndexer, Word2VecSynonyms}
import org.apache.spark.ml.param.shared.{HasFeaturesCol, HasPredictionCol}
import org.apache.spark.ml.tuning.CrossValidatorModel
import org.apache.spark.sql
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel
import org.slf4j.LoggerFactory

/**
  * Helper methods for training models from an input dataframe
  */
class ModelTrainer

object ModelTrainer {
  val LOG = LoggerFactory.getLogger(classOf[ModelTrainer])
  /**
    * Drop rows with null or NaN in the specified columns
    * @return a DataFrame that contains only non-null/NaN rows
    */
  def dropNulls[C <: MLTrainingSparkJobConfig](dataset: sql.DataFrame, config: C): sql.DataFrame = {
    // clear away any rows with nulls in these columns
    val fields: Seq[String] = config match {
      // Supervised jobs also need a non-null label, otherwise indexing and rebalancing would see
      // null classes.
      case tfNbConfig: SupervisedMLTrainingSparkJobConfig => Seq(tfNbConfig.getTrainingLabelField, config.getConcatField)
      case _ => Seq(config.getConcatField)
    }
    // Persisted because it is read again for rebalancing, splitting and fitting the featurizer.
    dataset.na.drop(fields).persist(StorageLevel.MEMORY_AND_DISK)
  }

  /**
    * Figure out how many spark partitions to use.
    *
    * Returns the current partition size, unless it does not exceed the configured value for min partitions,
    * in which case the latter is returned
    */
  def getSparkPartitionSize(data: sql.DataFrame, config: MLTrainingSparkJobConfig): Integer = {
    val currentPartitionSize = data.rdd.getNumPartitions
    // An equal count also returns the configured value, which is the same number.
    if (currentPartitionSize > config.getMinSparkPartitions) {
      currentPartitionSize
    } else {
      LOG.info(s"Repartitioning dataframe to ${config.getMinSparkPartitions} partitions")
      config.getMinSparkPartitions
    }
  }

  /**
    * Train an ML model based on the specified configurations
    * @param data - The input dataframe
    * @param config - A config specifying model training parameters
    * @param classifierBuilder - A ModelBuilder that will set up the actual model that will be fit
    * @tparam C - The config type
    * @tparam E - The base type for the model that will be trained
    * @tparam M - The model type produced by the estimator
    * @return the trained model
    */
  def trainDataFrame[C <: MLTrainingSparkJobConfig, E <: Estimator[M], M <: Model[M]](
                        data: sql.DataFrame,
                        config: C,
                        classifierBuilder: ModelBuilder[C, E, M]): Model[_] = {
    val noNullsDataset = dropNulls(data, config)
    val (rebalancedTrainingDataNotRepartitioned, rebalancedTestDataOpt) = config match {
      case supervisedConfig: SupervisedMLTrainingSparkJobConfig => {
        val Array(rebalancedTrainingData, rebalancedTestData) =
          rebalance(noNullsDataset, supervisedConfig).randomSplit(Array(0.8, 0.2))
        (rebalancedTrainingData, Some(rebalancedTestData))
      }
      case _ => (noNullsDataset, None)
    }

    val sparkPartitionSize = getSparkPartitionSize(rebalancedTrainingDataNotRepartitioned, config)
    val rebalancedTrainingData = rebalancedTrainingDataNotRepartitioned.repartition(sparkPartitionSize)

    val featurizationPipeline = config.vectorizationMethod match {
      case VectorizationMethod.W2V => {
        new Word2VecVectorizerFeaturizationPipeline(
          config.getConcatField,
          config.getAnalyzerConfig,
          w2vVectorSize = config.getW2vDimension,
          w2vWindowSize = config.getW2vWindowSize,
          w2vMaxSentenceLength = config.getW2vMaxSentenceLength,
          w2vMinCount = config.getMinDF.toInt,
          w2vMaxIter = config.getW2vMaxIter,
          w2vStepSize = config.getW2vStepSize,
          w2vSeed = config.getRandomSeed,
          norm = config.getNorm
        )
      }
      case VectorizationMethod.COUNT => {
        new CountVectorizerFeaturizationPipeline(
          fieldToVectorize = config.getConcatField,
          analyzerConfig = config.getAnalyzerConfig,
          withIDF = config.getWithIdf,
          norm = config.getNorm,
          minDf = config.getMinDF,
          maxDf = config.getMaxDF
        )
      }
    }
    // The featurizer is fitted on all non-null rows, not just the rebalanced training split, so
    // its vocabulary also covers dropped and downsampled rows.
    val featurizer = featurizationPipeline.fit(noNullsDataset.persist(StorageLevel.MEMORY_AND_DISK))

    val modelTrainerOpt: Option[Estimator[_]] = classifierBuilder.getEstimatorOpt.map(trainer => {
      trainer match {
        // Word2VecSynonyms consumes the token column, so it skips the featuresCol assignment
        // below.
        case w2v: Word2VecSynonyms => {
          w2v.set(w2v.inputCol, FeaturizationPipeline.tokensCol)
        }
        case _ => {
          val estimator = trainer match {
            case nb: ProbabilisticClassifier[_, _, _]  => {
              // point the classifier at the indexed label and an internal prediction column
              nb.set(nb.labelCol, "trainingLabelIndex")
                .set(nb.predictionCol, "internalPredictedLabelIndex")
            }
            case clustering: KMeans => {
              clustering.setPredictionCol(config.getPredictedLabelField)
            }
            case clustering: BisectingKMeans => {
              clustering.setPredictionCol(config.getPredictedLabelField)
            }
            case _ => throw new UnsupportedOperationException("Unsupported trainer type")
          }
          // Every accepted branch (ProbabilisticClassifier, KMeans, BisectingKMeans) has a
          // featuresCol, so the HasFeaturesCol cast holds. Any other type has already thrown.
          estimator.asInstanceOf[Estimator[_]]
            .set(estimator.asInstanceOf[HasFeaturesCol].featuresCol, featurizationPipeline.outputFeaturesColName)
        }
      }
    })

    val trainingPipeline = modelTrainerOpt.map(modelTrainer => {
      config match {
        case supervisedConfig: SupervisedMLTrainingSparkJobConfig => {
          val labelIndexer = new StringIndexer()
            .setHandleInvalid("skip")
            .setInputCol(supervisedConfig.getTrainingLabelField)
            .setOutputCol("trainingLabelIndex")
            .fit(rebalancedTrainingData.union(rebalancedTestDataOpt.get))

          // Reads the index column the classifier writes (internalPredictedLabelIndex) and maps it
          // back to label strings using the indexer's label order.
          val indexToString = new IndexToString()
            .setInputCol(modelTrainer.getOrDefault(modelTrainer.asInstanceOf[HasPredictionCol].predictionCol))
            .setOutputCol(config.getPredictedLabelField)
            .setLabels(labelIndexer.labels)
          LOG.debug("internally mapping labels {} to integer values", labelIndexer.labels.mkString("[", ", ", "]"))

          featurizer.extend(Seq(labelIndexer, modelTrainer, indexToString))
        }
        case _ => featurizer.extend(Seq(modelTrainer))
      }
    }).getOrElse(featurizer.asPipeline())

    val finalPipeline = classifierBuilder match {
      case supervisedModelBuilder: SupervisedModelBuilder[_, _, _] => {
        supervisedModelBuilder.wrapWithGridSearch(trainingPipeline)
      }
      case _ => trainingPipeline
    }

    val model = finalPipeline.fit(rebalancedTrainingData)
    // A CrossValidatorModel appears only when grid search wrapped the pipeline. avgMetrics holds
    // one averaged score per parameter combination.
    val bestModel = model match {
      case cvModel: CrossValidatorModel => {
        val metrics = cvModel.avgMetrics
        LOG.info(s"ModelTrainerMetrics: ${metrics.mkString(",")}")
        cvModel.bestModel
      }
      case _ => model
    }

    bestModel
  }

  /**
    * Rebalance the classes in the supplied dataframe.
    *
    * Depending on the config, this will do one of the following:
    *  - if minTrainingSamplesPerClass is less than the size of the smallest class, keep all classes
    *    Else one of:
    *    - throw out any labels with fewer than minTrainingSamplesPerClass examples
    *    - group all classes less than minTrainingSamplesPerClass examples into an "Other" bucket
    * Then, downsample as specified in the config
    * @param nonNullData a dataset with no null values in either the label or concat fields
    * @param config the job configuration
    * @return the rebalanced dataset
    */
  def rebalance(nonNullData: sql.DataFrame, config: SupervisedMLTrainingSparkJobConfig): sql.DataFrame = {
    val labelField = config.getTrainingLabelField
    val fieldToVectorize = config.getConcatField

    val trainingData = if (config.getAutoBalanceClasses) {
      LOG.info("rebalancing of training data requested, will rebalance")
      // The label column must be string-typed for getString(0). The per-class counts are collected
      // to the driver.
      val classCounts = nonNullData.groupBy(labelField).count().rdd.map(row => (row.getString(0), row.getLong(1))).collectAsMap()
      // Throws when there are no rows, because min on an empty collection fails.
      val smallestClassSize = classCounts.values.min
      val minSamplesPerClass = config.getMinTrainingSamplesPerClass
      // A label missing from classCounts yields None, and forall on None is true, so such a label
      // counts as small. Labels present are small when their count is below minSamplesPerClass.
      val isNotSmallClass = udf[Boolean, String]((className: String) => {!classCounts.get(className).forall(_ < minSamplesPerClass)})
      val (toBeRebalanced, rebalanceThresholds) =  {
        // Strict comparison: if the smallest class has exactly minSamplesPerClass rows, the
        // small-class handling below runs instead. In this branch every class is downsampled
        // toward the smallest class size.
        if (minSamplesPerClass < smallestClassSize) {
          LOG.info(s"all classes have > $minSamplesPerClass examples, will train classifiers for all of them")
          (nonNullData, classCounts.mapValues(count => smallestClassSize.toDouble / count))
        } else if (config.getMakeOtherClass) {
          LOG.info(s"Grouping of small classes into an '${config.getOtherClassName}' field requested, will relabel")
          // if the class of a row is a small class, lump it into an "Other" class
          val notSmallClassInstances = nonNullData.filter(isNotSmallClass(col(labelField)))
          val tempColName = s"${labelField}_temp"
          val smallClassInstances = nonNullData.filter(not(isNotSmallClass(col(labelField))))
            .withColumn(tempColName, lit(config.getOtherClassName))
            .drop(labelField)
            .withColumnRenamed(tempColName, labelField)
          val bigClassInstances = notSmallClassInstances
            .withColumn(tempColName, col(labelField))
            .drop(labelField)
            .withColumnRenamed(tempColName, labelField)

          val (smallClassCounts, bigClassCounts) = classCounts.partition(_._2 < minSamplesPerClass)
          // The "Other" bucket's count is the sum of all small classes. Its threshold still uses
          // the original smallest class size, so with small classes of 5 and 7 and a smallest size
          // of 5, "Other" keeps about 5 of 12 rows.
          val withOtherCounts = bigClassCounts ++ Map(config.getOtherClassName -> smallClassCounts.values.sum)

          (bigClassInstances.union(smallClassInstances),
            withOtherCounts.mapValues(count => smallestClassSize.toDouble / count)
            )
        } else {
          LOG.info(s"No 'Other' class requested, but some classes have < $minSamplesPerClass samples, so these classes will be dropped")
          (
            nonNullData.filter(isNotSmallClass(col(labelField))),
            classCounts.filter(_._2 >= minSamplesPerClass).mapValues(count => minSamplesPerClass.toDouble / count)
          )
        }
      }

      // materialize the lazy mapValues view into a concrete map before capturing it in the udf
      val rebalanceThresholdUdf = udf[Double, String](rebalanceThresholds.map(identity).apply)
      // Each row is kept with probability equal to its class's threshold, so a class's expected
      // size is count × threshold. For example, with a smallest class of 100 and a class of 400,
      // the threshold is 0.25 and about 100 of the 400 rows survive. The smallest class gets 1.0
      // and is always kept whole.
      val rebalancedData = toBeRebalanced.filter(rand(config.getRandomSeed) < rebalanceThresholdUdf(col(labelField)))
      rebalancedData
    } else {
      nonNullData
    }

    val balancedCounts = trainingData.persist(StorageLevel.MEMORY_AND_DISK)
      .groupBy(labelField).count().rdd.map(row => (row.getString(0), row.getLong(1))).collectAsMap()

    LOG.info(s"${if (config.getAutoBalanceClasses) "Rebalanced" else "Original"} training data class breakdown: \n" +
      balancedCounts.map(p => "\t\"" + p._1 + "\": " + p._2).mkString("{\n", ",\n", "\n}")
    )

    // Only the label and text fields are kept for the rest of the pipeline.
    trainingData.select(labelField, fieldToVectorize).persist(StorageLevel.MEMORY_AND_DISK)
  }
}
