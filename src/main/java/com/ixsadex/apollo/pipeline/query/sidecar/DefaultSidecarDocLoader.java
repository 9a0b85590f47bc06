/*
 * Supplies the default SidecarDocLoader, which streams Solr documents for a query from a search
 * cluster client chosen by collection.
 */
package com.ixsadex.apollo.pipeline.query.sidecar;

import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.spark.query.StreamingResultsIterator;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@AutoBindSingleton
public class DefaultSidecarDocLoader implements Provider<SidecarDocLoader> {

  private SearchClusterComponent solrClientFactory;

  @Inject
  public DefaultSidecarDocLoader(SearchClusterComponent solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  /**
   * This loader uses the SolrJ API to stream documents from the sidecar.
   */
  @Override
  public SidecarDocLoader get() {
    // The zkHost argument is not used; the Solr server is looked up by collection id alone.
    return (zkHost, collectionId, solrQuery) ->
        new StreamingResultsIterator(solrClientFactory.getSolrServer(collectionId), solrQuery);
  }

}
