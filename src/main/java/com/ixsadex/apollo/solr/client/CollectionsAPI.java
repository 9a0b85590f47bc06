/*
 * Every action is a GET on the collections path carrying the action and wt=json parameters built
 * by actionParams. Mutating actions pass the parsed answer to checkFailure, which turns a
 * "failure" entry into an exception even on HTTP 200. Cluster status is read as raw text and
 * mapped with a lenient mapper into the cluster state type. A reload can then poll pings until the
 * collection answers.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.client.models.SolrError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * SolrCloud Collections API (/admin/collections): create, delete, reload, list and cluster status.
 */
public class CollectionsAPI extends BaseSolrAPI {

  static final String COLLECTIONS_PATH = "/admin/collections";

  /**
   * The mapper is shared, thread-safe once configured, and lenient about unknown properties, since
   * cluster status answers carry far more than the model declares.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * May be null, in which case a reload never waits for pings.
   */
  private final PingAPI pingAPI;

  CollectionsAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer, PingAPI pingAPI) {
    super(client, metricRegistry, loadBalancer);
    this.pingAPI = pingAPI;
  }

  public void createCollection(CreateCollectionCmd cmd) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = actionParams("CREATE");
    params.putSingle("name", cmd.name);
    if (cmd.collectionConfigName != null) {
      params.putSingle("collection.configName", cmd.collectionConfigName);
    }
    if (cmd.numShards != null) {
      params.putSingle("numShards", String.valueOf(cmd.numShards));
    }
    if (cmd.replicationFactor != null) {
      params.putSingle("replicationFactor", String.valueOf(cmd.replicationFactor));
    }
    // Additional properties are put after the explicit ones with putSingle, so a key such as
    // numShards in the map replaces the field's value. For example, name books, numShards 2 and
    // extras {router.name=compositeId, configTemplate=t, foo=null} give action=CREATE, wt=json,
    // name=books, numShards=2, router.name=compositeId.
    for (Map.Entry<String, Object> entry : cmd.additionalProperties.entrySet()) {
      // Fusion-only settings are not Solr parameters
      if (entry.getValue() != null && !"configTemplate".equals(entry.getKey())) {
        params.putSingle(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    // The answer is parsed only to look for a failure entry.
    checkFailure(doGetRequest(COLLECTIONS_PATH, params, Map.class));
  }

  public void deleteCollection(String collection) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = actionParams("DELETE");
    params.putSingle("name", collection);
    checkFailure(doGetRequest(COLLECTIONS_PATH, params, Map.class));
  }

  /**
   * Reloads a collection; with waitForPing, returns only once it answers pings again.
   */
  public void reloadCollection(String collection, boolean waitForPing) throws Exception {
    MultivaluedMap<String, String> params = actionParams("RELOAD");
    params.putSingle("name", collection);
    checkFailure(doGetRequest(COLLECTIONS_PATH, params, Map.class));
    // Without waitForPing or a PingAPI, this returns as soon as Solr accepts the reload; the
    // polling arguments go to PingAPI as given.
    if (waitForPing && pingAPI != null) {
      pingAPI.waitForOkPing(collection, 60, 500);
    }
  }

  /** Creates or repoints an alias to the given collections. */
  public void createAlias(String alias, List<String> collections) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = actionParams("CREATEALIAS");
    params.putSingle("name", alias);
    // Names are joined with commas, so [a, b] gives a,b; an empty list sends an empty value.
    params.putSingle("collections", String.join(",", collections));
    checkFailure(doGetRequest(COLLECTIONS_PATH, params, Map.class));
  }

  public void deleteAlias(String alias) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = actionParams("DELETEALIAS");
    params.putSingle("name", alias);
    checkFailure(doGetRequest(COLLECTIONS_PATH, params, Map.class));
  }

  public List<String> listCollections() throws SolrAPIException, IOException {
    Map<?, ?> resp = doGetRequest(COLLECTIONS_PATH, actionParams("LIST"), Map.class);
    List<String> res = new ArrayList<>();
    Object collections = resp.get("collections");
    // A missing or non-list collections entry gives an empty list; each element is stringified.
    if (collections instanceof List) {
      for (Object c : (List<?>) collections) {
        res.add(String.valueOf(c));
      }
    }
    return res;
  }

  public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
    // Null asks for the status of the whole cluster.
    return getClusterState(null);
  }

  /**
   * Cluster status, for one collection when it is given.
   */
  public ZookeeperAPI.ClusterState getClusterState(String collection) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = actionParams("CLUSTERSTATUS");
    if (collection != null) {
      params.putSingle("collection", collection);
    }
    // The answer is read as text and mapped with the lenient MAPPER rather than typed by the
    // client.
    String resp = doGetRequest(COLLECTIONS_PATH, params);
    ClusterStatusResponse status = MAPPER.readValue(resp, ClusterStatusResponse.class);
    // A missing cluster gives an empty state, and missing collections give an immutable empty map,
    // so callers can iterate without null checks but can't add to it.
    ZookeeperAPI.ClusterState state = status.cluster != null ? status.cluster : new ZookeeperAPI.ClusterState();
    if (state.collections == null) {
      state.collections = Collections.emptyMap();
    }
    return state;
  }

  private static MultivaluedMap<String, String> actionParams(String action) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("action", action);
    // wt=json makes Solr answer in JSON, which both the Map and the string parsing expect.
    params.putSingle("wt", "json");
    return params;
  }

  /**
   * The Collections API may answer 200 and still report failures per node.
   */
  private static void checkFailure(Map<?, ?> resp) throws SolrAPIException {
    // A null answer passes; any non-null failure value, stringified, becomes a SolrAPIException
    // with status 500.
    Object failure = resp == null ? null : resp.get("failure");
    if (failure != null) {
      throw new SolrAPIException(new SolrError(500, String.valueOf(failure)));
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ClusterStatusResponse {
    /**
     * Only the cluster part of the answer is kept.
     */
    public ZookeeperAPI.ClusterState cluster;
  }

  /**
   * Parameters of a collection to create. Solr parameters without a field of their own are kept
   * as additional properties (written as top-level JSON properties).
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class CreateCollectionCmd {
    /**
     * NON_NULL leaves unset fields out of the JSON, and unknown JSON keys land in
     * additionalProperties.
     */
    public String name;
    public Integer numShards;
    public Integer replicationFactor;
    public String collectionConfigName;

    /**
     * JsonIgnore hides the map as a property of its own, and the any-getter writes its entries
     * flat. So {"name":"a","router.name":"x"} round-trips as name a plus one extra entry.
     */
    @JsonIgnore
    public final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public CreateCollectionCmd() {
    }

    public CreateCollectionCmd(CreateCollectionCmd other) {
      // This is a shallow copy: the new command gets its own map, but the values themselves are
      // shared with other.
      this.name = other.name;
      this.numShards = other.numShards;
      this.replicationFactor = other.replicationFactor;
      this.collectionConfigName = other.collectionConfigName;
      this.additionalProperties.putAll(other.additionalProperties);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
      return additionalProperties;
    }

    @JsonAnySetter
    public void addAdditionalProperty(String key, Object value) {
      // A repeated key replaces the earlier value; null values are kept here but skipped when the
      // collection is created.
      additionalProperties.put(key, value);
    }

    @Override
    public String toString() {
      return "CreateCollectionCmd [name=" + name + ", numShards=" + numShards + ", replicationFactor="
          + replicationFactor + ", collectionConfigName=" + collectionConfigName + ", additionalProperties="
          + additionalProperties + "]";
    }
  }
}
