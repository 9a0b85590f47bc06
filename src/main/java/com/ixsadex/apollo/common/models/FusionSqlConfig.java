/*
 * Holds the connection settings of a SQL server and turns them into a Hive JDBC URL in getUrl. The
 * settings are read and written as JSON through the annotated constructor and getters. Unknown
 * JSON properties are ignored, and getUrl is marked ignored, so the derived URL is never written
 * out as a property.
 */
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

  /**
   * The Hive JDBC URL of the server, e.g. jdbc:hive2://host:8768/default, with HTTP transport
   * settings when the mode is "http".
   */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public String getUrl() {
    // The database segment is always /default, and host and port are appended as given, with no
    // check for null or range.
    StringBuilder url = new StringBuilder("jdbc:hive2://").append(host).append(':').append(port).append("/default");
    if ("http".equalsIgnoreCase(mode)) {
      url.append(";transportMode=http");
      if (path != null && !path.isEmpty()) {
        // One leading slash is dropped, so a path of /cliservice gives ;httpPath=cliservice. A
        // null or empty path leaves httpPath out.
        url.append(";httpPath=").append(path.startsWith("/") ? path.substring(1) : path);
      }
    }
    return url.toString();
  }

  @Override
  public String toString() {
    return "FusionSqlConfig{host='" + host + "', port=" + port + ", path='" + path + "', mode='" + mode + "'}";
  }
}
