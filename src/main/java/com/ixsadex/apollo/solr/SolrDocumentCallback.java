/*
 * Each streamed document becomes a vertex whose property map holds the document's fields in
 * field-name order, with the id that SolrElement derives from that map.
 */
package com.ixsadex.apollo.solr;

import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;

/**
 * Collects streamed Solr documents as graph vertices, in the order they arrive.
 */
public class SolrDocumentCallback extends StreamingResponseCallback {
  private final List<Element> results = new ArrayList<>();

  @Override
  public void streamSolrDocument(SolrDocument doc) {
    Map<String, Object> properties = new LinkedHashMap<>();
    for (String field : doc.getFieldNames()) {
      properties.put(field, doc.getFieldValue(field));
    }
    results.add(new SolrVertex(properties, SolrElement.getElementID(properties)));
  }

  /**
   * Result counts and scores are not kept.
   */
  @Override
  public void streamDocListInfo(long numFound, long start, Float maxScore) {
  }

  public List<Element> getResults() {
    // The live list is returned and is never cleared, so an instance reused for another query
    // appends to the earlier results.
    return results;
  }
}
