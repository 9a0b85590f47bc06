/*
 * Bundles a trained matrix factorization model with its indexed preferences, optional evaluation
 * results, and optional RDDs of recommendations, users for item recommendations and item
 * similarities.
 */
package com.ixsadex.spark.ml.recommenders

import org.apache.spark.mllib.recommendation.MatrixFactorizationModel
import org.apache.spark.rdd.RDD

case class ALSData(alsModel: MatrixFactorizationModel,
                   alsResultsOpt: Option[ALSResults],
                   indexedPreferences: IndexedPreferences,
                   recs: Option[RDD[RecommenderPref]],
                   usersForItemRecs: Option[RDD[RecommenderPref]],
                   itemSims: Option[RDD[ItemSimilarity]])
