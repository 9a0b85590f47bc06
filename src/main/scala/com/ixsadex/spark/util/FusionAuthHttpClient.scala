package com.ixsadex.spark.util

import org.apache.solr.client.solrj.impl.HttpSolrClient

/**
 * Supplies the HTTP client builder that Solr clients for one ZooKeeper host (one search cluster)
 * must use, e.g. to add authentication. The concrete class is named by the system property
 * SolrSupport.AUTH_CONFIGURER_CLASS and must have a constructor taking the ZooKeeper host.
 */
abstract class FusionAuthHttpClient(zkHost: String) {

  def getZkHost: String = zkHost

  /** May return null when no builder can be made; the caller then uses a plain client. */
  @throws[Exception]
  def getHttpClientBuilder: HttpSolrClient.Builder
}
