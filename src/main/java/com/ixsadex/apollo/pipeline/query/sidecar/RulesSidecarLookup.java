/*
 * Looks up query rewrite rules by sending a search request to a Solr collection over HTTP and
 * turning the returned documents into Rule objects. lookup sends the request with the stored
 * headers and HTTP method, reads the body as a string and maps it to a SearchResponse with
 * Jackson. traceRuleLookup is also called by the embedded subclass.
 */
package com.ixsadex.apollo.pipeline.query.sidecar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.query_rewrite.QueryRewriteStore;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulesSidecarLookup extends SidecarLookupRequest<Rule> {

  private static final Logger log = LoggerFactory.getLogger(RulesSidecarLookup.class);

  protected SearchAPI.SearchRequest searchRequest;
  protected SolrClient solrClient;
  protected MultivaluedMap<String, String> headers;
  protected String httpMethod;

  public RulesSidecarLookup(ObjectMapper objectMapper, SolrClient solrClient, SearchAPI.SearchRequest searchRequest, String collectionId, MultivaluedMap<String, String> headers, String httpMethod) {
    super(objectMapper, collectionId);
    this.solrClient = solrClient;
    this.searchRequest = searchRequest;
    // Null headers are replaced by an empty map, so a header map is always passed when sending.
    this.headers = (headers != null) ? headers : new MultivaluedHashMap<>();
    this.httpMethod = httpMethod;
  }

  @Override
  public List<Rule> lookup() {

    RTimer timer = null;
    if (log.isTraceEnabled()) {
      timer = new org.apache.solr.util.RTimer();
      traceRuleLookup();
    }

    // Called on each lookup before sending, so whatever it puts on searchRequest is part of the
    // request.
    addCommonLookupParams(searchRequest);

    SearchAPI.SearchResponse response = null;
    try {
      Response clientResponse = SolrQueryHelper.sendRequest(solrClient, searchRequest, headers, httpMethod);
      response  = objectMapper.readValue(clientResponse.readEntity(String.class), SearchAPI.SearchResponse.class);
    } catch (Exception e) {
      // Throwables.propagate always throws, so a failed send or parse never reaches the conversion
      // below.
      Throwables.propagate(e);
    }

    // A missing response, response body or docs list gives an empty list; documents for which
    // toRule returns null are dropped.
    List<Rule> rules = response != null && response.response != null && response.response.docs != null ? response.response.docs.stream()
      .map(doc -> QueryRewriteStore.toRule(objectMapper, doc)).filter(Objects::nonNull).collect(Collectors.toList()) : Collections.emptyList();

    if (timer != null) {
      log.trace("Took " + timer.getTime() + " ms to lookup " + rules.size() + " rules in " + collectionId);
    }

    return rules;
  }

  /**
   * Builds a query-string trace with each pair prefixed by '&'. For example, q='a b' gives
   * '&q=a+b', because URLEncoder encodes a space as '+'. A multi-valued key appears once per
   * value.
   */
  protected final void traceRuleLookup() {
    StringBuffer uriBuilder = new StringBuffer();
    for (Map.Entry<String, List<String>> entry : searchRequest.getParams().entrySet()) {
      for (String value : entry.getValue()) {
        try {
          uriBuilder.append("&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "=");
          uriBuilder.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException("D'oh", e);
        }
      }
    }
    log.trace("Searching for rules in {} {} using params: {}", collectionId, searchRequest.requestHandler, uriBuilder.toString());
  }
}
