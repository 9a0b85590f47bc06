/*
 * Turns a MovieLens ratings file into preferences and runs the ALS recommender job on them with a
 * fixed configuration. Ratings are read on the driver, optionally converted to implicit signals,
 * and parallelized into an RDD. The same bound that drives the conversion also sets the implicit
 * flag in the config, so the two stay consistent.
 */
package com.ixsadex.spark.examples

import com.ixsadex.spark.job.config.recommender.ALSRecommenderSparkJobConfig
import com.ixsadex.spark.ml.recommenders.{ALSRecommender, ALSData, RecommenderPref, SolrCollection}
import org.apache.spark.sql._

object MovieLensRecs {

  def movieRecsAndSims(sqlContext: SQLContext,
                       ratingsFile: String,
                       trainingCollection: String,
                       outputRecsCollection: String,
                       outputItemSimsCollection: String,
                       implicitRatingMinBound: Double = Double.MaxValue,
                       modelCollection: SolrCollection): ALSData = {

    val ratingsList = MovieLensLoader.loadRatings(ratingsFile).toList
    // Double.MaxValue means keep explicit ratings; otherwise ratings strictly above the bound
    // become weight 1.0 and the rest are dropped, so with bound 3.0 a 4 gives 1.0 and a 3 is
    // removed.
    val maybeConvertRating: RecommenderPref => Option[RecommenderPref] = inputPref =>
      if (implicitRatingMinBound == Double.MaxValue) Some(inputPref)
      else if (inputPref.weight > implicitRatingMinBound) Some(inputPref.copy(weight = 1.0)) else None
    val prefs = ratingsList.flatMap(r => maybeConvertRating(RecommenderPref(r.userId, r.itemId, r.rating, 0, 0)))
    // The whole ratings list sits in driver memory before being distributed.
    val prefsRdd = sqlContext.sparkContext.parallelize(prefs)
    // Arguments are positional, so their order must match the constructor.
    val config = new ALSRecommenderSparkJobConfig("id",
      "modelId",
      modelCollection.collectionName,
      true,
      trainingCollection,
      java.util.Collections.emptyMap(),
      outputRecsCollection,
      "",
      outputItemSimsCollection,
      "*:*",
      0,
      1.0d,
      "userId",
      "itemId",
      "rating",
      25,
      0,
      50,
      10,
      10,
      1.0d,
      0.01d,
      -1,
      1,
      1234L,
      if (implicitRatingMinBound != Double.MaxValue) true else false,
      true,
      true,
      null,
      null,
      null,
      null
    )
    val alsData: ALSData = ALSRecommender.run(prefsRdd, sqlContext, config, Some(modelCollection))
    alsData
  }

}
