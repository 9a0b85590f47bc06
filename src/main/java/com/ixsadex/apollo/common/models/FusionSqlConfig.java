package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Where the Fusion SQL (Spark Thrift) server listens: host, port, HTTP path and transport mode. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FusionSqlConfig {
  private final String host;
  private final int port;
  private final String path;
  private final String mode;

  @JsonCreator
  public FusionSqlConfig(@JsonProperty("host") String host,
                         @JsonProperty("port") int port,
                         @JsonProperty("path") String path,
                         @JsonProperty("mode") String mode) {
    this.host = host;
    this.port = port;
    this.path = path;
    this.mode = mode;
  }

  @JsonProperty("host")
  public String getHost() {
    return host;
  }

  @JsonProperty("port")
  public int getPort() {
    return port;
  }

  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  @JsonProperty("mode")
  public String getMode() {
    return mode;
  }

  @Override
  public String toString() {
    return "FusionSqlConfig{host='" + host + "', port=" + port + ", path='" + path + "', mode='" + mode + "'}";
  }
}
