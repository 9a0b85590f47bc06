/*
 * Holds a snapshot of a Spark setup for JSON exchange through Jackson: the cluster mode, the
 * master URL, a ClusterInfo with masters, workers and applications, active and completed jobs
 * grouped under string keys, and a free-form config map. Every class here is built by a
 * @JsonCreator constructor that binds each parameter by property name, so JSON field order and
 * Java parameter order are unrelated. A property missing from the input arrives as null. The
 * toString methods nest: the outer one prints ClusterInfo's text, which in turn prints its lists
 * of MasterInfo and ApplicationInfo.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.spark.SparkJobStatus;

import java.util.List;
import java.util.Map;

/**
 * Unknown properties are skipped only at this top level. The nested classes lack this annotation,
 * so under Jackson's default settings an unexpected field inside, say, a master entry makes
 * reading fail.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SparkHealthStatus {

  /**
   * Read and written by constant name, so the JSON value must be exactly "LOCAL", "STANDALONE" or
   * "NONE"; any other string fails deserialization by default.
   */
  public enum CLUSTER_TYPE {
    LOCAL, STANDALONE, NONE
  };

  @JsonProperty("mode")
  public CLUSTER_TYPE mode;

  @JsonProperty("masterUrl")
  public String masterUrl;

  @JsonProperty("cluster")
  public ClusterInfo clusterInfo;

  /**
   * Keys are plain strings and each maps to a list of jobs; the whole map is null when the
   * property is absent.
   */
  @JsonProperty("activeJobs")
  public Map<String, List<SparkJobInfo>> activeJobs;

  @JsonProperty("completedJobs")
  public Map<String, List<SparkJobInfo>> completedJobs;

  /**
   * Values are untyped, so Jackson fills them with its default mapping of JSON values: nested
   * objects become maps and arrays become lists.
   */
  @JsonProperty("config")
  public Map<String, Object> config;


  /**
   * Stores the references it is given without copying or null checks, so the maps stay shared with
   * the caller.
   */
  @JsonCreator
  public SparkHealthStatus(@JsonProperty(value = "mode") CLUSTER_TYPE mode,
                           @JsonProperty(value = "masterUrl") String masterUrl,
                           @JsonProperty(value = "cluster") ClusterInfo clusterInfo,
                           @JsonProperty(value = "activeJobs") Map<String, List<SparkJobInfo>> activeJobs,
                           @JsonProperty(value = "completedJobs") Map<String, List<SparkJobInfo>> completedJobs,
                           @JsonProperty(value = "config") Map<String, Object> config) {
    this.mode = mode;
    this.masterUrl = masterUrl;
    this.clusterInfo = clusterInfo;
    this.activeJobs = activeJobs;
    this.completedJobs = completedJobs;
    this.config = config;
  }

  public static class MasterInfo {

    @JsonProperty("url")
    public String url;

    @JsonProperty("status")
    public String status;

    /**
     * Counts use boxed Integer so that an omitted value stays null instead of turning into 0;
     * toString then prints null for it.
     */
    @JsonProperty("cores")
    public Integer cores;

    @JsonProperty("coresused")
    public Integer coresused;

    @JsonProperty("memory")
    public Integer memory;

    @JsonProperty("memoryused")
    public Integer memoryused;

    @Override
    public String toString() {
      return "MasterInfo{" +
          "url='" + url + '\'' +
          ", status='" + status + '\'' +
          ", cores=" + cores +
          ", coresused=" + coresused +
          ", memory=" + memory +
          ", memoryused=" + memoryused +
          '}';
    }

    @JsonCreator
    public MasterInfo(@JsonProperty(value = "url") String url,
                      @JsonProperty(value = "status") String status,
                      @JsonProperty(value = "cores") Integer cores,
                      @JsonProperty(value = "coresused") Integer coresused,
                      @JsonProperty(value = "memory") Integer memory,
                      @JsonProperty(value = "memoryused") Integer memoryused) {
      this.url = url;
      this.status = status;
      this.cores = cores;
      this.coresused = coresused;
      this.memory = memory;
      this.memoryused = memoryused;
    }

  }

  /**
   * Describes one Spark application in the cluster lists; startTime and duration are Long, while
   * submitdate is kept as a string.
   */
  public static class ApplicationInfo {

    @JsonProperty("id")
    public String id;

    @JsonProperty("startTime")
    public Long startTime;

    @JsonProperty("name")
    public String name;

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

    @JsonProperty("weburl")
    public String weburl;

    /**
     * The parameter order (id, weburl, startTime, ...) differs from the field order. This matters
     * only to Java callers, because Jackson matches by the annotated names.
     */
    @JsonCreator
    public ApplicationInfo(@JsonProperty("id") String id,
                           @JsonProperty("weburl") String weburl,
                           @JsonProperty("startTime") Long startTime,
                           @JsonProperty("name") String name,
                           @JsonProperty("user") String user,
                           @JsonProperty("memoryperslave") Integer memoryperslave,
                           @JsonProperty("submitdate") String submitdate,
                           @JsonProperty("state") String state,
                           @JsonProperty("duration") Long duration) {
      this.id = id;
      this.weburl = weburl;
      this.startTime = startTime;
      this.name = name;
      this.user = user;
      this.memoryperslave = memoryperslave;
      this.submitdate = submitdate;
      this.state = state;
      this.duration = duration;
    }

    @Override
    public String toString() {
      // Prints weburl last even though the constructor takes it second; strings are wrapped in
      // single quotes, numbers are not.
      return "ApplicationInfo{" +
          "id='" + id + '\'' +
          ", startTime=" + startTime +
          ", name='" + name + '\'' +
          ", user='" + user + '\'' +
          ", memoryperslave=" + memoryperslave +
          ", submitdate='" + submitdate + '\'' +
          ", state='" + state + '\'' +
          ", duration=" + duration +
          ", weburl='" + weburl + '\'' +
          '}';
    }
  }

  public static class ClusterInfo {

    @JsonProperty("masters")
    private List<MasterInfo> masterStatus;

    @JsonProperty("workers")
    private List<SparkMasterStatus.WorkerStatus> workerStatus;

    @JsonProperty("activeApps")
    private List<ApplicationInfo> activeApps;

    @JsonProperty("completedApps")
    private List<ApplicationInfo> completedApps;

    @JsonCreator
    public ClusterInfo(@JsonProperty("masters") List<MasterInfo> masterStatus,
                           @JsonProperty("workers") List<SparkMasterStatus.WorkerStatus> workerStatus,
                           @JsonProperty("activeApps") List<ApplicationInfo> activeApps,
                           @JsonProperty("completedApps") List<ApplicationInfo> completedApps) {
      this.masterStatus = masterStatus;
      this.workerStatus = workerStatus;
      this.activeApps = activeApps;
      this.completedApps = completedApps;
    }

    @Override
    public String toString() {
      return "ClusterInfo{" +
          "masterStatus=" + masterStatus +
          ", workerStatus=" + workerStatus +
          ", activeApps=" + activeApps +
          ", completedApps=" + completedApps +
          '}';
    }
  }

  /**
   * One job entry inside the activeJobs or completedJobs lists. It defines no toString, so the
   * outer toString prints these entries in Object's default class@hash form.
   */
  public static class SparkJobInfo {
      @JsonProperty("lastJobRunId")
      public String lastJobRunId;
      @JsonProperty("duration")
      public Long duration;
      @JsonProperty("state")
      public SparkJobStatus.State state;
      @JsonProperty("lastRunError")
      public JobExecutionError lastRunError;
      @JsonProperty("startTime")
      public String startTime;
      @JsonProperty("endTime")
      public String endTime;
      @JsonProperty("type")
      public String type;
      /**
       * Java callers must pass duration sixth, after endTime, and type last; start and end times
       * are strings while duration is a Long.
       */
      @JsonCreator
      public SparkJobInfo(@JsonProperty("lastJobRunId") String lastJobRunId,
                          @JsonProperty("state") SparkJobStatus.State state,
                          @JsonProperty("lastRunError") JobExecutionError lastRunError,
                          @JsonProperty("startTime") String startTime,
                          @JsonProperty("endTime") String endTime,
                          @JsonProperty("duration") Long duration,
                          @JsonProperty("type") String type) {

          this.lastJobRunId = lastJobRunId;
          this.duration = duration;
          this.state = state;
          this.lastRunError = lastRunError;
          this.startTime = startTime;
          this.endTime = endTime;
          this.type = type;
      }
  }

  @Override
  public String toString() {
    // Null members print as the word null, for example mode=null, masterUrl='null'; only masterUrl
    // is quoted, while the enum and the maps are not.
    return "SparkHealthStatus{" +
        "mode=" + mode +
        ", masterUrl='" + masterUrl + '\'' +
        ", clusterInfo=" + clusterInfo +
        ", activeJobs=" +    activeJobs +
        ", completedJobs=" + completedJobs +
        ", config=" + config +
        '}';
  }
}
