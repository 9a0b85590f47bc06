/*
 * Writes Solr results as a JSON array from one of two sources, an iterable of documents or a
 * QueryResponse, and each constructor sets only one of them. With a QueryResponse, facet counts
 * take precedence, and documents are written only when there are no facet fields. Null field
 * values are always omitted.
 */
package com.ixsadex.apollo.catalog;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ixsadex.apollo.common.models.catalog.TupleProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class QueryResponseTupleProvider implements TupleProvider {

  private Iterable<SolrDocument> resultsIterator;
  private QueryResponse queryResponse;
  public QueryResponseTupleProvider(QueryResponse queryResponse) {
    this.queryResponse = queryResponse;
    this.resultsIterator = null;
  }

  public QueryResponseTupleProvider(Iterable<SolrDocument> resultsIterator) {
    this.queryResponse = null;
    this.resultsIterator = resultsIterator;
  }

  @Override
  public void tuplesToJson(JsonGenerator jgen, SerializerProvider provider) throws IOException {
    jgen.writeStartArray();

    if (resultsIterator != null) {

      for (SolrDocument doc : resultsIterator) {
        jgen.writeStartObject();
        for (Map.Entry<String, Object> field : doc) {
          Object value = field.getValue();
          if (value != null) {
            jgen.writeObjectField(field.getKey(), value);
          }
        }
        jgen.writeEndObject();
      }

    } else {

      List<FacetField> facetFields = queryResponse.getFacetFields();
      if (facetFields != null && !facetFields.isEmpty()) {
        for (FacetField field : facetFields) {
          // Facets without values are skipped. If every facet is empty, the array stays empty and
          // no documents are written.
          if (field.getValueCount() == 0)
            continue;

          String facetKey = field.getName();
          for (FacetField.Count count : field.getValues()) {
            jgen.writeStartObject();
            // For example, facet "type" with value "csv" counted 3 times becomes
            // {"type":"csv","count":3}.
            jgen.writeObjectField(facetKey, count.getName());
            jgen.writeObjectField("count", count.getCount());
            jgen.writeEndObject();
          }
        }
      } else {
        // otherwise, assume result set
        SolrDocumentList results = queryResponse.getResults();
        // A null or empty result list leaves the array empty.
        if (results != null && !results.isEmpty()) {
          for (SolrDocument doc : results) {
            jgen.writeStartObject();
            for (Map.Entry<String, Object> field : doc) {
              Object value = field.getValue();
              if (value != null) {
                jgen.writeObjectField(field.getKey(), value);
              }
            }
            jgen.writeEndObject();
          }
        }
      }
    }

    jgen.writeEndArray();
  }
}
