/*
 * Reports the state of a Spark data source job with its run id, config, host and result. Jackson
 * builds it through the annotated constructor, reads it back through the getters, and keeps
 * unknown JSON keys in a flat extra-property map. A missing state becomes unknown, so getState and
 * isTerminalState never see null. setTimes turns epoch milliseconds into ISO-8601 text, written as
 * startTime and endTime. cast moves a status into another class by passing it through the mapper.
 */
package com.ixsadex.apollo.spark;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to report the status of a spark DataSource job.
 */
@JsonSerialize(
        include = JsonSerialize.Inclusion.NON_NULL
)
public class SparkJobStatus {
  private static final Logger log = LoggerFactory.getLogger(SparkJobStatus.class);

  protected final Map<String, Object> additionalProperties = new HashMap<>();
  protected final State state;
  protected final String jobId;
  protected final SparkJobConfig jobConfig;
  protected final String hostname;
  protected final SparkJobResult result;
  /**
   * start, end and duration stay null until setTimes runs, and the class-level NON_NULL rule
   * leaves them out of the JSON until then.
   */
  protected String start;
  protected String end;
  protected Long duration;

  public static enum State {

    unknown, idle, starting,

    running, finishing, cancelling,
    finished,
    cancelled,
    error,
    skipped;

    /**
     * Four states end a job: finished, cancelled, error and skipped; every other state, including
     * unknown and idle, counts as still open.
     */
    public boolean isTerminalState() {
      return this == State.finished || this == State.cancelled || this == State.error || this == State.skipped;
    }
  }

  @JsonCreator
  public SparkJobStatus(@JsonProperty("state") final State state,
                        @JsonProperty("jobId") String jobRunId,
                        @JsonProperty("jobConfig") final SparkJobConfig jobConfig,
                        @JsonProperty("hostname") String hostname,
                        @JsonProperty("result") SparkJobResult result) {
    // A JSON document without "state" lands here as unknown rather than null.
    this.state = (state == null) ? State.unknown : state;
    // The JSON key is jobId, though the value is a run id.
    this.jobId = jobRunId;
    this.jobConfig = jobConfig;
    this.hostname = hostname;
    this.result = result;
  }

  @JsonProperty("state")
  public State getState() {
    return this.state;
  }

  @JsonProperty("jobId")
  public String getJobId() {
    return this.jobId;
  }

  @JsonProperty("jobConfig")
  public SparkJobConfig getJobConfig() {
    return jobConfig;
  }

  @JsonProperty("hostname")
  public String getHostname() {
    return hostname;
  }

  @JsonProperty("result")
  public SparkJobResult getResult() {
    return this.result;
  }

  @JsonAnySetter
  public void addAdditionalProperty(String key, Object value) {
    this.additionalProperties.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  @JsonProperty("startTime")
  public String getStart() {
    return start;
  }

  @JsonProperty("endTime")
  public String getEnd() {
    return end;
  }

  @JsonProperty("duration")
  public Long getDuration() {
    return duration;
  }

  public void setTimes(final Long start, final Long end, final Long durationMilliseconds) {
    // Instant.toString gives UTC ISO-8601 text, for example 0 becomes "1970-01-01T00:00:00Z" and
    // 1500 becomes "1970-01-01T00:00:01.500Z". The duration is stored as given and not derived
    // from end minus start.
    this.start = Instant.ofEpochMilli(start).toString();
    this.end = Instant.ofEpochMilli(end).toString();
    this.duration = durationMilliseconds;
  }

  @JsonIgnore
  public boolean isTerminalState() {
    return state.isTerminalState();
  }

  @Override
  public String toString() {
    return "SparkJobStatus{" +
            "additionalProperties=" + additionalProperties +
            ", state=" + state +
            ", jobId='" + jobId + '\'' +
            ", jobConfig=" + jobConfig +
            ", hostname='" + hostname + '\'' +
            ", result=" + result +
            ", start=" + start +
            ", end=" + end +
            ", duration=" + duration +
            '}';
  }

  /**
   * Utility to cast the payload into a different type using dynamic conversion
   */
  public static <T> T cast(SparkJobStatus status, Class<T> statusClass, ObjectMapper mapper) {
    // convertValue writes the status with the mapper's own rules and reads the result into
    // statusClass. Extra properties come out flat, so a target class with matching fields picks
    // them up.
    T casted = mapper.convertValue(status, statusClass);
    return casted;
  }
}
