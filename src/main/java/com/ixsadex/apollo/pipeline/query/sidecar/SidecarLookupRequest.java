/*
 * Base for lookups against a collection's sidecar. It holds the JSON mapper and collection id,
 * plus helpers that subclasses use to pin a search request to nodes hosting that collection and to
 * copy a request's extra parameters onto a SolrQuery.
 */
package com.ixsadex.apollo.pipeline.query.sidecar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.solr.client.solrj.SolrQuery;

public abstract class SidecarLookupRequest<T> {

  /**
   * Shared by all instances and filled once, so it must not be changed per request; it marks
   * request bodies as plain text.
   */
  protected static final MultivaluedMap<String, String> requestHeaders = new MultivaluedHashMap<>();
  static {
    requestHeaders.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN);
  }

  protected ObjectMapper objectMapper;
  protected String collectionId;

  protected SidecarLookupRequest(ObjectMapper objectMapper, String collectionId) {
    this.objectMapper = objectMapper;
    this.collectionId = collectionId;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public abstract List<T> lookup();

  protected void addCommonLookupParams(SearchAPI.SearchRequest searchRequest) {
    // Need this to stay local to this node
    String nodeFilter = "coll:" + collectionId;
    // putIfAbsent keeps any value the caller already set for these parameters.
    searchRequest.additionalParams.putIfAbsent("lw.nodeFilter", Collections.singletonList(nodeFilter));
    // prefer local shards, which should exist due to nodeFilter
    searchRequest.additionalParams.putIfAbsent("preferLocalShards", Collections.singletonList("true"));
  }

  /**
   * A single value is set as one parameter and several values as a multi-valued one; null or empty
   * lists are skipped, and set replaces any value the query already had for that key.
   */
  protected void mapSearchRequestToSolrParams(SearchAPI.SearchRequest searchRequest, SolrQuery solrQuery) {
    for (String key : searchRequest.additionalParams.keySet()) {
      List<String> values = searchRequest.additionalParams.get(key);
      int size = (values != null) ? values.size() : 0;
      if (size == 1) {
        solrQuery.set(key, values.get(0));
      } else if (size > 1) {
        solrQuery.set(key, values.toArray(new String[0]));
      }
    }
  }
}
