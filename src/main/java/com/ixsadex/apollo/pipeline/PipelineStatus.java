/*
 * Takes a point-in-time snapshot of a Pipeline into public final fields: its ids, state, start
 * time, running time, and the count of each counter, meter and timer in the pipeline's own metric
 * registry.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.google.common.base.Function;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Represents a pipeline's status
 */
public class PipelineStatus {
  public final String instanceId;
  public final String pipelineId;
  public final Pipeline.State state;
  public final Date startTime;
  public final long runningTimeMs;
  /**
   * Keyed by metric name; for a timer the value is how many events were timed, not a duration.
   */
  public final Map<String, Long> counts;

  private PipelineStatus(Pipeline<?> pipeline) {
    Map<String, Long> counts = new HashMap<>();
    for (Map.Entry<String, Counter> counterEntry : pipeline.getMetrics().getCounters().entrySet()) {
      counts.put(counterEntry.getKey(), counterEntry.getValue().getCount());
    }
    for (Map.Entry<String, Meter> meterEntry : pipeline.getMetrics().getMeters().entrySet()) {
      counts.put(meterEntry.getKey(), meterEntry.getValue().getCount());
    }
    for (Map.Entry<String, Timer> timerEntry : pipeline.getMetrics().getTimers().entrySet()) {
      counts.put(timerEntry.getKey(), timerEntry.getValue().getCount());
    }

    this.instanceId = pipeline.getInstanceId();
    this.pipelineId = pipeline.getPipelineId();
    this.state = pipeline.getState();
    this.counts = counts;
    // Null when the pipeline has never started, since getStartTime is then absent.
    this.startTime = pipeline.getStartTime().orNull();
    // Computed once at construction, so it does not grow later; it is 0 if the pipeline never
    // started.
    this.runningTimeMs = pipeline.getRunningTimeMs();
  }

  /**
   * Guava Function for mapping collections of pipelines; each apply builds a new snapshot.
   */
  public static final Function<Pipeline<?>, PipelineStatus> TRANSFORMER = new Function<Pipeline<?>, PipelineStatus>() {
    @Nullable
    @Override
    public PipelineStatus apply(Pipeline<?> input) {
      return new PipelineStatus(input);
    }
  };

  public static PipelineStatus create(Pipeline<?> pipeline) {
    return new PipelineStatus(pipeline);
  }

  @Override
  public String toString() {
    return "PipelineStatus{" +
        "instanceId=" + instanceId +
        ", counts=" + counts +
        ", pipelineId='" + pipelineId + '\'' +
        ", state=" + state +
        ", startTime=" + startTime +
        ", runningTime=" + runningTimeMs +
        '}';


  }
}
