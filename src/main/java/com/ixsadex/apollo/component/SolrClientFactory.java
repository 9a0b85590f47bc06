package com.ixsadex.apollo.component;

import com.google.inject.ImplementedBy;

import org.apache.solr.client.solrj.SolrClient;

/**
 * Finds the Solr clients for collections and search clusters.
 */
@ImplementedBy(SearchClusterComponent.class)
public interface SolrClientFactory {

  /**
   * A SolrJ client that sends its requests to the collection.
   */
  SolrClient getSolrServer(String collectionId);

  /**
   * A client that buffers the documents added to the collection and sends them in batches.
   */
  BufferingSolrServer getBufferingSolrServer(String collectionId);

  /**
   * The commitWithin (ms) to use for updates of the collection.
   */
  int getCommitWithin(String collectionId);

  com.ixsadex.apollo.solr.client.SolrClient getSolrClientForCollection(String collectionId);

  com.ixsadex.apollo.solr.client.SolrClient getSolrClientForSearchCluster(String clusterId);
}
