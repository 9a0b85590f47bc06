package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.RuntimeStage;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Builds the statistics of an indexing run from the counters the stage callback keeps: for each
 * stage "stage.TYPE::ID.status.processed" and "...errors", and "pipeline.complete" for the
 * documents that left the pipeline.
 */
public class PipelineStatsUtils {
  public static final String STAGE_PREFIX = "stage.";
  public static final String PROCESSED = "processed";
  public static final String ERRORS = "errors";

  /**
   * The names ("TYPE::ID") of the stages of the pipeline in order, leaving out skipped stages and
   * the stage types given.
   */
  public static List<String> getPipelineStagesForStats(Pipeline<?> pipeline, @Nullable Collection<String> excludedStageTypes) {
    List<String> names = new ArrayList<>();
    for (RuntimeStage<?> stage : pipeline.getStages()) {
      StageConfig config = stage.getDelegateConfig();
      if (config == null || config.isSkip()) {
        continue;
      }
      if (excludedStageTypes != null && excludedStageTypes.contains(config.getType())) {
        continue;
      }
      names.add(config.getType() + "::" + config.getId());
    }
    return names;
  }

  /**
   * A map with one entry "stats": per stage (in pipeline order) the processed and error counts,
   * then the totals.
   */
  public static Map<String, Object> extractPipelineStats(MetricRegistry registry, List<String> pipelineStages, List<?> events) {
    Map<String, Counter> counters = registry.getCounters();
    Map<String, Object> stages = new LinkedHashMap<>();
    long errors = 0;
    for (String stage : pipelineStages) {
      Map<String, Object> stageStats = new LinkedHashMap<>();
      long processed = count(counters, STAGE_PREFIX + stage + ".status." + PROCESSED);
      long failed = count(counters, STAGE_PREFIX + stage + ".status." + ERRORS);
      stageStats.put(PROCESSED, processed);
      stageStats.put(ERRORS, failed);
      stages.put(stage, stageStats);
      errors += failed;
    }
    Map<String, Object> stats = new LinkedHashMap<>();
    stats.put("stages", stages);
    stats.put("completed", count(counters, "pipeline.complete"));
    stats.put(ERRORS, errors);
    if (events != null && !events.isEmpty()) {
      stats.put("events", new ArrayList<>(events));
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("stats", stats);
    return result;
  }

  private static long count(Map<String, Counter> counters, String name) {
    Counter counter = counters.get(name);
    return counter == null ? 0 : counter.getCount();
  }
}
