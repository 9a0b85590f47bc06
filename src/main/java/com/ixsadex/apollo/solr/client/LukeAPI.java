/*
 * Asks a core's Luke handler for the fields present in its index and binds the reply's fields
 * section to FieldInfo objects keyed by field name.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Solr's Luke handler (/{core}/admin/luke): the fields actually present in an index.
 */
public class LukeAPI extends BaseSolrAPI {

  public LukeAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  LukeAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * Index field name to its info, without per-term details.
   */
  public Map<String, FieldInfo> getIndexFields(String core) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    // numTerms=0 asks for no top terms per field, and fl=* asks for every field.
    params.putSingle("numTerms", "0");
    params.putSingle("show", "index");
    params.add("fl", "*");
    // The core name is placed into the path as given.
    LukeResponse resp = doGetRequest("/" + core + "/admin/luke", params, LukeResponse.class);
    // A reply without a fields section gives an empty map, so callers need not check for null.
    return resp.fields == null ? Collections.emptyMap() : resp.fields;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class LukeResponse {
    public Map<String, FieldInfo> fields;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FieldInfo {
    public String type;
    public String schema;
    public String dynamicBase;
    public String index;
    /**
     * Primitive int, so a field with no docs count in the reply reads as 0.
     */
    public int docs;
  }
}
