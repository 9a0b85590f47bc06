/*
 * Proxies an authorized search request to the Solr collection behind a named collection and parses
 * the JSON reply. query checks access for the collection and handler, forces JSON output, resolves
 * the collection through getCollection, then builds the request in getResponse. The static
 * sendRequest sends it as GET or POST through the collection's SolrClient, and query deserializes
 * the response body with the injected ObjectMapper.
 */
package com.ixsadex.apollo.solr.query;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrQueryHelper {
  private static final Logger log = LoggerFactory.getLogger(SolrQueryHelper.class);

  private final CollectionComponent collectionComponent;
  private final SearchClusterComponent searchClusterComponent;
  private final ObjectMapper objectMapper;

  /**
   * Only the exact strings "GET" and "POST" are accepted, so "get" or any other value throws
   * IllegalStateException; a null method fails in the switch with NullPointerException. GET sends
   * the params in the URL, and POST sends them as a form body.
   */
  public static Response sendRequest(SolrClient solrClient, SearchAPI.SearchRequest searchRequest, MultivaluedMap<String, String> headers, String httpMethod) throws SolrAPIException {
    Response clientResponse;
    switch (httpMethod) {
      case "GET":
        clientResponse = solrClient.getSearchAPI().doGetRequestFullResponse(searchRequest.getUrl(), searchRequest.getParams(), headers, true);
        break;
      case "POST":
        if (headers == null) {
          headers = new MultivaluedHashMap<>();
        }
        // putSingle replaces any Content-Type the caller supplied, and the caller's header map
        // itself is modified.
        headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED);

        // Params go in the form body; lw.nodeFilter is also passed as a URL parameter.
        MultivaluedMap<String, String> searchParams = searchRequest.getParams();
        RequestParams requestParams = new RequestParams();
        // Every value of lw.nodeFilter is copied to the URL parameters, while the full parameter
        // map, lw.nodeFilter included, still goes in the body.
        if (searchParams.containsKey("lw.nodeFilter")) {
          requestParams.put("lw.nodeFilter", searchParams.get("lw.nodeFilter"));
        }
        clientResponse = solrClient.getSearchAPI().doPostRequestFullResponse(searchRequest.getUrl(), requestParams, headers, Entity.entity(searchRequest.getParams(), MediaType.APPLICATION_FORM_URLENCODED_TYPE), true);
        break;
      default:
        throw new IllegalStateException("The value " + httpMethod + "of variable 'httpMethod' in the context is invalid. " +
            "It should be either GET or POST.");
    }
    return clientResponse;
  }

  @Inject
  public SolrQueryHelper(CollectionComponent collectionComponent, SearchClusterComponent searchClusterComponent, ObjectMapper objectMapper) {
    this.collectionComponent = collectionComponent;
    this.searchClusterComponent = searchClusterComponent;
    this.objectMapper = objectMapper;
  }

  /**
   * Null params or headers become empty maps so later puts do not fail. Authorization is checked
   * against SolrProxyResource's proxyRequestToSolr with the collection id and handler before any
   * lookup or request is made.
   */
  public SearchAPI.SearchResponse query(MultivaluedMap<String, String> queryParams, MultivaluedMap<String, String> headers, String collectionId, String handler, String httpMethod, AuthorizationContext authorizationContext) throws AccessDeniedException, IOException, SolrAPIException {
    if (queryParams == null) {
      queryParams = new MultivaluedHashMap<>();
    }
    if(headers == null) {
      headers = new MultivaluedHashMap<>();
    }
    if(!authorizationContext.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", new Object[]{collectionId, handler})) {
      throw new AccessDeniedException("Access to Collection '" + collectionId + "' is not authorized");
    } else {
      // Overrides any caller-supplied wt so the body can be parsed as JSON below; this mutates the
      // caller's parameter map.
      queryParams.putSingle("wt", "json");
      Collection collectionObj = getCollection(collectionId);

      Response clientResponse = getResponse(queryParams, httpMethod, collectionObj, handler, headers);
      // A body that is not JSON, such as an HTML error page, makes readValue throw a Jackson
      // exception, which is an IOException.
      String resp = clientResponse.readEntity(String.class);

      SearchAPI.SearchResponse searchResponse = objectMapper.readValue(resp, SearchAPI.SearchResponse.class);
      return searchResponse;
    }
  }

  protected Response getResponse(MultivaluedMap<String, String> queryParams, String httpMethod, Collection collectionObj, String handler, MultivaluedMap<String, String> headers) throws SolrAPIException {
    // The Solr request targets the name from solrParams, while the client is chosen by the
    // collection id.
    String solrCollectionName = collectionObj.solrParams.name;
    String q = queryParams.getFirst("q");

    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionObj.id);
    SearchAPI.SearchRequest searchRequest = new SearchAPI.SearchRequest(solrCollectionName, q, handler);
    // isFusionQuery is set before the caller's params are merged in, so the caller's params are
    // applied afterwards.
    searchRequest.additionalParams.putSingle("isFusionQuery", "true");
    searchRequest.additionalParams.putAll(queryParams);
    log.debug("Doing search request for collection {} with query {} and params {}", new Object[]{collectionObj, q, queryParams});

    return SolrQueryHelper.sendRequest(solrClient, searchRequest, headers, httpMethod);
  }

  /**
   * Two distinct failures give two messages: the component not knowing the id, and the lookup
   * returning absent. Both throw IllegalStateException, not IOException.
   */
  protected Collection getCollection(String collectionId) throws IOException {
    if(!this.collectionComponent.hasCollection(collectionId)) {
      throw new IllegalStateException("collection \'" + collectionId + "\' is not an existing collection");
    } else {
      com.google.common.base.Optional<com.ixsadex.apollo.common.models.Collection> collectionEntry = this.collectionComponent.getCollection(collectionId);
      if(!collectionEntry.isPresent()) {
        throw new IllegalStateException("Collection \'" + collectionId + "\' does not exist");
      } else {
        Collection collectionObj = collectionEntry.get();
        return collectionObj;
      }
    }
  }
}
