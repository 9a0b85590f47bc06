/*
 * Builds running query pipelines for the generic pipeline manager, which takes definitions and
 * stage configs from the injected registry and store. Its only override, newPipeline, gives each
 * instance two metric targets: the shared registry as passed in, and a view of it that prefixes
 * names with the pipeline id and instance id, so each running instance records separately.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.AbstractPipelineManager;
import com.ixsadex.apollo.pipeline.MetricRegistryView;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.query.api.QueryPipelineDefinitionRegistry;
import com.ixsadex.apollo.pipeline.query.api.QueryStageConfigReadWriteStore;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QueryPipelineManager extends AbstractPipelineManager<QueryRequestAndResponse> {

  @Inject
  public QueryPipelineManager(QueryPipelineDefinitionRegistry pipelineDefinitionRegistry,
                              MetricRegistry metricRegistry,
                              QueryStageConfigReadWriteStore stageConfigRegistry,
                              StageFactory<QueryRequestAndResponse> stageFactory,
                              ConfigurationComponent configurationComponent) {
    super(pipelineDefinitionRegistry, metricRegistry, stageConfigRegistry, stageFactory, configurationComponent);
  }

  @Override
  protected Pipeline<QueryRequestAndResponse> newPipeline(String instanceId,
                                                          String pipelineId,
                                                          List<StageConfig> stageConfigs,
                                                          StageFactory<QueryRequestAndResponse> stageFactory,
                                                          MetricRegistry metricRegistry,
                                                          Map<String, String> initialProperties) {
    // For example, pipeline default with instance abc records under
    // pipeline.query.default.job.abc. DefaultQueryPipelineComponent reads with the prefix
    // pipeline.query.default to gather such metrics.
    MetricRegistry metricRegistryView = new MetricRegistryView(metricRegistry,
                                                               String.format("pipeline.query.%s.job.%s", pipelineId, instanceId));
    // The configuration component comes from the base manager, which received it in the
    // constructor.
    return new QueryPipeline(instanceId,
                             pipelineId,
                             stageConfigs,
                             stageFactory,
                             metricRegistry,
                             metricRegistryView,
                             getConfigurationComponent(),
                             initialProperties);
  }
}
