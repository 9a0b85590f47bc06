/*
 * Reads the autoscaling endpoint once through the shared base client and maps the answer into
 * AutoScalingConfig.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solr 7's autoscaling API (/admin/autoscaling).
 */
public class AutoScalingAdminAPI extends BaseSolrAPI {
  private static final Logger LOG = LoggerFactory.getLogger(AutoScalingAdminAPI.class);

  AutoScalingAdminAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * True when the cluster has a non-empty cluster policy. Read failures count as no policy.
   */
  public boolean isClusterPolicyDefined() {
    try {
      // Any failure, in the request or in the mapping, is logged and returns false, so callers
      // can't tell an unreadable configuration from having no policy.
      AutoScalingConfig config = doGetRequest("/admin/autoscaling", new MultivaluedHashMap<>(), AutoScalingConfig.class);
      // An absent key (null) and an empty list both count as no policy.
      return config.clusterPolicy != null && !config.clusterPolicy.isEmpty();
    } catch (Exception e) {
      LOG.warn("Could not read the Solr autoscaling configuration", e);
      return false;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class AutoScalingConfig {
    /**
     * Solr's hyphenated keys need explicit names; policies maps under its own name, and unknown
     * keys are skipped.
     */
    @JsonProperty("cluster-policy")
    public List<Map<String, Object>> clusterPolicy;
    @JsonProperty("cluster-preferences")
    public List<Map<String, Object>> clusterPreferences;
    public Map<String, Object> policies;
  }
}
