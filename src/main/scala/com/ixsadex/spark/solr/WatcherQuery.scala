/*
 * A watched Solr query whose random default id keeps otherwise identical queries distinct as map
 * keys.
 */
package com.ixsadex.spark.solr

import java.util.UUID

import org.apache.solr.client.solrj.SolrQuery

case class WatcherQuery(collection: String, zkhost: String, solrQuery: Option[SolrQuery], id: String = UUID.randomUUID().toString)
