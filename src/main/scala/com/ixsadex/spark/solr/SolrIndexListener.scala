/*
 * Callback for document-count changes; the watcher matches listeners for removal by their random
 * id.
 */
package com.ixsadex.spark.solr

import java.util.UUID

abstract class SolrIndexListener() {
  val id = UUID.randomUUID().toString
  def indexChanged(numFound: Long)
}
