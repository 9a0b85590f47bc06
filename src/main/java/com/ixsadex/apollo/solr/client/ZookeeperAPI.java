/*
 * Fetches cluster state over HTTP from Solr's ZooKeeper admin endpoint and maps it onto the
 * Jackson-bound classes declared here. getClusterState makes the request through BaseSolrAPI,
 * unwraps the znode data string from the response, and parses that string a second time into
 * collection infos. The nested classes mirror the clusterstate.json layout: collections hold
 * shards and shards hold replicas, and unknown JSON fields are ignored at every level.
 * ZkClusterStateReader reuses ClusterState and CollectionInfo when it reads the node directly from
 * ZooKeeper.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class ZookeeperAPI extends BaseSolrAPI {
  private static final String oldUrl = "/zookeeper";
  private static final String newUrl = "/admin/zookeeper";

  ZookeeperAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  ZookeeperAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  public ClusterState getClusterState() throws SolrAPIException, IOException {
    // First try the old url with redirects disabled, and only when it indicates redirect or
    // not found, follow with the new url.
    MultivaluedMap<String, String> params = new MultivaluedHashMap<String, String>();
    params.add("path", "/clusterstate.json"); 
    params.add("detail", Boolean.TRUE.toString());
    // Redirects are turned off for this call through the Jersey client property, so a 3xx reaches
    // the check below and is answered with the new path instead of being followed.
    Response response = doRequestOnly(oldUrl, "GET", params, null, null, false,
        Collections.singletonMap("jersey.config.client.followRedirects", Boolean.FALSE));
    Response.StatusType statusType = response.getStatusInfo();
    // A 3xx or a 404 switches to /admin/zookeeper, any other non-2xx goes to processError, and a
    // 2xx body is read as is.
    if (statusType.getFamily().equals(Response.Status.Family.REDIRECTION) ||
        statusType.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
      response.close();
      response = doRequest(newUrl, "GET", params, null, null);
    } else if (!statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      processError(response);
    }

    String respString = getResponseEntityAsString(response);
    ObjectMapper mapper = new ObjectMapper();
    ZkApiResponse resp = mapper.readValue(respString, ZkApiResponse.class);
    ClusterState res = new ClusterState();
    // The znode data is itself a JSON document held as a string, so it is parsed again into a map
    // keyed by collection name.
    if (resp != null && resp.znode != null && resp.znode.data != null) {
      String clusterStateString = resp.znode.data;
      if (clusterStateString != null) {
        res.collections = mapper.readValue(clusterStateString,
            new TypeReference<Map<String, CollectionInfo>>() {});
      }
    }
    // Absent data gives an immutable empty map instead of null; live_nodes stays unset.
    if (res.collections == null) res.collections = Collections.emptyMap();
    return res;
  }

  /**
   * Outer wrapper of the endpoint's JSON reply; only znode is bound and the other fields are
   * dropped.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ZkApiResponse {
    public ZkNode znode;

    @Override
    public String toString() {
      return "ZkApiResponse [znode=" + znode + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ZkNode {
    /**
     * Raw node content as text, which holds the clusterstate JSON parsed in the second pass.
     */
    public String data;

    @Override
    public String toString() {
      return "ZkNode [data=" + data + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ClusterState {
    public Map<String, CollectionInfo> collections;
		/**
		 * Neither getClusterState method assigns this field, so it stays null in the states they
		 * return.
		 */
		public List<String> live_nodes;

    @Override
    public String toString() {
      return "ClusterState [collections=" + collections + "] " + "[live_nodes=" + live_nodes + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class CollectionInfo {
    /**
     * These are primitive ints, so a collection JSON missing these keys binds them to 0.
     */
    public int maxShardsPerNode;
    public int replicationFactor;
    public String configName;
    public Map<String, ShardInfo> shards;
    public String policy;
    
    @JsonIgnore
    public List<String> assignedNodes() {
      List<String> nodes = new LinkedList<>();
      if (shards != null) {
        for (ShardInfo shard: shards.values()) {
          if (shard.replicas != null) {
            for (ReplicaInfo replica : shard.replicas.values()) {
              if (replica.baseUrl != null) {
                nodes.add(replica.baseUrl);
              }
            }
          }
        }
      }
      return nodes.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public String toString() {
      return "CollectionInfo [maxShardsPerNode=" + maxShardsPerNode + ", replicationFactor="
          + replicationFactor + ", configName=" + configName + ", policy=" + policy + ", shards=" + shards
          + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Router {
    public String name;

    @Override
    public String toString() {
      return "Router [name=" + name + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ShardInfo {
    public String range;
    public String state;
    /**
     * Keyed by the member names of the shard's replicas JSON object.
     */
    public Map<String, ReplicaInfo> replicas;

    @Override
    public String toString() {
      return "ShardInfo [range=" + range + ", state=" + state + ", replicas=" + replicas + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ReplicaInfo {
    public String state;
    @JsonProperty("base_url")
    public String baseUrl;
    public String core;
    @JsonProperty("node_name")
    public String nodeName;
    /**
     * Boxed, so a replica JSON without a leader key gives null instead of false.
     */
    public Boolean leader;

    @Override
    public String toString() {
      return "ReplicaInfo [state=" + state + ", baseUrl=" + baseUrl + ", core="
          + core + ", nodeName=" + nodeName + ", leader=" + leader + "]";
    }
  }
}
