package com.ixsadex.apollo.pipeline.query.sidecar;

import java.util.Iterator;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;

/**
 * Interface to allow flexibility in the way we read docs from the sidecar (default behavior uses SolrJ).
 */
public interface SidecarDocLoader {
  /**
   * Returns an iterator of documents to load for collectionId and solrQuery. Implementations may
   * ignore zkHost, and failures surface as the thrown exception.
   */
  Iterator<SolrDocument> streamDocsToLoad(String zkHost, String collectionId, SolrQuery solrQuery) throws Exception;
}
