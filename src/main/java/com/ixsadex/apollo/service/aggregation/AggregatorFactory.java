package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregator factory keeps references to all known aggregators and is able to create concrete instances.
 */
@AutoBindSingleton
@Singleton
public class AggregatorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorFactory.class);

  private Map<String, AggregatorBuilder> buildersMap = new HashMap<>();

  private Map<String, Class<?>> classMap = new HashMap<>();

  @Inject
  public AggregatorFactory(Set<AggregatorBuilder> builders) {
    for (AggregatorBuilder b : builders) {
      // The first builder seen under a name is kept. Set iteration order decides which builder
      // that is.
      if (buildersMap.containsKey(b.getName())) {
        LOG.warn("Duplicate aggregator name '" + b.getName() + "', keeping " + buildersMap.get(b.getName()) + ", discarding " + b);
      } else {
        LOG.debug("Registering " + b.toString());
        buildersMap.put(b.getName(), b);
        classMap.put(b.getName(), b.getAggregatorClass());
      }
    }
  }

  /**
   * Read-only views. Registration happens only in the constructor.
   */
  public Map<String, Class<?>> getClassMap() {
    return Collections.unmodifiableMap(classMap);
  }

  public Map<String, AggregatorBuilder> getBuildersMap() {
    return Collections.unmodifiableMap(buildersMap);
  }

  /**
   * Check if the name corresponds to a known aggregator (registered name or class name), and
   * if yes then return the registered name. If the name is unknown return null.
   * @param name name to match.
   * @return registered name corresponding to the provided name or class name, or null if there is no such registered aggregator.
   */
  public String getRegisteredName(String name) {
    // A null name falls back to "simple". If no builder has that name, the result is still null.
    if (name == null) {
      name = "simple";
    }

    if (buildersMap.containsKey(name)) {
      return name;
    }

    // check if name is actually a class name
    for (Map.Entry<String, Class<?>> e : classMap.entrySet()) {
      if (e.getValue().getName().equals(name)) return e.getKey();
    }
    return null;
  }

  public EventAggregator create(String name, AggregationType aggregationType, JavaSparkContext sc) {
    String registeredName = getRegisteredName(name);
    if (registeredName == null) {
      LOG.warn("Unknown aggregator '" + name + "'. We know about " + buildersMap.keySet());
      return null;
    }
    name = registeredName;
    // Failures here also yield null, so callers get null both for unknown names and for build
    // failures.
    try {
      return buildersMap.get(name).build(aggregationType, sc);
    } catch (Exception | Error e) {
      LOG.warn("Error creating aggregator '" + name + "'", e);
      return null;
    }
  }

}
