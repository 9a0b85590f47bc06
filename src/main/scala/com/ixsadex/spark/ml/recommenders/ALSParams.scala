/*
 * Groups the ALS rank, lambda and alpha; toString gives, for example, ALS_10_0.01_1.0.
 */
package com.ixsadex.spark.ml.recommenders

case class ALSParams(rank: Int, lambda: Double, alpha: Double) {
  override def toString() = s"ALS_${rank}_${lambda}_${alpha}"
}
