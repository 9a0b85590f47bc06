package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.client.MBeanAPI;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.util.Map;

import javax.inject.Inject;

/**
 * Numbers about a collection read from Solr: how many documents it holds, and how many search
 * requests its search handlers served and how long they took.
 */
@Singleton
public class CollectionMetricHelper {
  private static final String SEARCH_HANDLER_CLASS = "org.apache.solr.handler.component.SearchHandler";

  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public CollectionMetricHelper(SearchClusterComponent searchClusterComponent) {
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * The number of documents a search of everything finds in the Solr collection.
   */
  public long getNumberOfDocuments(SolrClient solrClient, String solrCollection) throws Exception {
    SearchAPI.SearchRequest request = new SearchAPI.SearchRequest(solrCollection, "*:*", "select");
    request.additionalParams.putSingle("rows", "0");
    request.additionalParams.putSingle("wt", "json");
    request.additionalParams.putSingle("distrib", "true");
    SearchAPI.SearchResponse response = solrClient.getSearchAPI().doSearch(request);
    return response.response == null ? 0L : response.response.numFound;
  }

  /**
   * The search statistics of the collection's Solr collection on its search cluster.
   */
  public RequestsAndTime getAggregatedSearchStats(Collection collection) throws Exception {
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collection.getId());
    return getAggregatedSearchStats(solrClient, collection.solrParams.name);
  }

  /**
   * Requests and total time (ms) summed over the search handlers of the Solr collection.
   */
  public RequestsAndTime getAggregatedSearchStats(SolrClient solrClient, String solrCollection) throws Exception {
    RequestsAndTime result = new RequestsAndTime();
    Map<String, MBeanAPI.MBeanInfo> handlers = solrClient.getMBeanAPI().getQueryMBeansOfClass(solrCollection, SEARCH_HANDLER_CLASS);
    for (MBeanAPI.MBeanInfo info : handlers.values()) {
      if (info.stats != null) {
        result.requests += info.stats.requests;
        result.totalTime += info.stats.requests * info.stats.avgTimePerRequest;
      }
    }
    return result;
  }

  public static class RequestsAndTime {
    public long requests;
    public float totalTime;
  }
}
