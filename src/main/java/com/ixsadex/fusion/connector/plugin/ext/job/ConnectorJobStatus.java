/*
 * Holds an immutable, JSON-serializable snapshot of a connector job: its ids, lifecycle state,
 * failure cause, validation errors, metric maps, times and block ids. Instances are made by the
 * Jackson creator constructor, the short constructor, or Builder. Builder.newBuilder(base) copies
 * an existing status so that a caller can override only some fields. Counters and timers hold live
 * Codahale metric objects; getCountersAsMap and getTimersAsMap flatten them into plain maps for
 * toString.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.schema.ValidationError;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * NON_EMPTY inclusion leaves null and empty values out of the JSON, so a status with no counters
 * or errors serializes without those keys.
 */
@JsonIgnoreProperties
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class ConnectorJobStatus
    implements Serializable
{
  /**
   * Terminal states are IDLE, FINISHED, STOPPED, ABORTED and FAILED; all the other states are
   * transitional and take the no-argument constructor.
   */
  public enum State
  {
    IDLE(true),
    STARTING,
    RUNNING,
    FINISHING,
    FINISHED(true),
    STOPPING,
    STOPPED(true),
    ABORTING,
    ABORTED(true),
    FAILING,
    FAILED(true),
    ;

    boolean isTerminal;
    State(boolean isTerminal)
    {
      this.isTerminal = isTerminal;
    }

    State()
    {
      this.isTerminal = false;
    }

    public boolean isTerminal()
    {
      return this.isTerminal;
    }
  }

  /**
   * Holds every field of ConnectorJobStatus until build(); counters and timers default to empty
   * maps and both times default to 0.
   */
  public static class Builder {

    private long timestamp;
    private List<ValidationError> validationErrors;
    private String jobId;
    private String configId;
    private String connectorType;
    private State state;
    private Throwable failureCause;
    private Map<String, Counter> counters = Collections.emptyMap();
    private Map<String, Timer> timers = Collections.emptyMap();
    private long startTime = 0;
    private long endTime = 0;
    private String previousBlockId;
    private String currentBlockId;

    public Builder(final String jobId, final String configId,
                   final String connectorType,
                   final State state)
    {
      this.jobId = jobId;
      this.configId = configId;
      this.connectorType = connectorType;
      this.state = state;
    }

    /**
     * Assigns counters and timers as given, without the immutable copy that withCounters and
     * withTimers make; neither block id is among the parameters.
     */
    public Builder(String jobId,
                   String configId,
                   String connectorType,
                   State state,
                   Throwable failureCause,
                   Map<String, Counter> counters,
                   Map<String, Timer> timers,
                   long startTime,
                   long endTime,
                   List<ValidationError> validationErrors,
                   long timestamp)
    {
      this(jobId, configId, connectorType, state);
      this.failureCause = failureCause;
      // A null map passed here reaches build() and then the creator constructor, which turns it
      // into an empty map.
      this.counters = counters;
      this.timers = timers;
      this.startTime = startTime;
      this.endTime = endTime;
      this.validationErrors = validationErrors;
      this.timestamp = timestamp;
    }

    public static Builder newBuilder(String jobId,
                                     String configId,
                                     String connectorType,
                                     State state)
    {
      return new Builder(jobId, configId, connectorType, state);
    }

    /**
     * The block ids of base are not passed on, so the copy starts with null block ids until
     * withPreviousBlockId or withCurrentBlockId sets them; DefaultConnectorJob.getStatus sets
     * both.
     */
    public static Builder newBuilder(ConnectorJobStatus base)
    {
      return new Builder(base.getId(),
          base.getConfigId(),
          base.getConnectorType(),
          base.getState(),
          base.getFailureCause(),
          base.getCounters(),
          base.getTimers(),
          base.getStartTime(),
          base.getEndTime(),
          base.getValidationErrors(),
          base.getTimestamp());
    }

    public Builder withError(Throwable e)
    {
      this.failureCause = e;
      return this;
    }

    public Builder withState(State state)
    {
      this.state = state;
      return this;
    }

    public Builder withValidationErrors(List<ValidationError> values)
    {
      this.validationErrors = values;
      return this;
    }

    /**
     * ImmutableMap.copyOf fixes which names are present at this moment, but the Counter objects
     * themselves are shared, so their counts keep changing after build(). Guava's copyOf rejects a
     * null map, key or value.
     */
    public Builder withCounters(Map<String, Counter> counters)
    {
      this.counters = ImmutableMap.copyOf(counters);
      return this;
    }

    public Builder withPreviousBlockId(final String blockId)
    {
      this.previousBlockId = blockId;
      return this;
    }

    public Builder withCurrentBlockId(final String blockId)
    {
      this.currentBlockId = blockId;
      return this;
    }

    /**
     * Same snapshot semantics as withCounters: the set of timer names is fixed here, while each
     * Timer stays live.
     */
    public Builder withTimers(Map<String, Timer> timers)
    {
      this.timers = ImmutableMap.copyOf(timers);
      return this;
    }

    public Builder withStartTime(long startTime)
    {
      this.startTime = startTime;
      return this;
    }

    public Builder withEndTime(long endTime)
    {
      this.endTime = endTime;
      return this;
    }

    public Builder withTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * Passes values through the Jackson creator constructor, so null counters or timers become
     * empty maps there.
     */
    public ConnectorJobStatus build()
    {
      return new
          ConnectorJobStatus(jobId, configId, connectorType, state, failureCause, counters, timers, startTime, endTime, validationErrors, timestamp, previousBlockId, currentBlockId);
    }
  }

  private final long startTime;
  private final long endTime;
  private final String id;
  private final String configId;
  private final String connectorType;
  private final Map<String, Counter> counters;
  private final Map<String, Timer> timers;
  private final State state;
  private final Throwable failureCause;
  private final List<ValidationError> validationErrors;
  private final long timestamp;

  /**
   * These fields are not final, unlike the rest, but no setter changes them after construction.
   */
  private String previousBlockId;
  private String currentBlockId;

  /**
   * Leaves both block ids null and starts with a new mutable, empty validation-error list; times
   * and timestamp are 0.
   */
  public ConnectorJobStatus(String id, String configId, String connectorType, State state)
  {
    this.id = id;
    this.configId = configId;
    this.connectorType = connectorType;
    this.state = state;
    this.failureCause = null;
    this.counters = Collections.emptyMap();
    this.timers = Collections.emptyMap();
    this.startTime = 0;
    this.endTime = 0;
    this.validationErrors = Lists.newArrayList();
    this.timestamp = 0;
  }

  /**
   * Jackson binds each JSON property by the name in its annotation; a missing long property
   * becomes 0 and a missing object property becomes null.
   */
  @JsonCreator
  public ConnectorJobStatus(@JsonProperty("id") String id,
                            @JsonProperty("configId") String configId,
                            @JsonProperty("connectorType") String connectorType,
                            @JsonProperty("state") State state,
                            @JsonProperty("failureCause") Throwable failureCause,
                            @JsonProperty("counters") Map<String, Counter> counters,
                            @JsonProperty("timers") Map<String, Timer> timers,
                            @JsonProperty("startTime") long startTime,
                            @JsonProperty("endTime") long endTime,
                            @JsonProperty("validationErrors") List<ValidationError> validationErrors,
                            @JsonProperty("timestamp") long timestamp,
                            @JsonProperty("previousBlockId") final String previousBlockId,
                            @JsonProperty("currentBlockId") final String currentBlockId)
  {
    this.id = id;
    this.configId = configId;
    this.connectorType = connectorType;
    this.state = state;
    this.failureCause = failureCause;
    // Null maps are replaced here, so getCounters and getTimers never return null.
    // validationErrors gets no such default and may be null.
    this.counters = counters == null ? Collections.emptyMap() : counters;
    this.timers = timers == null ? Collections.emptyMap() : timers;
    this.startTime = startTime;
    this.endTime = endTime;
    this.validationErrors = validationErrors;
    this.timestamp = timestamp;
    this.previousBlockId = previousBlockId;
    this.currentBlockId = currentBlockId;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Excluded from JSON; it reduces each counter to its count, so counter "docs" at 3 becomes
   * {"docs": {"count": 3}}. The result is a new map, and its counts are read at call time.
   */
  @JsonIgnore
  public Map<String, Map<String, Object>> getCountersAsMap() {
    return counters.entrySet().stream()
        .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(),
            ImmutableMap.<String, Object>builder().put("count", e.getValue().getCount()).build()))
        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
  }

  /**
   * Like getCountersAsMap, but each timer yields its count and mean rate, as in {"fetch":
   * {"count": 4, "meanRate": 0.8}}.
   */
  @JsonIgnore
  public Map<String, Map<String, Object>> getTimersAsMap() {
    return timers.entrySet().stream()
        .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(),
            ImmutableMap.<String, Object>builder()
                .put("count", e.getValue().getCount())
                .put("meanRate", e.getValue().getMeanRate()).build()))
        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
  }

  /**
   * Leaves out validationErrors, timestamp and both block ids; it reads live metric values on
   * every call.
   */
  @Override
  public String toString() {
    return "ConnectorJobStatus{" +
        "startTime=" + startTime +
        ", endTime=" + endTime +
        ", id='" + id + '\'' +
        ", configId='" + configId + '\'' +
        ", connectorType='" + connectorType + '\'' +
        ", counters=" + getCountersAsMap() +
        ", timers=" + getTimersAsMap() +
        ", state=" + state +
        ", failureCause=" + failureCause +
        '}';
  }

  public String getConfigId()
  {
    return configId;
  }

  public String getConnectorType()
  {
    return connectorType;
  }

  public Map<String, Counter> getCounters()
  {
    return counters;
  }

  public Map<String, Timer> getTimers()
  {
    return timers;
  }

  public State getState()
  {
    return state;
  }

  public Throwable getFailureCause()
  {
    return failureCause;
  }

  /**
   * Convenience for Builder.newBuilder(this); see that method for the block ids it does not carry
   * over.
   */
  public Builder newBuilder()
  {
    return ConnectorJobStatus.Builder.newBuilder(this);
  }

  public List<ValidationError> getValidationErrors()
  {
    return validationErrors;
  }

  public String getId()
  {
    return id;
  }

  public String getPreviousBlockId()
  {
    return previousBlockId;
  }

  public String getCurrentBlockId()
  {
    return currentBlockId;
  }
}
