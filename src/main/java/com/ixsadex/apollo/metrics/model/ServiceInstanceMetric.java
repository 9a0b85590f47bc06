/*
 * Metric for the SERVICE_INSTANCE view that describes one service on a node and serializes its
 * address, pid and status next to the shared fields. Instances come from Builder, which needs only
 * the service name; the other fields stay null unless set.
 */
package com.ixsadex.apollo.metrics.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

public class ServiceInstanceMetric extends Metric {
  private final String node;
  private final String address;
  private final String service;

  private final Integer pid;
  private final String status;

  ServiceInstanceMetric(long timestamp, String node, String address, String service, Integer pid, String status, Map<String, Object> props) {
    super(View.SERVICE_INSTANCE, timestamp, props);
    this.node = node;
    this.address = address;
    this.service = service;
    this.pid = pid;
    this.status = status;
  }

  @JsonProperty("node_s")
  public String getNodeId() {
    return node;
  }

  @JsonProperty("address_s")
  public String getAddress() {
    return address;
  }

  /**
   * Joins node and service with an underscore: node "n1" and service "api" give "n1_api", and a
   * null node gives "null_api".
   */
  @JsonProperty("node_service_s")
  public String getNodeServiceTuple() {
    return node + "_" + service;
  }

  @JsonProperty("service_s")
  public String getService() {
    return service;
  }

  @JsonProperty("status_s")
  public String getStatus() {
    return status;
  }

  @JsonProperty("pid_i")
  public Integer getPid() {
    return pid;
  }

  public static class Builder {
    private long timestamp;
    private String nodeId;
    private String address;
    private String service;

    private Integer pid;
    private String status;

    private Map<String, Object> props;

    /**
     * The timestamp defaults to the builder's creation time unless withTimestamp replaces it.
     */
    public Builder(String service) {
      this.service = service;
      this.timestamp = new Date().getTime();
    }

    public Builder withTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public Builder withNodeId(String nodeId) {
      this.nodeId = nodeId;
      return this;
    }

    public Builder withAddress(String address) {
      this.address = address;
      return this;
    }

    public Builder withPid(Integer pid) {
      this.pid = pid;
      return this;
    }

    public Builder withStatus(String status) {
      this.status = status;
      return this;
    }

    /**
     * Each call builds a new metric from the current settings, so one builder can produce several
     * metrics with different props.
     */
    public ServiceInstanceMetric build(Map<String, Object> props) {
      return new ServiceInstanceMetric(timestamp, this.nodeId, address, service, pid, status, props);
    }
  }
}
