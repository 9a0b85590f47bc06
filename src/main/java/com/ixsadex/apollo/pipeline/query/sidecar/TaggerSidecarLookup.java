/*
 * Posts the text to tag as a plain-text body to the URL in the search request, limited to nodes
 * hosting the collection. It then parses the JSON reply into Tag objects. A failed request yields
 * null, while an unparsable reply yields an empty list.
 */
package com.ixsadex.apollo.pipeline.query.sidecar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.query_rewrite.Tag;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaggerSidecarLookup extends SidecarLookupRequest<Tag> {
  private static final Logger log = LoggerFactory.getLogger(TaggerSidecarLookup.class);

  protected SolrClient solrClient;
  protected String textToTag;
  protected SearchAPI.SearchRequest searchRequest;

  public TaggerSidecarLookup(ObjectMapper objectMapper, SolrClient solrClient, String collectionId, SearchAPI.SearchRequest searchRequest, String textToTag) {
    super(objectMapper, collectionId);
    this.solrClient = solrClient;
    this.textToTag = textToTag;
    this.searchRequest = searchRequest;
  }

  @Override
  public List<Tag> lookup() {
    // This changes the caller's search request itself, and it must run before getUrl and getParams
    // are read so that the node filter goes out with the request.
    addCommonLookupParams(this.searchRequest);
    Response clientResponse = null;
    JsonNode json = null;
    try {
      clientResponse = solrClient.getSearchAPI().doPostRequestFullResponse(searchRequest.getUrl(),
              searchRequest.getParams(), requestHeaders, Entity.text(textToTag), true);
      try {
        // The response entity is read as a raw stream; a parse failure is only logged, which
        // leaves json null.
        json = objectMapper.readTree((InputStream) clientResponse.getEntity());
      } catch (Exception exc) {
        // parsing response failed ...
        log.warn("Failed to parse Solr text tagger response as JSON due to: " + exc);
      } finally {
        try {
          // The response is closed whether or not parsing succeeded.
          clientResponse.close();
        } catch (Exception ignore) {
        }
      }
    } catch (SolrAPIException solrExc) {
      // call to Solr failed
      log.warn("Request " + searchRequest + " to tagger failed due to: " + solrExc);
      // Null here means the call itself failed, unlike the empty list returned below for a reply
      // that could not be parsed.
      return null;
    }

    // no parsable response ...
    return (json != null) ? Tag.parseTags(objectMapper, json) : Collections.emptyList();
  }
}
