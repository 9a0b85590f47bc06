/*
 * Immutable host and two ports of a Spark master, bound to JSON through the creator constructor
 * with unknown properties ignored. The web UI and RPC URLs are derived from these fields. Both
 * derived URLs are JsonIgnore, so they are never serialized.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A running Spark master as registered by its process. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MasterConfig {
  private final String host;
  private final int port;
  private final int webUIPort;

  @JsonCreator
  public MasterConfig(@JsonProperty("host") String host,
                      @JsonProperty("port") int port,
                      @JsonProperty("webUIPort") int webUIPort) {
    this.host = host;
    this.port = port;
    this.webUIPort = webUIPort;
  }

  @JsonProperty("host")
  public String getHost() {
    return host;
  }

  @JsonProperty("port")
  public int getPort() {
    return port;
  }

  @JsonProperty("webUIPort")
  public int getWebUIPort() {
    return webUIPort;
  }

  /** The master's web UI, e.g. http://host:8080. */
  @JsonIgnore
  public String getWebUrl() {
    // Uses only webUIPort and inserts host exactly as stored.
    return "http://" + host + ":" + webUIPort;
  }

  /** The master's RPC URL, e.g. spark://host:7077. */
  @JsonIgnore
  public String getMasterUrl() {
    // Uses the RPC port, not the web UI port, so the two URLs differ in port.
    return "spark://" + host + ":" + port;
  }

  @Override
  public String toString() {
    return "MasterConfig{host='" + host + "', port=" + port + ", webUIPort=" + webUIPort + "}";
  }
}
