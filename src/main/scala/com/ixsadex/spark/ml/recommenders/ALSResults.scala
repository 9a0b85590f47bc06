/*
 * Pairs ALS parameters with their RMSE and recommendation and similarity counts, which default to
 * zero.
 */
package com.ixsadex.spark.ml.recommenders

case class ALSResults(alsParams: ALSParams, rmse: Double, numRecs: Int = 0, numSims: Int = 0)
