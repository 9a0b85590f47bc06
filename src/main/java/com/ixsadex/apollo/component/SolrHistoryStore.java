/*
 * Writes and reads history events as Solr documents in one collection, named by the
 * "com.ixsadex.apollo.history.collection" property. Writes go through the buffering client with
 * the collection's commitWithin, while reads and deletes use the plain client, which is why
 * clearItemHistory flushes first. Item histories are fetched newest first under a row cap and
 * returned oldest first. Item names are listed with a facet on the item field. Solr failures
 * surface as IOException.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;

/**
 * Keeps history events in a Solr system collection, one document per event: the service, the item
 * (absent for service-level events), the time it was recorded and the event as JSON. Events are
 * added through the collection's buffering client.
 */
@Singleton
public class SolrHistoryStore implements HistoryStore {

  /**
   * Package-visible names of the document fields, shared by writes, queries and the item facet.
   */
  static final String SERVICE_FIELD = "service_s";
  static final String ITEM_FIELD = "item_s";
  static final String TIMESTAMP_FIELD = "timestamp_dt";
  static final String EVENT_FIELD = "event_json_s";

  /**
   * Rows returned by getItemHistory when maxLength is null, zero or negative.
   */
  private static final int DEFAULT_MAX_LENGTH = 100;
  /**
   * The most distinct items listAllItemHistory returns; the facet stops at this many values.
   */
  private static final int MAX_ITEMS = 10000;

  private final SolrClientFactory solrClientFactory;
  private final ObjectMapper mapper;
  private final String collection;

  @Inject
  public SolrHistoryStore(SolrClientFactory solrClientFactory, ObjectMapper mapper, ConfigurationComponent config) {
    this.solrClientFactory = solrClientFactory;
    this.mapper = mapper;
    // The property and default match those read by SystemHistoryCollectionRegistrar, so both name
    // the same collection.
    this.collection = config.getString("com.ixsadex.apollo.history.collection", "system_history");
  }

  @Override
  public void addServiceHistory(String service, HistoryEvent event) throws IOException {
    add(service, null, event);
  }

  @Override
  public void addItemHistory(String service, String item, HistoryEvent event) throws IOException {
    add(service, item, event);
  }

  private void add(String service, String item, HistoryEvent event) throws IOException {
    SolrInputDocument doc = new SolrInputDocument();
    // A random id per event, so two identical events are kept as two documents.
    doc.setField("id", UUID.randomUUID().toString());
    doc.setField(SERVICE_FIELD, service);
    // Service-level events leave the item field out, so item queries and the item facet never
    // match them.
    if (item != null) {
      doc.setField(ITEM_FIELD, item);
    }
    // The time of the add on this process's clock; queries sort and filter on it.
    doc.setField(TIMESTAMP_FIELD, new Date());
    doc.setField(EVENT_FIELD, mapper.writeValueAsString(event));
    try {
      // Only SolrServerException is wrapped here; an IOException from the client passes through as
      // is.
      solrClientFactory.getBufferingSolrServer(collection).add(doc, solrClientFactory.getCommitWithin(collection));
    } catch (SolrServerException e) {
      throw new IOException("Could not store history event of " + service + (item != null ? "/" + item : ""), e);
    }
  }

  private static String term(String field, String value) {
    // Escapes query syntax so the value matches as one literal term, e.g. service "a:b" gives
    // service_s:a\:b.
    return field + ":" + ClientUtils.escapeQueryChars(value);
  }

  @Override
  public History getItemHistory(String service, String item, String timeRange, Integer maxLength) throws IOException {
    SolrQuery query = new SolrQuery(term(SERVICE_FIELD, service) + " AND " + term(ITEM_FIELD, item));
    if (timeRange != null && !timeRange.isEmpty()) {
      // Solr date math, e.g. "1DAY" gives [NOW-1DAY TO NOW]
      query.addFilterQuery(TIMESTAMP_FIELD + ":[NOW-" + ClientUtils.escapeQueryChars(timeRange) + " TO NOW]");
    }
    // Example: maxLength 5 asks for five rows, while null or 0 asks for 100.
    query.setRows(maxLength != null && maxLength > 0 ? maxLength : DEFAULT_MAX_LENGTH);
    query.setSort(TIMESTAMP_FIELD, SolrQuery.ORDER.desc);
    // Only the event JSON is fetched; documents without it are skipped below.
    query.setFields(EVENT_FIELD);
    QueryResponse response = query(query);
    List<HistoryEvent> events = new ArrayList<>(response.getResults().size());
    for (SolrDocument doc : response.getResults()) {
      Object json = doc.getFirstValue(EVENT_FIELD);
      if (json != null) {
        events.add(mapper.readValue(json.toString(), HistoryEvent.class));
      }
    }
    // Fetched newest first so maxLength keeps the latest events; returned oldest first.
    Collections.reverse(events);
    return new History(events);
  }

  @Override
  public History getItemHistory(String service, String item) throws IOException {
    return getItemHistory(service, item, null, null);
  }

  @Override
  public List<String> listAllItemHistory(String service) throws IOException {
    SolrQuery query = new SolrQuery(term(SERVICE_FIELD, service));
    // No documents are needed, only the facet counts.
    query.setRows(0);
    query.setFacet(true);
    query.addFacetField(ITEM_FIELD);
    // A minimum count of 1 leaves out items with no matching documents.
    query.setFacetMinCount(1);
    query.setFacetLimit(MAX_ITEMS);
    List<String> items = new ArrayList<>();
    FacetField facet = query(query).getFacetField(ITEM_FIELD);
    if (facet != null && facet.getValues() != null) {
      for (FacetField.Count count : facet.getValues()) {
        items.add(count.getName());
      }
    }
    return items;
  }

  @Override
  public void clearItemHistory(String service, String item) throws IOException {
    // Buffered events must reach Solr first, or they would survive the delete.
    flushBuffers();
    try {
      solrClientFactory.getSolrServer(collection).deleteByQuery(collection,
          term(SERVICE_FIELD, service) + " AND " + term(ITEM_FIELD, item), solrClientFactory.getCommitWithin(collection));
    } catch (SolrServerException e) {
      throw new IOException("Could not clear the history of " + service + "/" + item, e);
    }
  }

  private QueryResponse query(SolrQuery query) throws IOException {
    try {
      // Every read goes through here, so Solr failures become an IOException that names the
      // collection.
      return solrClientFactory.getSolrServer(collection).query(collection, query);
    } catch (SolrServerException e) {
      throw new IOException("Could not read history from collection " + collection, e);
    }
  }

  @Override
  public void flushBuffers() {
    // Sends whatever the buffering client holds for the history collection.
    solrClientFactory.getBufferingSolrServer(collection).flush();
  }
}
