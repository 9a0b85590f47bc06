package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;

/**
 * The per-instance values a stage is built with: its id, the factory of its contexts, its metric
 * registry, its configuration and the configuration component.
 */
public class StageAssistFactoryParams {
  private final String id;
  private final ContextFactory contextFactory;
  private final MetricRegistry metricRegistry;
  private final StageConfig stageConfig;
  private final ConfigurationComponent configurationComponent;

  public StageAssistFactoryParams(String id, ContextFactory contextFactory, MetricRegistry metricRegistry,
                                  StageConfig stageConfig, ConfigurationComponent configurationComponent) {
    this.id = id;
    this.contextFactory = contextFactory;
    this.metricRegistry = metricRegistry;
    this.stageConfig = stageConfig;
    this.configurationComponent = configurationComponent;
  }

  /**
   * For stages built outside a pipeline, which have no configuration component.
   */
  public StageAssistFactoryParams(String id, ContextFactory contextFactory, MetricRegistry metricRegistry,
                                  StageConfig stageConfig) {
    this(id, contextFactory, metricRegistry, stageConfig, null);
  }

  public String getId() {
    return id;
  }

  public ContextFactory getContextFactory() {
    return contextFactory;
  }

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  public StageConfig getStageConfig() {
    return stageConfig;
  }

  public ConfigurationComponent getConfigurationComponent() {
    return configurationComponent;
  }

  @Override
  public String toString() {
    return "StageAssistFactoryParams{id='" + id + "', stageConfig=" + stageConfig + "}";
  }
}
