/*
 * Names a Solr collection by zkConnect and name, with an optional aliased name that defaults to
 * None.
 */
package com.ixsadex.spark.ml.recommenders

case class SolrCollection(zkConnect: String, collectionName: String, aliasedSolrCollectionName: Option[String] = None)
