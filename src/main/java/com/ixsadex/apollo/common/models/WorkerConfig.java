/*
 * Immutable, Jackson-bound description of one Spark worker; it is read through the annotated
 * constructor and written through the getters under the same property names.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A running Spark worker as registered by its process: address, resources and job jar path. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkerConfig {
  private final String host;
  private final int port;
  private final int webUIPort;
  private final int memory;
  private final int cores;
  private final String shadedJarPath;

  /**
   * The numeric parameters are primitives, so any that are absent from the JSON arrive as 0
   * instead of causing a failure.
   */
  @JsonCreator
  public WorkerConfig(@JsonProperty("host") String host,
                      @JsonProperty("port") int port,
                      @JsonProperty("webUIPort") int webUIPort,
                      @JsonProperty("memory") int memory,
                      @JsonProperty("cores") int cores,
                      @JsonProperty("shadedJarPath") String shadedJarPath) {
    this.host = host;
    this.port = port;
    this.webUIPort = webUIPort;
    this.memory = memory;
    this.cores = cores;
    this.shadedJarPath = shadedJarPath;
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

  /** Worker memory in MB. */
  @JsonProperty("memory")
  public int getMemoryMB() {
    // The getter's name differs from the JSON name; its annotation keeps the property written as
    // memory, matching the constructor parameter.
    return memory;
  }

  @JsonProperty("cores")
  public int getCores() {
    return cores;
  }

  @JsonProperty("shadedJarPath")
  public String getShadedJarPath() {
    return shadedJarPath;
  }

  @Override
  public String toString() {
    return "WorkerConfig{host='" + host + "', port=" + port + ", webUIPort=" + webUIPort + ", memory=" + memory
        + ", cores=" + cores + ", shadedJarPath='" + shadedJarPath + "'}";
  }
}
