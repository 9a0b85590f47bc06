/*
 * Runs an authorized search against the Solr collection behind a collection id and returns the
 * parsed JSON response. query checks authorization, forces JSON output, resolves the collection
 * through getCollection, and sends the request through getResponse using the cluster's client for
 * that collection. It then maps the body into a SearchResponse with the injected ObjectMapper. The
 * caller's parameter and header maps are written to, so callers see wt added and, for POST,
 * Content-Type added.
 */
package com.ixsadex.apollo.pipeline.query.stages;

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

import javax.inject.Inject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrQueryHelper {

  private static final Logger log = LoggerFactory.getLogger(SolrQueryHelper.class);

  private final CollectionComponent collectionComponent;
  private final SearchClusterComponent searchClusterComponent;
  private final ObjectMapper objectMapper;

  @Inject
  public SolrQueryHelper(CollectionComponent collectionComponent,
                         SearchClusterComponent searchClusterComponent,
                         ObjectMapper objectMapper) {
    this.collectionComponent = collectionComponent;
    this.searchClusterComponent = searchClusterComponent;
    this.objectMapper = objectMapper;
  }

  public SearchAPI.SearchResponse query(MultivaluedMap<String, String> queryParams,
                                        MultivaluedMap<String, String> headers,
                                        String collectionId,
                                        String handler,
                                        String httpMethod,
                                        AuthorizationContext authorizationContext)
          throws AccessDeniedException, IOException, SolrAPIException {
    // Null maps are replaced so that the later putSingle calls have a map to write into.
    if (queryParams == null) {
      queryParams = new MultivaluedHashMap<>();
    }

    if (headers == null) {
      headers = new MultivaluedHashMap<>();
    }

    // The check uses the proxyRequestToSolr permission of SolrProxyResource for this collection
    // and handler, and it runs before any collection lookup or Solr call.
    if (!authorizationContext.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", collectionId, handler)) {
      throw new AccessDeniedException("Access to Collection '" + collectionId + "' is not authorized");
    }

    // putSingle replaces any wt value the caller sent, so the body can be parsed as JSON below.
    queryParams.putSingle("wt", "json");

    Collection collectionObj = getCollection(collectionId);

    Response clientResponse = getResponse(queryParams, httpMethod, collectionObj, handler, headers);

    // Reading the entity as a String consumes the response body before Jackson maps it.
    String resp = clientResponse.readEntity(String.class);
    SearchAPI.SearchResponse searchResponse = objectMapper.readValue(resp, SearchAPI.SearchResponse.class);
    return searchResponse;
  }

  protected Response getResponse(MultivaluedMap<String, String> queryParams, String httpMethod, Collection collectionObj, String handler, MultivaluedMap<String, String> headers) throws SolrAPIException {
    Response clientResponse;
    // The request targets the Solr name from solrParams, while the client is chosen by the
    // collection id.
    String solrCollectionName = collectionObj.solrParams.name;
    String q = queryParams.getFirst("q");

    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionObj.id);
    SearchAPI.SearchRequest searchRequest = new SearchAPI.SearchRequest(solrCollectionName, q, handler);
    searchRequest.additionalParams.putSingle("isFusionQuery", "true");
    searchRequest.additionalParams.putAll(queryParams);
    log.debug("Doing search request for collection {} with query {} and params {}", collectionObj, q, queryParams);
    // httpMethod must be exactly "GET" or "POST", matched case-sensitively. A null value throws
    // NullPointerException from the string switch, and any other value throws
    // IllegalStateException.
    switch (httpMethod) {
      case "GET":
        // For GET the built parameters travel with the URL request, together with the caller's
        // headers.
        clientResponse = solrClient.getSearchAPI().doGetRequestFullResponse(searchRequest.getUrl(),
                searchRequest.getParams(),
                headers,
                true);
        break;
      case "POST":
        // POST sends the same parameters as a form-encoded body, so the URL call gets an empty
        // RequestParams. The Content-Type header is set to match, which writes into the caller's
        // header map.
        headers.putSingle("Content-Type", MediaType.APPLICATION_FORM_URLENCODED);
        clientResponse = solrClient.getSearchAPI().doPostRequestFullResponse(searchRequest.getUrl(),
                new RequestParams(),
                headers,
                Entity.entity(searchRequest.getParams(), MediaType.APPLICATION_FORM_URLENCODED_TYPE),
                true);
        break;
      default:
        throw new IllegalStateException("The value " + httpMethod + "of variable 'httpMethod' in the context is invalid. " +
                "It should be either GET or POST.");
    }
    return clientResponse;
  }

  protected Collection getCollection(String collectionId) throws IOException {
    // The two checks give distinct messages: one when the id is unknown, and one when the lookup
    // returns an absent Optional even though hasCollection reported the id.
    if (!collectionComponent.hasCollection(collectionId)) {
      throw new IllegalStateException("collection '" + collectionId + "' is not an existing collection");
    }

    Optional<Collection> collectionEntry = collectionComponent.getCollection(collectionId);
    if (!collectionEntry.isPresent()) {
      throw new IllegalStateException("Collection '" + collectionId + "' does not exist");
    }

    Collection collectionObj = collectionEntry.get();
    return collectionObj;
  }

}
