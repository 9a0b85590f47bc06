/*
 * Creates index pipelines for pipeline documents. The shared manager base class is given the
 * definition registry, stage config store, stage factory and configuration. This class supplies
 * newPipeline, the hook that turns a pipeline's stage configs into an IndexPipeline. Each pipeline
 * gets a metric view prefixed with its own pipeline id and job run id.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.AbstractPipelineManager;
import com.ixsadex.apollo.pipeline.MetricRegistryView;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.impl.DelegatingStageCallback;
import com.ixsadex.apollo.pipeline.index.api.IndexPipelineDefinitionRegistry;
import com.ixsadex.apollo.pipeline.index.api.IndexStageConfigReadWriteStore;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IndexPipelineManager extends AbstractPipelineManager<PipelineDocument> {
  /**
   * A single static DelegatingStageCallback instance, shared by every caller of this constant.
   */
  public static final StageCallback<PipelineDocument> DEFAULT_CALLBACK = new DelegatingStageCallback();

  @Inject
  public IndexPipelineManager(IndexPipelineDefinitionRegistry pipelineDefinitionRegistry, MetricRegistry metricRegistry,
      IndexStageConfigReadWriteStore stageConfigRegistry, StageFactory<PipelineDocument> stageFactory, ConfigurationComponent configurationComponent) {
    super(pipelineDefinitionRegistry, metricRegistry, stageConfigRegistry, stageFactory, configurationComponent);
  }

  @Override
  protected Pipeline<PipelineDocument> newPipeline(
      String jobRunId,
      String pipelineId,
      List<StageConfig> stageConfigs,
      StageFactory<PipelineDocument> stageFactory,
      MetricRegistry metricRegistry,
      Map<String, String> initialProperties) {
    // Metric names are scoped per pipeline and run. For example, pipeline id main and run r1 give
    // the prefix pipeline.index.main.job.r1, so metrics from different runs of the same pipeline
    // stay apart.
    final MetricRegistryView metricRegistryView = new MetricRegistryView(metricRegistry,
        String.format("pipeline.index.%s.job.%s", pipelineId, jobRunId));
    // Both the raw registry and the prefixed view are passed on, with the base class's
    // configuration component and the initial properties as given.
    return new IndexPipeline(jobRunId, pipelineId, stageConfigs, stageFactory, metricRegistry,
        metricRegistryView, getConfigurationComponent(), initialProperties);
  }
}
