/*
 * Tags a piece of text by sending it to the tagger handler of an embedded Solr server and parsing
 * tags from the reply. lookup sends a POST to /tag with the text as a plain-text body and query
 * parameters mapped from the search request. It reshapes the NamedList reply to match the JSON an
 * HTTP tagger call returns, serializes that with Gson, and reads it back as a Jackson tree for
 * Tag.parseTags. The inner request class writes the single text stream as the body.
 */
package com.ixsadex.apollo.pipeline.query.sidecar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.ixsadex.apollo.call.impl.SolrPayloadRequest;
import com.ixsadex.apollo.query_rewrite.Tag;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ContentType;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedTaggerSidecarLookup extends TaggerSidecarLookup {
  private static final Logger log = LoggerFactory.getLogger(EmbeddedTaggerSidecarLookup.class);

  /**
   * Keys of the tagger reply that lookup reshapes: the tag list and the matched documents.
   */
  static final String TAGS = "tags";
  static final String RESPONSE = "response";

  /**
   * the number of levels to traverse in a named list to create a map representation.
   **/
  private static int MAP_DEPTH = 10;
  //TODO make this configuration-driven
  //TODO delegate this to SearchAPI or SearchRequest?
  private static int DEFAULT_ROWS_TO_FETCH = 50;
  /**
   * Gson instances are thread-safe, so one static instance serves every lookup.
   */
  private static Gson gson = new Gson();

  protected EmbeddedSolrServer ess;

  public EmbeddedTaggerSidecarLookup(ObjectMapper objectMapper, SolrClient solrClient, String collectionId, SearchAPI.SearchRequest searchRequest, String textToTag, EmbeddedSolrServer ess) {
    super(objectMapper, solrClient, collectionId, searchRequest, textToTag);
    this.ess = ess;
  }

  @Override
  public List<Tag> lookup() {
    log.trace("Doing tagger lookup for <| {} |> to embedded Solr for {}", textToTag, collectionId);

    // The match-all query is a placeholder; the text to tag travels in the request body, not in q.
    SolrQuery solrQuery = new SolrQuery("*:*");
    solrQuery.setRequestHandler("/tag");

    mapSearchRequestToSolrParams(searchRequest, solrQuery);
    SolrRequest req = new TextTaggerSolrPayloadRequest();

    // Set after the mapping, so this fixed row count replaces any rows value the mapping set.
    solrQuery.setRows(DEFAULT_ROWS_TO_FETCH);

    ((ModifiableSolrParams)req.getParams()).add(solrQuery);
    // POST carries the content stream as the body. The path is set on the request itself because
    // ess executes the request, not the SolrQuery.
    req.setMethod(SolrRequest.METHOD.POST);
    req.setPath("/tag");

    ((SolrPayloadRequest)req).addContentStream(new ContentStreamBase.StringStream(textToTag, "text/plain"));


    NamedList<Object> result = null;
    try {
      result = ess.request(req);
    } catch (Exception e) {
      // Throwables.propagate always throws, so the code below runs only after a successful
      // request.
      Throwables.propagate(e);
    }
    log.trace("EmbeddedSolrServer({}) returned: {}", collectionId, result);

    // asMap turns nested NamedLists into maps down to MAP_DEPTH levels.
    Map<String, Object> resultAsMap = result.asMap(MAP_DEPTH);
    Object responseObj = resultAsMap.get(RESPONSE);

    // For example, a SolrDocumentList under response becomes {"response": {"docs": [...]}}, the
    // shape of an HTTP JSON reply.
    if (responseObj instanceof SolrDocumentList) {
      Map<String, Object> docsMap = new HashMap<>();
      docsMap.put("docs", responseObj);
      resultAsMap.put(RESPONSE, docsMap); //Make the map in the response look like the map in the JSON result from HTTP
    }

    //Now, modify "tags"
    Object tagsObject = resultAsMap.get(TAGS);
    // Only an ArrayList of tags is reshaped; each NamedList element becomes a map, and elements of
    // other types are left out of the new list.
    if (tagsObject instanceof ArrayList) {
      //each item of the list is like:
      //123=[a.008=2008-01-01, doc=ifref0000008, val=8, _src_=embedded, id=123, _version_=1573250224622108672, a.027_7=20xx_01_01]
      //We want the above to be like this:
      //{"123": {"a.008": "2008-01-01",
      //        "doc": "ifref0000008",
      //        "val": "8",
      //        "_src_": "embedded",
      //        "val": "8",
      //        "id": "123",
      //        "_version_": 1573250224622108672,
      //        "a.027_7": "20xx_01_01"}
      // }

      List tagsAsArray = (ArrayList) tagsObject;
      List<Map<String, Object>> tagsList = new ArrayList<>();
      if (tagsAsArray.size() >= 1) {
        for (Object tagAsNamedList : tagsAsArray) {
          if (tagAsNamedList instanceof NamedList) {
            Map<String, Object> tagAsMap = ((NamedList)tagAsNamedList).asMap(MAP_DEPTH);
            tagsList.add(tagAsMap);
          }
        }
      }

      resultAsMap.put(TAGS, tagsList);
    }
    //Done: Modifying "tags"

    JsonNode json = null;
    try {
      //TODO only do this parse because Tag.parseTags() needs to accept a JsonNode
      json = objectMapper.readTree(gson.toJson(resultAsMap));
    } catch (Exception e) {
      Throwables.propagate(e);
    }

    return json != null ? Tag.parseTags(objectMapper, json) : Collections.EMPTY_LIST;
  }

  /**
   * Request type whose content writer streams the text to tag as the raw request body.
   */
  private class TextTaggerSolrPayloadRequest extends SolrPayloadRequest {
    TextTaggerSolrPayloadRequest() {
    }


    public RequestWriter.ContentWriter getContentWriter(String expectedType) {
      return new RequestWriter.ContentWriter() {
        public void write(OutputStream os) throws IOException {

          Collection<ContentStream> streams = getContentStreams();
          // The body is written only when exactly one content stream was added; with none or
          // several, nothing is written.
          if (streams == null || streams.isEmpty() || streams.size() > 1)
            return;

          ContentStream contentStream = Iterables.get(streams, 0);

          IOUtils.copy(contentStream.getStream(), os);
        }

        // Reports text/plain, matching the stream added in lookup.
        public String getContentType() {
          ContentType contentType = ContentType.TEXT_PLAIN;
          return contentType.getMimeType();
        }
      };
    }
  }
}
