/*
 * Holds a recurring call's settings as a Jackson-bound object and turns them into two separate
 * artefacts. toTask builds a service-call task that carries the HTTP call plus the schedule's
 * bookkeeping as string properties. toJobConfig builds a job config whose single interval trigger
 * carries the timing. Neither method calls the other; the caller links the two through the job
 * resource it passes to toJobConfig. The fields are public and mutable, so each conversion uses
 * whatever values they hold at the time it runs.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collections;
import java.util.Date;

/**
 * The legacy (scheduler API) form of a recurring call: every interval repeatUnits from
 * startTime, make the call described by callParams. It maps onto a "rest-call" task plus a job
 * config with an interval trigger.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schedule {
  /**
   * Keys of the string properties that toTask sets on the task; the createTime and endTime values
   * are stored as DateUtils.solrFormat text, not as Date objects.
   */
  public static final String CREATOR_TYPE_PROPERTY = "schedule.creatorType";
  public static final String CREATOR_ID_PROPERTY = "schedule.creatorId";
  public static final String CREATE_TIME_PROPERTY = "schedule.createTime";
  public static final String END_TIME_PROPERTY = "schedule.endTime";
  /** Marks the task as one made from a schedule, so the scheduler API lists it. */
  public static final String ADAPTED_PROPERTY = "schedule.adapted";

  @JsonProperty("id")
  public String id;
  @JsonProperty("creatorType")
  public String creatorType;
  @JsonProperty("creatorId")
  public String creatorId;
  @JsonProperty("createTime")
  public Date createTime;
  @JsonProperty("startTime")
  public Date startTime;
  @JsonProperty("endTime")
  public Date endTime;
  @JsonProperty("repeatUnit")
  public String repeatUnit;
  /**
   * Number of repeatUnit steps between runs, passed unchanged to the IntervalTrigger; for example,
   * interval 2 with a repeatUnit that RepeatUnit.fromString maps to HOUR gives a trigger every two
   * hours.
   */
  @JsonProperty("interval")
  public int interval;
  @JsonProperty("active")
  public boolean active;
  @JsonProperty("callParams")
  public CallParams callParams;

  /**
   * Jackson builds instances through this constructor; because interval and active are primitives,
   * a JSON object that lacks them yields 0 and false.
   */
  @JsonCreator
  public Schedule(@JsonProperty("id") String id,
                  @JsonProperty("creatorType") String creatorType,
                  @JsonProperty("creatorId") String creatorId,
                  @JsonProperty("createTime") Date createTime,
                  @JsonProperty("startTime") Date startTime,
                  @JsonProperty("endTime") Date endTime,
                  @JsonProperty("repeatUnit") String repeatUnit,
                  @JsonProperty("interval") int interval,
                  @JsonProperty("active") boolean active,
                  @JsonProperty("callParams") CallParams callParams) {
    this.id = id;
    this.creatorType = creatorType;
    this.creatorId = creatorId;
    this.createTime = createTime;
    this.startTime = startTime;
    this.endTime = endTime;
    this.repeatUnit = repeatUnit;
    this.interval = interval;
    this.active = active;
    this.callParams = callParams;
  }

  /** The task that makes this schedule's call; the schedule's own data is kept as properties. */
  public Task toTask() {
    // A missing callParams is replaced by an empty CallParams so the field reads below need no
    // null checks; the task then carries whatever defaults CallParams has.
    CallParams call = callParams == null ? new CallParams() : callParams;
    // The entity is passed on as text; a null entity stays null rather than becoming the
    // four-letter string "null", which String.valueOf would produce for a null object.
    ConfigCallParams configCallParams = new ConfigCallParams(call.uri, call.method, call.queryParams, call.headers,
        call.entity == null ? null : String.valueOf(call.entity));
    // The schedule id becomes the task id as is, including when it is null.
    Task task = new Task.ServiceCallTask(id, configCallParams);
    task.setAdditionalProperty(ADAPTED_PROPERTY, "true");
    // Each optional field is set only when present, so a missing value leaves no property at all
    // rather than an empty or "null" one.
    if (creatorType != null) {
      task.setAdditionalProperty(CREATOR_TYPE_PROPERTY, creatorType);
    }
    if (creatorId != null) {
      task.setAdditionalProperty(CREATOR_ID_PROPERTY, creatorId);
    }
    if (createTime != null) {
      task.setAdditionalProperty(CREATE_TIME_PROPERTY, DateUtils.solrFormat(createTime));
    }
    if (endTime != null) {
      task.setAdditionalProperty(END_TIME_PROPERTY, DateUtils.solrFormat(endTime));
    }
    return task;
  }

  /** A job config for the given job that runs it on this schedule's interval. */
  public JobConfig toJobConfig(FusionResource jobResource) {
    // repeatUnit stays a plain string until this call, so whatever RepeatUnit.fromString does with
    // an unknown unit happens here, not when the JSON is read.
    IntervalTrigger trigger = new IntervalTrigger(true, interval, IntervalTrigger.RepeatUnit.fromString(repeatUnit), startTime);
    // The config gets exactly one trigger; endTime plays no part here and survives only as a task
    // property set by toTask.
    return JobConfig.createJobConfig(jobResource, active, Collections.singletonList(trigger));
  }

  @Override
  public String toString() {
    // Leaves out createTime; callParams is printed through its own toString.
    return "Schedule{id='" + id + "', creatorType='" + creatorType + "', creatorId='" + creatorId + "', startTime="
        + startTime + ", endTime=" + endTime + ", repeatUnit='" + repeatUnit + "', interval=" + interval
        + ", active=" + active + ", callParams=" + callParams + "}";
  }
}
