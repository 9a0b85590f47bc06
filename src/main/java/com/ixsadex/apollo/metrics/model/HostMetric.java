/*
 * Metric for the HOST view that adds a node id, serialized as node_s next to the shared fields.
 * The constructor is package-private, so instances come from Builder.
 */
package com.ixsadex.apollo.metrics.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

public class HostMetric extends Metric {
  private final String nodeId;

  HostMetric(long timestamp, String nodeId, Map<String, Object> props) {
    super(View.HOST, timestamp, props);
    this.nodeId = nodeId;
  }

  @JsonProperty("node_s")
  public String getNodeId() {
    return nodeId;
  }

  public static class Builder {
    private long timestamp;
    private String nodeId;
    private Map<String, Object> props;

    /**
     * The timestamp defaults to the builder's creation time in milliseconds unless withTimestamp
     * overrides it.
     */
    public Builder(String nodeId) {
      this.nodeId = nodeId;
      this.timestamp = new Date().getTime();
    }

    public Builder withTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public HostMetric build(Map<String, Object> props) {
      return new HostMetric(timestamp, nodeId, props);
    }
  }
}
