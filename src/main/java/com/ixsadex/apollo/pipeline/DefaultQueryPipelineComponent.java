/*
 * Serves query pipeline operations by handing query-specific stores, the pipeline manager and the
 * available stage types to the shared base pipeline component, which does the generic work. It
 * adds one query-only operation, reporting metrics for a single pipeline. That call first confirms
 * the pipeline exists through the base lookup, then reads only the metrics whose names fall under
 * that pipeline's prefix in the injected registry.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.common.util.TimeUnitUtils;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.query.QueryPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.api.QueryStageConfigReadWriteStore;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class DefaultQueryPipelineComponent
    extends DefaultBasePipelineComponent<QueryPipelineDefinition, QueryRequestAndResponse>
    implements QueryPipelineComponent {
  /**
   * Registry read here only through a name-prefixed view, never directly.
   */
  private final MetricRegistry metricRegistry;

  @Inject
  public DefaultQueryPipelineComponent(QueryPipelineDefinitionStore pipelineStore,
                                       PipelineManager<QueryRequestAndResponse> pipelineManager,
                                       ObjectMapper mapper,
                                       QueryStageConfigReadWriteStore stageConfigRegistry,
                                       ClientComponent clientComponent,
                                       StageFactory<QueryRequestAndResponse> stageFactory,
                                       LinkManager linkManager,
                                       MetricRegistry metricRegistry,
                                       ConfigurationComponent configurationComponent) {
    // Only the stage type list is taken from the factory; the factory object itself is not kept by
    // this class.
    super(pipelineStore,
          pipelineManager,
          mapper,
          stageConfigRegistry,
          clientComponent,
          stageFactory.getStageTypes(),
          linkManager,
          QueryPipelineDefinition.class,
          configurationComponent);

    this.metricRegistry = metricRegistry;
  }

  @Override
  public MetricResponse getPipelineMetrics(String pipelineId, Boolean pretty, String rateUnitString, String durationUnitString, Boolean showSamples)
      throws ComponentError {

    // A null flag is treated as false, so samples are hidden by default.
    boolean showSamplesValue = (showSamples == null) ? false : showSamples;

    // Seconds is passed as the fallback unit for both the rate and the duration unit.
    TimeUnit rateUnit = TimeUnitUtils.getTimeUnit(rateUnitString, TimeUnit.SECONDS);
    TimeUnit durationUnit = TimeUnitUtils.getTimeUnit(durationUnitString, TimeUnit.SECONDS);

    // Ensure the pipeline ID is valid
    getPipeline(pipelineId);

    // The prefix pipeline.query.<id> is the start of the per-instance prefix
    // pipeline.query.<id>.job.<instance> built by QueryPipelineManager. Reading with it therefore
    // collects metrics from the pipeline's running instances when both classes share one registry.
    MetricRegistry metricRegistryView = new MetricRegistryView(metricRegistry, "pipeline.query." + pipelineId);

    // The chosen units and sample flag travel with the metrics so the response can format rates,
    // durations and samples.
    return new MetricResponse(null,
                              metricRegistryView.getMetrics(),
                              true,
                              rateUnit,
                              durationUnit,
                              showSamplesValue);

  }
}
