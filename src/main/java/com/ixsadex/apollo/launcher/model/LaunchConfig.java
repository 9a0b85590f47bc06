package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.ixsadex.apollo.supervisor.model.SupervisionConfig;
import java.util.Objects;

/**
 * Base of every service's launch configuration. The "type" property names the launcher (and so
 * the subclass); the subtypes are registered from the launcher registry by the agent's mapper.
 * The directories are unwrapped, so a service section reads e.g. "solr.varDir" directly.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public class LaunchConfig {

  private final String type;

  @JsonProperty("id")
  String id;

  @JsonProperty("name")
  String name;

  @JsonProperty("port")
  int port;

  @JsonProperty("address")
  String address;

  @JsonProperty("bindAddress")
  String bindAddress;

  @JsonUnwrapped
  FusionDirectories fusionDirectories = new FusionDirectories();

  @JsonProperty("zk")
  ZKConnectionConfig zkConnectionConfig = new ZKConnectionConfig();

  @JsonProperty("solrZk")
  ZKConnectionConfig solrZkConnectionConfig = new ZKConnectionConfig();

  @JsonProperty("supervision")
  SupervisionConfig supervisionConfig;

  /**
   * Seconds the launcher waits for the service to come up; the agent's HTTP client adds them up.
   */
  @JsonProperty("startSecs")
  Integer startSecs = 30;

  @JsonProperty("initTimeoutSecs")
  Integer initTimeoutSecs = 0;

  @JsonProperty("collectMetrics")
  boolean collectMetrics;

  @JsonProperty("collectMetricsIntervalSecs")
  int collectMetricsIntervalSecs = 60;

  @JsonProperty("jmxConfigs")
  String jmxConfigs;

  @JsonProperty("destroyOnAgentExit")
  boolean destroyOnAgentExit;

  @JsonProperty("timezone")
  String timezone;

  public LaunchConfig(String type) {
    this.type = type;
  }

  @JsonIgnore
  public String getType() {
    return type;
  }

  /**
   * The id names the process files under the var dir; it defaults to the service name.
   */
  public String getId() {
    return id != null ? id : name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getPort() {
    return port;
  }

  public String getAddress() {
    return address;
  }

  public String getBindAddress() {
    return bindAddress;
  }

  @JsonIgnore
  public FusionDirectories getFusionDirectories() {
    return fusionDirectories;
  }

  public ZKConnectionConfig getZkConnectionConfig() {
    return zkConnectionConfig;
  }

  public ZKConnectionConfig getSolrZkConnectionConfig() {
    return solrZkConnectionConfig;
  }

  public SupervisionConfig getSupervisionConfig() {
    return supervisionConfig;
  }

  public Integer getStartSecs() {
    return startSecs;
  }

  public Integer getInitTimeoutSecs() {
    return initTimeoutSecs;
  }

  public boolean isCollectMetrics() {
    return collectMetrics;
  }

  public int getCollectMetricsIntervalSecs() {
    return collectMetricsIntervalSecs;
  }

  public String getJmxConfigs() {
    return jmxConfigs;
  }

  public boolean isDestroyOnAgentExit() {
    return destroyOnAgentExit;
  }

  public String getTimezone() {
    return timezone;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LaunchConfig that = (LaunchConfig) o;
    return port == that.port && Objects.equals(type, that.type) && Objects.equals(getId(), that.getId())
        && Objects.equals(name, that.name) && Objects.equals(address, that.address)
        && Objects.equals(zkConnectionConfig, that.zkConnectionConfig);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, getId(), name, port, address, zkConnectionConfig);
  }
}
