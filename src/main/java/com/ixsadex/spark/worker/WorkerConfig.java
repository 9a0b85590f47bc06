/*
 * Holds a worker's host, ports, memory and core count as an unchanging value that Jackson 1.x
 * reads from and writes to JSON under the same five keys, so output written through the getters
 * reads back through the annotated constructor.
 */
package com.ixsadex.spark.worker;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class WorkerConfig {
  final String host;
  final int port;
  final int webUIPort;
  final int memory;
  final int cores;

  @JsonCreator
  public WorkerConfig(@JsonProperty("host")
                      String host,
                      @JsonProperty("port")
                        int port,
                      @JsonProperty("webUIPort")
                        int webUIPort,
                      @JsonProperty("memory")
                        int memory,
                      @JsonProperty("cores")
                        int cores)
  {
    this.host = host;
    this.port = port;
    this.webUIPort = webUIPort;
    this.memory = memory;
    this.cores = cores;
  }

  public @JsonProperty("host") String getHost() { return host; }
  public @JsonProperty("port") int getPort() { return port; }
  public @JsonProperty("webUIPort") int getWebUIPort() { return webUIPort; }
  /**
   * Written under the key memory, matching the constructor's memory parameter, whatever the
   * getter's name.
   */
  public @JsonProperty("memory") int getMemoryMB() { return memory; }
  public @JsonProperty("cores") int getCores() { return cores; }
}
