/*
 * Plain Jackson mapping of the master's JSON status: top-level cluster totals, plus nested worker
 * and application entries, all held in public mutable fields. Unknown properties are ignored at
 * each level, so extra fields sent by the master do not stop the JSON from being read.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a Spark standalone master as served by its web UI at /json/.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkMasterStatus {
  @JsonProperty("url")
  public String url;
  @JsonProperty("status")
  public String status;
  /**
   * The lists start empty, so JSON that lacks the workers or app arrays still gives an empty list;
   * an explicit JSON null would still replace them with null.
   */
  @JsonProperty("workers")
  public List<WorkerStatus> workers = new ArrayList<>();
  /**
   * Counts and sizes are boxed Integers, so a value missing from the JSON is null rather than 0.
   */
  @JsonProperty("aliveworkers")
  public Integer aliveworkers;
  @JsonProperty("cores")
  public Integer cores;
  @JsonProperty("coresused")
  public Integer coresused;
  @JsonProperty("memory")
  public Integer memory;
  @JsonProperty("memoryused")
  public Integer memoryused;
  @JsonProperty("activeapps")
  public List<ApplicationStatus> activeapps = new ArrayList<>();
  @JsonProperty("completedapps")
  public List<ApplicationStatus> completedapps = new ArrayList<>();

  /**
   * Each nested class carries its own ignoreUnknown because the outer class's annotation does not
   * apply to nested types.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class WorkerStatus {
    @JsonProperty("id")
    public String id;
    @JsonProperty("host")
    public String host;
    @JsonProperty("port")
    public Integer port;
    @JsonProperty("webuiaddress")
    public String webuiaddress;
    @JsonProperty("cores")
    public Integer cores;
    @JsonProperty("coresused")
    public Integer coresused;
    @JsonProperty("coresfree")
    public Integer coresfree;
    @JsonProperty("memory")
    public Integer memory;
    @JsonProperty("memoryused")
    public Integer memoryused;
    @JsonProperty("memoryfree")
    public Integer memoryfree;
    @JsonProperty("state")
    public String state;
    @JsonProperty("lastheartbeat")
    public Long lastheartbeat;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ApplicationStatus {
    @JsonProperty("id")
    public String id;
    @JsonProperty("starttime")
    public Long starttime;
    @JsonProperty("name")
    public String name;
    @JsonProperty("cores")
    public Integer cores;
    @JsonProperty("user")
    public String user;
    @JsonProperty("memoryperslave")
    public Integer memoryperslave;
    @JsonProperty("submitdate")
    public String submitdate;
    @JsonProperty("state")
    public String state;
    @JsonProperty("duration")
    public Long duration;
  }

  @Override
  public String toString() {
    // Prints only the list sizes, and treats a null list as size 0 because the public fields can
    // be set to null.
    return "SparkMasterStatus{url='" + url + "', status='" + status + "', workers=" + (workers == null ? 0 : workers.size())
        + ", activeapps=" + (activeapps == null ? 0 : activeapps.size()) + "}";
  }
}
