package com.ixsadex.spark.ml.recommenders

import com.ixsadex.spark.ml.recommenders.ALSRecommender._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
 * Reads a persisted ALS model back from the rows ALSRecommender.saveModel writes to the model
 * collection: one row per (user or item index, feature position, weight), the id-to-index
 * mappings, and the model_info row with the ALSParams.
 */
object ModelDataImplicits {

  implicit class ModelData(df: DataFrame) {

    private def ofType(featureType: String): DataFrame = df.filter(col(FEATURE_TYPE_FIELD) === featureType)

    private def features(featureType: String, indexField: String): RDD[(Int, Array[Double])] =
      ofType(featureType).select(indexField, FEATURE_FIELD, WEIGHT_FIELD).rdd
        .map(r => (num(r.get(0)).intValue, (num(r.get(1)).intValue, num(r.get(2)).doubleValue)))
        .groupByKey()
        .mapValues(_.toArray.sortBy(_._1).map(_._2))

    private def indexes(featureType: String, idField: String, indexField: String): RDD[(String, Int)] =
      ofType(featureType).select(idField, indexField).rdd.map(r => (String.valueOf(r.get(0)), num(r.get(1)).intValue))

    /** Solr may hand numbers back as strings or as another numeric type. */
    private def num(v: Any): java.lang.Number = v match {
      case n: java.lang.Number => n
      case s => java.lang.Double.valueOf(String.valueOf(s))
    }

    def modelRank: Int = num(ofType("model_info").select("rank").head().get(0)).intValue

    def userFeatures: RDD[(Int, Array[Double])] = features(USER_FEATURES_TYPE, USER_ID_INDEX_FIELD)

    def itemFeatures: RDD[(Int, Array[Double])] = features(ITEM_FEATURES_TYPE, ITEM_ID_INDEX_FIELD)

    def userIndexes: RDD[(String, Int)] = indexes(USER_INDEX_TYPE, USER_ID_FIELD, USER_ID_INDEX_FIELD)

    def itemIndexes: RDD[(String, Int)] = indexes(ITEM_INDEX_TYPE, ITEM_ID_FIELD, ITEM_ID_INDEX_FIELD)
  }
}
