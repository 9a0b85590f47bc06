package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Searches against Solr request handlers, e.g. /{collection}/select.
 */
public class SearchAPI extends BaseSolrAPI {

  public SearchAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  SearchAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  public SearchResponse doSearch(SearchRequest request) throws SolrAPIException, IOException {
    return doSearch(request.getUrl(), request.getParams());
  }

  /**
   * GET on a path such as "/collection/select"; the JSON reply is read as a SearchResponse.
   */
  public SearchResponse doSearch(String url, MultivaluedMap<String, String> params) throws SolrAPIException, IOException {
    return doGetRequest(url, params, SearchResponse.class);
  }

  /**
   * A query for one collection and request handler. Parameters other than q go to
   * additionalParams; a "q" there wins over the query given here.
   */
  public static class SearchRequest {
    public final String collection;
    public final String q;
    public final String requestHandler;
    public final MultivaluedMap<String, String> additionalParams = new MultivaluedHashMap<>();

    public SearchRequest(String collection, String q, String requestHandler) {
      this.collection = collection;
      this.q = q;
      this.requestHandler = requestHandler == null ? "select" : requestHandler;
    }

    /** Path of the request handler, e.g. "/products/select". */
    public String getUrl() {
      String handler = requestHandler.startsWith("/") ? requestHandler : "/" + requestHandler;
      return "/" + collection + handler;
    }

    /** A new map with q and the additional parameters. */
    public MultivaluedMap<String, String> getParams() {
      MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
      if (q != null && !additionalParams.containsKey("q")) {
        params.putSingle("q", q);
      }
      for (Map.Entry<String, List<String>> entry : additionalParams.entrySet()) {
        params.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
      return params;
    }

    @Override
    public String toString() {
      return "SearchRequest [url=" + getUrl() + ", params=" + getParams() + "]";
    }
  }

  /**
   * The standard JSON reply of a search handler. Sections other than the header and the result
   * list are kept in additional properties.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SearchResponse {
    public ResponseHeader responseHeader;
    public Response response;
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
      return additionalProperties;
    }

    @com.fasterxml.jackson.annotation.JsonAnySetter
    public void setAdditionalProperty(String key, Object value) {
      additionalProperties.put(key, value);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseHeader {
      public int status;
      @JsonProperty("QTime")
      public long QTime;
      public Map<String, Object> params;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
      public long numFound;
      public long start;
      public Float maxScore;
      public List<Map<String, Object>> docs = new ArrayList<>();
    }
  }
}
