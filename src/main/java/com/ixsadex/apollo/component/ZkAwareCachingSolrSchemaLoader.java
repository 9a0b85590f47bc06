/*
 * Answers schema lookups per collection from a Guava cache whose entries expire a minute after
 * loading. On a miss it loads the fields, the dynamic fields, the update processor chains and the
 * unique key from Solr, using four requests on the collection's client. A null name, or any
 * failure while loading, gives an absent result after a warning. A failed load is not cached, so
 * the next call tries Solr again.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.common.params.MapSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a collection's schema through Solr's schema API (Solr keeps it in ZooKeeper) and caches it
 * for a minute, so that stages asking per document do not call Solr each time. A collection whose
 * update chain adds unknown fields to the schema counts as schemaless.
 */
@Singleton
public class ZkAwareCachingSolrSchemaLoader implements SolrSchemaLoader {
  private static final Logger LOG = LoggerFactory.getLogger(ZkAwareCachingSolrSchemaLoader.class);
  /**
   * Matched as text anywhere in the response to the chains request.
   */
  private static final String ADD_UNKNOWN_FIELDS_CHAIN = "add-unknown-fields-to-the-schema";

  private final SolrClientFactory solrClientFactory;
  /**
   * Keyed by collection name; with expireAfterWrite, a schema change shows up at most about 60
   * seconds later.
   */
  private final Cache<String, SolrSchema> cache = CacheBuilder.newBuilder()
      .expireAfterWrite(60, TimeUnit.SECONDS).build();

  @Inject
  public ZkAwareCachingSolrSchemaLoader(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  @Override
  public Optional<SolrSchema> getSchemaForCollection(String collectionName) {
    if (collectionName == null) {
      return Optional.absent();
    }
    try {
      // cache.get runs load only on a miss, and concurrent callers for the same name wait for a
      // single load.
      return Optional.of(cache.get(collectionName, () -> load(collectionName)));
    } catch (Exception e) {
      LOG.warn("Could not read the schema of collection {}", collectionName, e);
      return Optional.absent();
    }
  }

  private SolrSchema load(String collectionName) throws Exception {
    SolrClient client = solrClientFactory.getSolrServer(collectionName);
    // With showDefaults Solr names every flag a field has, those it takes from its type or Solr's
    // defaults too.
    SolrParams showDefaults = new MapSolrParams(Collections.singletonMap("showDefaults", "true"));
    // Insertion order keeps the fields in the order Solr lists them; a repeated name keeps its
    // last attributes.
    Map<String, SolrField> fields = new LinkedHashMap<>();
    for (Map<String, Object> attributes : new SchemaRequest.Fields(showDefaults).process(client, collectionName).getFields()) {
      SolrField field = toField(attributes);
      fields.put(field.name, field);
    }
    // Kept in Solr's order, since the validator takes the first dynamic field that matches a name.
    List<SolrDynField> dynFields = new ArrayList<>();
    for (Map<String, Object> attributes : new SchemaRequest.DynamicFields(showDefaults).process(client, collectionName).getDynamicFields()) {
      dynFields.add(new SolrDynField(toField(attributes)));
    }
    Object chains = client.request(new GenericSolrRequest(SolrRequest.METHOD.GET,
        "/config/updateRequestProcessorChain", null), collectionName);
    // The response is turned into text with String.valueOf and then searched for the chain name.
    boolean schemaless = String.valueOf(chains).contains(ADD_UNKNOWN_FIELDS_CHAIN);
    // The unique key costs a fourth request.
    return new SolrSchema(schemaless, fields, dynFields, new SchemaRequest.UniqueKey().process(client, collectionName).getUniqueKey());
  }

  private static SolrField toField(Map<String, Object> attributes) {
    SolrField field = new SolrField(String.valueOf(attributes.get("name")), String.valueOf(attributes.get("type")),
        flag(attributes, "indexed"), flag(attributes, "stored"), flag(attributes, "multiValued"));
    field.required = flag(attributes, "required");
    field.omitNorms = flag(attributes, "omitNorms");
    field.termVectors = flag(attributes, "termVectors");
    field.termPositions = flag(attributes, "termPositions");
    field.termOffsets = flag(attributes, "termOffsets");
    return field;
  }

  /**
   * A missing attribute gives null, not false, and the validator treats a field as single-valued
   * only when multiValued is an explicit false. Other values go through Boolean.valueOf: "true" in
   * any letter case gives true, and "yes" gives false.
   */
  private static Boolean flag(Map<String, Object> attributes, String name) {
    Object value = attributes.get(name);
    return value == null ? null : Boolean.valueOf(String.valueOf(value));
  }
}
