package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.client.MBeanAPI;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.util.Map;

import javax.inject.Inject;

/**
 * Reads a Solr collection's numbers: its document count (a zero-row match-all query) and the
 * request count and total time of its search handlers (the query mbeans of the handlers whose
 * path starts with "/select" or "/query").
 */
@Singleton
public class CollectionMetricHelper {

  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public CollectionMetricHelper(SearchClusterComponent searchClusterComponent) {
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * Requests served and the time spent on them, in milliseconds.
   */
  public static class RequestsAndTime {
    public long requests;
    public double totalTime;
  }

  public long getNumberOfDocuments(SolrClient solrClient, String collection) throws Exception {
    SearchAPI.SearchRequest request = new SearchAPI.SearchRequest(collection, "*:*", "select");
    request.additionalParams.putSingle("rows", "0");
    request.additionalParams.putSingle("wt", "json");
    SearchAPI.SearchResponse response = solrClient.getSearchAPI().doSearch(request);
    return response.response == null ? 0 : response.response.numFound;
  }

  public RequestsAndTime getAggregatedSearchStats(SolrClient solrClient, String collection) throws Exception {
    RequestsAndTime result = new RequestsAndTime();
    for (Map.Entry<String, MBeanAPI.MBeanInfo> bean : solrClient.getMBeanAPI().getQueryMBeans(collection).entrySet()) {
      MBeanAPI.MBeanStats stats = bean.getValue().stats;
      if (stats != null && (bean.getKey().startsWith("/select") || bean.getKey().startsWith("/query"))) {
        result.requests += stats.requests;
        result.totalTime += stats.requests * (double) stats.avgTimePerRequest;
      }
    }
    return result;
  }

  /**
   * The search stats of the Fusion collection's Solr collection.
   */
  public RequestsAndTime getAggregatedSearchStats(Collection collection) throws Exception {
    return getAggregatedSearchStats(searchClusterComponent.getSolrClientForCollection(collection.id), collection.solrParams.name);
  }
}
