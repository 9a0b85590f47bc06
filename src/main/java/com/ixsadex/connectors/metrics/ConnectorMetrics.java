/*
 * Wraps a Dropwizard MetricRegistry so counters, meters and timers are created or fetched by name,
 * and also collects the names of pipeline stages it sees. Stage names arrive in two ways: addStage
 * records "type::id" from a stage config, and counter() records the stage part that processCounter
 * splits out of a counter name with a "stage." prefix. getPipelineStages exposes that set
 * read-only. processCounter is also a static helper for splitting any counter name into a group
 * and a key.
 */
package com.ixsadex.connectors.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorMetrics {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorMetrics.class);

  private MetricRegistry metricRegistry;

  private Set<String> stageNames;

  private Context context;

  public ConnectorMetrics(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
    // A CopyOnWriteArraySet keeps stage names in first-seen order, lets several callbacks add to
    // it at once, and can be iterated while they do.
    this.stageNames = new CopyOnWriteArraySet<>();
    LOG.info("Created ConnectorMetrics");
  }

  public MetricRegistry getRegistry() {
    return this.metricRegistry;
  }

  public Map<String, Counter> getCounters() {
    return this.metricRegistry.getCounters();
  }

  public void addStage(FieldMappingConfig stage) {
    if (stage != null) {
      stageNames.add(stage.getType() + "::" +  getId(stage));
    }
  }

  /**
   * Registers the counter under its full name but records only the part before ".status." as a
   * stage. For example, "stage.parse::s1.status.errors" adds "stage.parse::s1", while
   * "stage.parse" has no ".status.", splits to id "stage" and adds nothing.
   */
  public Counter counter(String name) {
    String[] tokens = processCounter(name);
    String stageName = tokens[0];
    if (stageName.startsWith("stage.")) {
      stageNames.add(stageName);
    }
    return this.metricRegistry.counter(name);
  }

  public Meter meter(String name) {
    return this.metricRegistry.meter(name);
  }

  public Timer timer(String name) {
    return this.metricRegistry.timer(name);
  }

  public Set<String> getPipelineStages() {
    return Collections.unmodifiableSet(stageNames);
  }

  /**
   * Splits a counter name into {group, key}. 8 is the length of ".status.", so
   * "stage.t::a.status.processed" gives {"stage.t::a", "processed"}. "pipeline.complete" gives
   * {"pipeline", "complete"}, and an unrecognised prefix gives {"other", name}. A null name throws
   * NullPointerException.
   */
  public static String[] processCounter(String counterName) {
    String id;
    String key;
    if (counterName.startsWith("stage.") || counterName.startsWith("connector.")) {
      int idx = counterName.indexOf(".status.");
      if (idx != -1) {
        id = counterName.substring(0, idx);
        key = counterName.substring(idx + 8);
      } else {
        id = "stage";
        key = counterName.substring(counterName.indexOf('.') + 1);
      }
    } else if (counterName.startsWith("pipeline.")) {
      id = "pipeline";
      key = counterName.substring(9);
    } else if (counterName.startsWith("context.")) {
      id = "context";
      key = counterName.substring(8);
    } else {
      id = "other";
      key = counterName;
    }
    return new String[]{id, key};
  }

  private String getId(StageConfig stageConfig) {
    if (stageConfig.getId() != null && !stageConfig.getId().isEmpty()) {
      return stageConfig.getId();
    } else {
      return "anonymous@" + Integer.toHexString(stageConfig.hashCode());
    }
  }

}
