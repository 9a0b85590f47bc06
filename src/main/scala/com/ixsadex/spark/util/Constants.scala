package com.ixsadex.spark.util

object Constants {
  /** Short name of the Solr data source, resolved by Spark to solr.DefaultSource. */
  val SOLR_FORMAT: String = "solr"
}
